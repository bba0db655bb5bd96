/*
 * Receives protocol events as property changes and writes them to a database on one background
 * worker thread. A PROTOCOL value, either one wrapped message or a collection of them, is
 * restamped if flagged and appended to a shared queue. An END_SESSION session id is appended to
 * the same queue, so it is handled after that session's earlier messages; CREATE_SESSION creates a
 * key manager at once. The worker takes items in order, resolves the student and SQL session ids,
 * and passes each message to a tutor-response, client-event, interface-event or node-event writer.
 * Those writers store SQL ids in the session's key manager so that later messages can link to
 * earlier rows.
 */
package edu.pitt.pathtutor.servlet.protocol;

import edu.pitt.pathtutor.agent.ACLMessageWrapper;
import edu.pitt.pathtutor.agent.AgentDescription;
import edu.pitt.pathtutor.agent.ClientEvent;
import edu.pitt.pathtutor.agent.ElementBean;
import edu.pitt.pathtutor.agent.InterfaceEvent;
import edu.pitt.pathtutor.agent.Message;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ProtocolReader implements PropertyChangeListener {
    private String tutorVersion;
    private String clientVersion;
    private DBTool dbTool;
    /**
     * Holds ACLMessageWrapper items to parse and String session ids to close, in arrival order.
     * Every read or write, by producers and by the worker, locks on this list, and its monitor is
     * also used to wake the worker.
     */
    private LinkedList messageQueue = new LinkedList();
    /**
     * Built together with the reader and started by the constructor, so the worker is already
     * waiting for items when construction returns.
     */
    private ProtocolThread protocolThread = new ProtocolThread();

    public ProtocolReader(DBTool dbTool) {
        this.dbTool = dbTool;
        // Both version strings are read once here and passed to every SQL session this reader
        // creates.
        this.tutorVersion = dbTool.getTutorVersion();
        this.clientVersion = dbTool.getClientVersion();

        new Thread(this.protocolThread).start();
    }

    public void flush() {
        // Returns without waiting. The worker keeps taking items while any remain and exits the
        // first time it finds the queue empty.
        this.protocolThread.finish();
    }

    protected void finalize() throws Throwable {
        super.finalize();
        this.protocolThread.finish();
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // The property name selects the command and the new value is its payload.
        processObject(evt.getPropertyName(), evt.getNewValue());
    }

    /**
     * Items that are not wrappers are skipped here but are still queued by processObject.
     */
    private void restampMessage(Collection c) {
        for (Iterator iterator = c.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            if (item instanceof ACLMessageWrapper) {
                restampMessage((ACLMessageWrapper) item);
            }
        }
    }

    /**
     * Only wrappers flagged for restamping change. Their Message content, or each Message in a
     * List content, gets the current time in milliseconds as a decimal string. This runs on the
     * caller's thread before queuing, so the stamp is the arrival time, not the time of the
     * database write; other content and non-Message list items keep their timestamps.
     */
    private void restampMessage(ACLMessageWrapper msg) {
        if (msg.isRestamp()) {
            if (msg.getContent() instanceof Message) {
                Message m = (Message) msg.getContent();
                m.setTimeStamp("" + System.currentTimeMillis());
            } else if (msg.getContent() instanceof List) {
                for (Iterator iterator = ((List) msg.getContent()).iterator(); iterator.hasNext(); ) {
                    Object val = iterator.next();
                    if (val instanceof Message) {
                        Message m = (Message) val;
                        m.setTimeStamp("" + System.currentTimeMillis());
                    }
                }
            }
        }
    }

    public void processObject(String cmd, Object val) {
        // Commands are matched without regard to case. Unknown commands, and PROTOCOL values that
        // are neither a wrapper nor a Collection, are ignored.
        if (cmd.equalsIgnoreCase("PROTOCOL")) {
            if (val instanceof ACLMessageWrapper) {
                restampMessage((ACLMessageWrapper) val);
                synchronized (this.messageQueue) {
                    this.messageQueue.addLast(val);
                    this.messageQueue.notify();
                }
            } else if (val instanceof Collection) {
                restampMessage((Collection) val);
                synchronized (this.messageQueue) {
                    // addAll keeps the collection's order, and one notify is enough because there
                    // is a single worker.
                    this.messageQueue.addAll((Collection) val);
                    this.messageQueue.notify();
                }
            }
        } else if (cmd.equalsIgnoreCase("END_SESSION")) {
            destroySession(val.toString());
        } else if (cmd.equalsIgnoreCase("CREATE_SESSION")) {
            // Runs immediately instead of being queued, and it replaces any existing manager for
            // this id, which discards the event ids recorded so far.
            createSession(val.toString());
        }
    }

    public void createSession(String sessionID) {
        SQLKeyManager.createManager(sessionID);
    }

    /**
     * Queued rather than done at once, so messages of this session that are already waiting are
     * still parsed with its key manager. The worker removes the manager when it reaches this id.
     */
    public void destroySession(String sessionID) {
        synchronized (this.messageQueue) {
            this.messageQueue.addLast(sessionID);
            this.messageQueue.notify();
        }
    }

    /**
     * The worker: it waits on the queue, takes one item at a time and does every database write
     * outside the lock.
     */
    private class ProtocolThread implements Runnable {
        /**
         * stop ends the loop at the next check even if items are still queued; finish ends it only
         * once the queue is empty.
         */
        private boolean stop;
        private boolean finish;

        public void run() {
            while (!this.stop) {
                Object message = null;
                synchronized (ProtocolReader.this.messageQueue) {
                    if (!ProtocolReader.this.messageQueue.isEmpty()) {
                        message = ProtocolReader.this.messageQueue.removeFirst();
                    } else {
                        // finish is checked only after the queue is found empty, so items still
                        // pending are processed first.
                        if (finish) return;

                        try {
                            // wait releases the lock. When woken, the loop runs again with message
                            // still null and checks the queue again.
                            ProtocolReader.this.messageQueue.wait();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // Processing happens after the synchronized block, so producers can keep queuing
                // while a message is being written.
                if (message != null) {
                    if (message instanceof ACLMessageWrapper) {
                        ACLMessageWrapper msg = (ACLMessageWrapper) message;
                        try {
                            parseMessage(msg);
                        } catch (java.sql.SQLException ex) {
                            ex.printStackTrace();
                            printInfo(msg);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.err.println("ERROR: " + ex.getMessage() + " for " + msg.getUserName());
                            System.err.println("Content: " + msg.getContent());
                        }
                    } else if (message instanceof String) {
                        // a queued session id marks the end of that session
                        SQLKeyManager.destroyManager((String) message);
                    }
                }
            }
        }

        public void stop() {
            // Wakes a waiting worker so it reaches the loop test and sees the stop flag.
            synchronized (ProtocolReader.this.messageQueue) {
                ProtocolReader.this.messageQueue.notifyAll();
            }
            this.stop = true;
        }

        public void finish() {
            synchronized (ProtocolReader.this.messageQueue) {
                // The flag is set inside the lock, so a worker about to wait either sees it or is
                // woken by the notifyAll that follows.
                this.finish = true;
                ProtocolReader.this.messageQueue.notifyAll();
            }
        }

        private void debug(String s) {
        }

        /**
         * Logs the wrapper's fields for a failed SQL write. The password is masked and the SQL
         * session id shows -1 if none is mapped. The message type is chosen in the same order as
         * in parseMessage, and Message content that is neither event type prints no type line.
         */
        private void printInfo(ACLMessageWrapper wrapper) {
            String username = wrapper.getUserName();
            String password = wrapper.getPassword();
            String sessionID = wrapper.getSessionID();
            String receiver = wrapper.getReceiver();
            String sender = wrapper.getSender();

            System.err.println("-- [Message Info] --");
            System.err.println(" username  = " + username);
            System.err.println(" password  = " + (password == null ? null : "****"));
            System.err.println(" sessionID = " + sessionID);
            System.err.println(" sqlSessionID = " + SQLKeyManager.getSQLSessionID(sessionID));
            if (receiver.equalsIgnoreCase("client") && sender.equalsIgnoreCase("tutor")) {
                System.err.println(" messageType = TutorResponse");
            } else if (wrapper.getContent() instanceof Message) {
                Message message = (Message) wrapper.getContent();
                if (message instanceof ClientEvent) {
                    System.err.println(" messageType = ClientEvent");
                } else if (message instanceof InterfaceEvent) {
                    System.err.println(" messageType = InterfaceEvent");
                }
            } else {
                System.err.println(" messageType = unknown");
            }
            System.err.println(" timestamp = " + new java.util.Date(System.currentTimeMillis()).toString());
        }

        /**
         * Requires a session id. A missing key manager is created, for example when a message
         * arrives after its session's END_SESSION was processed; that new manager starts empty, so
         * links to earlier events of the session are not found. The student and SQL session ids
         * are then resolved and the message goes to one writer.
         */
        public void parseMessage(ACLMessageWrapper wrapper) throws Exception {
            String username = wrapper.getUserName();
            String password = wrapper.getPassword();
            String sessionID = wrapper.getSessionID();
            String receiver = wrapper.getReceiver();
            String sender = wrapper.getSender();

            int sql_student_id = 0;

            if (sessionID == null) throw new Exception("Message from " + username + "@" + sender + " has no session id");

            SQLKeyManager keyManager = SQLKeyManager.getManager(sessionID);
            if (keyManager == null) {
                ProtocolReader.this.createSession(sessionID);
                keyManager = SQLKeyManager.getManager(sessionID);
            }

            if (username == null || username.equals("")) {
                // Without a user name the student is looked up by the SQL session id as a string.
                // If the session is not mapped yet, that string is "-1".
                sql_student_id = ProtocolReader.this.dbTool.getSQLStudentID("" + SQLKeyManager.getSQLSessionID(sessionID));
            } else {
                sql_student_id = ProtocolReader.this.dbTool.getSQLStudentID(username, password);
            }

            int sql_session_id;


            // One SQL session is created per session id. The static session map is never cleared
            // by destroyManager, so a recreated manager reuses the same SQL session.
            if (!SQLKeyManager.containsSessionID(sessionID)) {
                sql_session_id = ProtocolReader.this.dbTool.createSQLSession(sql_student_id, tutorVersion, clientVersion);
                SQLKeyManager.setSQLSessionID(sessionID, sql_session_id);
            } else {
                sql_session_id = SQLKeyManager.getSQLSessionID(sessionID);
            }

            // -- parse the protocol message
            if (receiver.equalsIgnoreCase("client") && sender.equalsIgnoreCase("tutor")) {
                createTutorResponse(wrapper, keyManager, sql_session_id);
            } else if (wrapper.getContent() instanceof ClientEvent) {
                createClientEvent(wrapper, keyManager, sql_session_id);
            } else if (wrapper.getContent() instanceof InterfaceEvent) {
                createInterfaceEvent(wrapper, keyManager, sql_session_id);
            } else if (wrapper.getContent() instanceof java.util.Map) {
                createNodeEvent(wrapper, keyManager, sql_session_id);
            }
        }


        /**
         * inReplyTo must name a tutor response recorded earlier under its envelope id, otherwise
         * this throws. After a node row is created, an optional "skillometer" map adds one
         * student-model change row from its "State" and one input row per "Input" entry. Every
         * value is written as a string, so a missing State is written as "null".
         */
        private void createNodeEvent(ACLMessageWrapper wrapper, SQLKeyManager keyManager, int sql_session_id) throws Exception {
            String responseType = wrapper.getPerformative();
            String errorCode = wrapper.getErrorCode();
            String timestamp = wrapper.getTimeStamp();
            String tutorResponseID = wrapper.getInReplyTo();
            Map props = (Map) wrapper.getContent();

            // The id is -1 when the tutor response was never recorded, and that case goes to the
            // exception below.
            int sql_tutor_response_id = keyManager.getSQLTutorResponseID(tutorResponseID);
            if (sql_tutor_response_id > -1) {
                int node_id = dbTool.createSQLNodeEvent(props, timestamp, sql_tutor_response_id, sql_session_id);
                if (node_id != -1) {
                    if (props.containsKey("skillometer")) {
                        Map map = (Map) props.get("skillometer");

                        Object state = map.get("State");
                        Map input = (Map) map.get("Input");

                        int id = dbTool.createSQLStudentModelChange("" + state, node_id);
                        if (input != null) {
                            Iterator keyIterator = input.keySet().iterator();
                            while (keyIterator.hasNext()) {
                                String key = "" + keyIterator.next();
                                String value = "" + input.get(key);
                                dbTool.createSQLStudentModelInput(key, value, id);
                            }
                        }
                    }
                }
            } else {
                throw new Exception("Could not find CE for TR [" + responseType + "," + errorCode + "]");
            }
        }


        /**
         * Makes two passes over the List content. The first writes a single tutor-response row
         * from the first NEXTSTEP message that has an agent, linked to the client event named by
         * inReplyTo. The second writes the inputs of every non-NEXTSTEP message against that row.
         * For example, [HINT{a=1}, NEXTSTEP X, NEXTSTEP Y] gives one row from X and one input a=1,
         * and Y is ignored.
         */
        private void createTutorResponse(ACLMessageWrapper wrapper, SQLKeyManager keyManager, int sql_session_id) throws Exception {
            String responseType = wrapper.getPerformative();
            String errorCode = wrapper.getErrorCode();
            String timestamp = wrapper.getTimeStamp();
            String messageID = wrapper.getEnvelopeID();
            String clientEventID = wrapper.getInReplyTo();

            List messages = (List) wrapper.getContent();

            int sql_tutor_response_id = -1;
            // -1 when inReplyTo was never recorded. The row is still created with -1 and only the
            // warning at the end reports it.
            int sql_client_event_id = keyManager.getSQLClientEventID(clientEventID);
            for (Iterator it = messages.iterator(); it.hasNext(); ) {
                Message message = (Message) it.next();
                // only create the first NEXTSTEP message
                if (("" + message.getAction()).equalsIgnoreCase("NEXTSTEP")) {
                    AgentDescription agent = message.getAgent();
                    if (agent == null) {
                        System.err.println("Agent description is null for " + message);
                        continue;
                    }
                    String nextStepType = agent.getType();
                    String nextStepLabel = agent.getLabel();
                    String nextStepParent = agent.getParent();
                    String nextStepID = agent.getId();

                    sql_tutor_response_id = dbTool.createSQLTutorResponse(responseType,
                            errorCode,
                            nextStepType,
                            nextStepLabel,
                            nextStepParent,
                            nextStepID,
                            timestamp,
                            messageID,
                            sql_client_event_id,
                            sql_session_id);
                    // Recorded under the envelope id because node events refer to their tutor
                    // response through inReplyTo.
                    keyManager.setSQLTutorResponseID(messageID, sql_tutor_response_id);
                    break;
                }
            }

            // Stays -1 only if no NEXTSTEP message with an agent was found, and then nothing is
            // written and the method throws.
            if (sql_tutor_response_id > -1) {

                for (Iterator it = messages.iterator(); it.hasNext(); ) {
                    Message message = (Message) it.next();
                    ElementBean eBean = message.getInput();
                    if (eBean != null && !("" + message.getAction()).equalsIgnoreCase("NEXTSTEP")) {
                        for (Iterator e = eBean.keys(); e.hasNext(); ) {
                            String name = "" + e.next();
                            String value = "" + eBean.get(name);
                            dbTool.createSQLTutorResponseInput(name, value, sql_tutor_response_id);
                        }
                    }
                }
            } else {
                throw new Exception("Could not find TR for TRI [" + responseType + "," + errorCode + "]");
            }

            if (sql_client_event_id < 0)
                System.err.println("WARNING: Could not find CE for TR [" + responseType + "," + errorCode + "] sqlID=" + sql_tutor_response_id);
        }

        /**
         * Writes the client-event row and its inputs, and records the row under the message's own
         * id so tutor responses and later interface events can find it. It then links interface
         * events that arrived earlier and that this event lists; ids never recorded are skipped.
         */
        private void createClientEvent(ACLMessageWrapper wrapper, SQLKeyManager keyManager, int sql_session_id) throws java.sql.SQLException {
            Message message = (Message) wrapper.getContent();
            AgentDescription agent = message.getAgent();
            String type = agent.getType();
            String label = agent.getLabel();
            String id = agent.getId();
            String desc = agent.getAgentDescription();
            String parent = agent.getParent();

            String action = message.getAction();
            String timestamp = message.getTimeStamp();
            String messageID = message.getMessageId();
            ElementBean eBean = message.getInput();

            int sql_client_event_id = dbTool.createSQLClientEvent(type, label, id, desc, parent, action, timestamp, messageID, sql_session_id);
            keyManager.setSQLClientEventID(messageID, sql_client_event_id);
            if (eBean != null) {
                for (Iterator e = eBean.keys(); e.hasNext(); ) {
                    String name = "" + e.next();
                    String value = "" + eBean.get(name);
                    dbTool.createSQLClientEventInput(name, value, sql_client_event_id);
                }
            }

            // The cast holds because parseMessage only routes ClientEvent content here.
            List interfaceEventIDs = ((ClientEvent) message).getInterfaceIds();
            if (interfaceEventIDs != null) {
                for (Iterator it = interfaceEventIDs.iterator(); it.hasNext(); ) {
                    String interfaceEventID = (String) it.next();
                    int sql_interface_event_id = keyManager.getSQLInterfaceEventID(interfaceEventID);
                    if (sql_interface_event_id > -1) {
                        dbTool.updateSQLInterfaceEvent(sql_interface_event_id, sql_client_event_id);
                    }
                }
            }
        }


        /**
         * Mirrors createClientEvent for interface events and links to a client event through
         * getRelatedTo. Whichever event arrives second makes the link: with I1 first and then C1
         * listing I1, the update happens in createClientEvent; with C1 first and then I1 related
         * to C1, it happens below.
         */
        public void createInterfaceEvent(ACLMessageWrapper wrapper, SQLKeyManager keyManager, int sql_session_id) throws java.sql.SQLException {
            Message message = (Message) wrapper.getContent();
            AgentDescription agent = message.getAgent();
            String type = agent.getType();
            String label = agent.getLabel();
            String id = agent.getId();
            String desc = agent.getAgentDescription();
            String parent = agent.getParent();

            String action = message.getAction();
            String timestamp = message.getTimeStamp();
            String messageID = message.getMessageId();
            ElementBean eBean = message.getInput();

            int sql_interface_event_id = dbTool.createSQLInterfaceEvent(type, label, id, desc, parent, action, timestamp, messageID, sql_session_id);
            keyManager.setSQLInterfaceEventID(messageID, sql_interface_event_id);
            if (eBean != null) {
                for (Iterator e = eBean.keys(); e.hasNext(); ) {
                    String name = "" + e.next();
                    String value = "" + eBean.get(name);
                    dbTool.createSQLInterfaceEventInput(name, value, sql_interface_event_id);
                }
            }
            String clientEventID = message.getRelatedTo();
            if (clientEventID != null) {
                int sql_client_event_id = keyManager.getSQLClientEventID(clientEventID);
                if (sql_client_event_id > -1) {
                    dbTool.updateSQLInterfaceEvent(sql_interface_event_id, sql_client_event_id);
                }
            }
        }
    }
}
