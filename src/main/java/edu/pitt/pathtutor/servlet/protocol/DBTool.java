/*
 * Persists and reads a tutoring system's protocol data over one shared JDBC connection: student
 * accounts and login checks, sessions, client, interface and tutor events with their name/value
 * input rows, node events, student model changes, problem events, error summaries and hint models.
 * Most inserts that need their new key first pull the next sequence value through getNextID and
 * return it, so callers pass that id on to the input-row methods or to the update methods that
 * link rows together afterwards. The read side rebuilds tutor state for a returning user, such as
 * the next case to work on, solved cases, time on task, skill assert commands, schedules and the
 * latest error state, mostly by first resolving username, experiment and condition-name prefix to
 * ids. init must succeed before any database call, and checkConnection reopens the connection from
 * the stored settings when its probe query fails. The test flag swaps the session table used by
 * the session insert and session lookups.
 */
package edu.pitt.pathtutor.servlet.protocol;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBTool {

	/**
	 * Version strings written into each new session row by createProblemEvent; the no-argument and
	 * boolean constructors chain through DBTool(null, null), so after them these are null, not
	 * empty, until the setters are called.
	 */
	private String TUTOR_VERSION = "";
	private String CLIENT_VERSION = "";
	/**
	 * When true, sessions go to test_session and createSQLSession writes only id, time and
	 * student, leaving out versions and condition.
	 */
	private boolean testDB;

	/**
	 * Key prefixes for the nested maps built by getSQLSequenceSchedule: time-interval entries,
	 * case-number entries, and everything else under the bare session key.
	 */
	private final String timePrefix = "time:";
	private final String casePrefix = "case:";
	private final String sessionPrefix = "session:";
	/**
	 * Values of problem_event.problem_state; getSQLNextCase, getSQLTimeAndCaseOnTask and
	 * getSQLSolvedProblems compare against them, and createProblemEvent falls back to CLOSED when
	 * no state is given.
	 */
	public static final String FINISHED = "finished";
	public static final String STARTED = "started";
	public static final String CLOSED = "closed";
	public static final String RESET = "reset";

	/**
	 * Single connection used by every query method; opened by init, replaced by restartDB and
	 * closed by destroyDB.
	 */
	protected Connection conn;
	/**
	 * Connection settings are kept after init so restartDB can reopen with exactly the same
	 * values.
	 */
	private String driver;
	private String user;
	private String url;
	private String pass;
	/**
	 * Session table name, also used to derive its sequence name by appending _seq; the boolean
	 * constructor switches it to test_session.
	 */
	private String SESSION_TABLE = "protocol_session";

	/**
	 * Equivalent to DBTool(false): production session table and null version strings.
	 */
	public DBTool() {
		this(false);
	}

	public DBTool(boolean test) {
		// Runs the two-argument constructor first, so both version fields are set to null before
		// the test flag and table name are applied.
		this(null, null);
		this.testDB = test;
		if(test) {
			SESSION_TABLE = "test_session";
		}		
	}			
	
	/**
	 * Stores the version strings only; the session table stays protocol_session and test mode
	 * stays off.
	 */
	public DBTool(String tv, String cv) {
		TUTOR_VERSION = tv;
		CLIENT_VERSION = cv;
	}	

	// init the connection via Properties
	public boolean init(Properties info) {
		// The fields are assigned even when a property is missing, but a connection is attempted
		// only when driver, url, username and password are all non-null; otherwise false is
		// returned and conn is untouched.
		driver = info
				.getProperty("driver");
		url = info.getProperty("url");
		user = info.getProperty("username");
		pass = info
				.getProperty("password");
		if (driver != null && url != null && user != null && pass != null) {
			return init(driver, url, user, pass);
		}
		return false;
	}

	// init the connection via strings
	public boolean init(String driver, String url, String user, String pass) {
		this.driver = driver;
		this.url = url;
		this.user = user;
		this.pass = pass;
		try {
			// Loading the driver class lets it register with DriverManager; any failure here or in
			// getConnection is printed and reported as false, leaving conn at its previous value.
			Class.forName(driver).newInstance();
			conn = DriverManager.getConnection(
				url, user, pass);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 *  checks if the DB connection is still valid
	 *  if invalid, re-create a SQL connection independent
	 */
	public boolean checkConnection() {
		// A trivial query against DUAL serves as the probe; on any exception the connection is
		// rebuilt through restartDB and false is returned even if the rebuild worked, so true only
		// means the existing connection answered.
		try {
			Statement st = conn.createStatement();
			st.execute("SELECT 1 FROM DUAL");
			st.close();
			return true;
		} catch (Exception ex) {
			restartDB();
		}
		return false;
	}

	/**
	 * tries to restart the DB connection
	 */
	public void restartDB() {
		// The old connection is closed before reopening from the stored settings; if that close
		// throws, control jumps to the catch before init, so no new connection is opened on that
		// call.
		try {
			destroyDB();
			init(driver, url, user, pass);
		} catch (SQLException ex) {
			ex.printStackTrace();
		}		
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		destroyDB();
	}
	
	public void setTutorVersion(String tutor) {
		this.TUTOR_VERSION = tutor;
	}
	
	public void setClientVersion(String client) {
		this.CLIENT_VERSION = client;
	}
	
	public String getClientVersion() {
		return this.CLIENT_VERSION;
	}
	
	public String getTutorVersion() {
		return this.TUTOR_VERSION;
	}
	
	// close the JDBC connection
	public void destroyDB() throws SQLException {
		// Skips the close when init never produced a connection; conn is not reset to null
		// afterwards.
		if (conn != null) conn.close();
	}

	/**
	 * check if a user is validated
	 *
	 * @param userName current user name to validate
	 * @param passwd current password to validate
	 * @return A boolean value to indicate if the user is validated
	 */
	public boolean isUserValidadated(String userName, String passwd)
			throws Exception
	{
        // Delegates with a null study filter, so a matching account in any experiment counts.
        return isUserValidadated(userName, passwd, null);        
	}
	
	/**
	 * Validates by counting student rows with this exact username and password, optionally limited
	 * to the given experiment ids; a count above zero means valid.
	 */
	public boolean isUserValidadated(String userName, String passwd, int[] study)
			throws Exception
	{
		checkConnection();
		String s = "";
		// The id list is spliced into the SQL text: Arrays.toString turns {3, 7} into "[3, 7]",
		// and swapping the brackets gives " AND experiment_id IN (3, 7)". Only int values reach
		// this text; username and password stay bound parameters.
		if(study != null) {
			String studyList = Arrays.toString(study);
			s = " AND experiment_id IN " +
				studyList.replaceAll("\\[", "(").replaceAll("\\]", ")");
		}
		final String QUERY_USER_PASSWD = 
				"SELECT COUNT(*) FROM student WHERE username = ? AND password = ?"+s;
		PreparedStatement psmt = null;
		ResultSet result = null;
		boolean valid = false;
		try {
			psmt = conn.prepareStatement(QUERY_USER_PASSWD);
			psmt.setString(1, userName);
			psmt.setString(2, passwd);
			result = psmt.executeQuery();
			// COUNT(*) without grouping returns exactly one row, so next() succeeds whenever the
			// query runs and the count decides the result.
			if (result.next()) {
				if (result.getInt(1) > 0) {
					valid = true;
				}
			}

		} catch (SQLException ex) {
			// SQL errors are rethrown unchanged; the finally block still closes the statement and
			// result set on both paths, a pattern repeated by the throwing methods below.
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return valid;
	}
	
	/**
	 * Fetches the next value of the named sequence with SELECT name.nextval FROM dual; the name is
	 * concatenated into the SQL text, so it must be a plain sequence identifier such as
	 * node_event_seq. -1 is returned only if the query yields no row.
	 */
	private int getNextID(String tableName) throws SQLException {
		PreparedStatement psmt = null;
		ResultSet result = null;
		int id = -1;
		try {
			psmt = conn
					.prepareStatement("SELECT " + tableName + ".nextval FROM dual");
			result = psmt.executeQuery();
			if (result.next()) {
				id = result.getInt(1);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return id;
	}
	
	/**
	 * Resolves the login pair to a student_id, or -1 when nothing matches; if several rows match,
	 * the first one returned is used.
	 */
	public int getSQLStudentID(String username, String password) throws SQLException {
		checkConnection();
		final String SQL_GET_STUDENT_ID = 
						"SELECT student_id FROM student " +
						"WHERE username = ? AND password = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int studentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_STUDENT_ID);
			psmt.setString(1, username);
			psmt.setString(2, password);
			result = psmt.executeQuery();
			if (result.next()) {
				studentID = result.getInt("student_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return studentID;
	}
	
	/**
	 * Same lookup by username alone, used by createProblemEvent when no password is supplied; -1
	 * for an unknown name.
	 */
	private int getSQLStudentUserID(String username) throws SQLException {
		checkConnection();
		final String SQL_GET_STUDENT_ID = 
						"SELECT student_id FROM student " +
						"WHERE username = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int studentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_STUDENT_ID);
			psmt.setString(1, username);
			result = psmt.executeQuery();
			if (result.next()) {
				studentID = result.getInt("student_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return studentID;
	}
	/*
	 * returns the saved password of a user
	 */
	public String getSQLPassword(String username) throws SQLException {
		// Stays null for an unknown username.
		String password = null;
		final String SQL_GET_PASSWORD = 
						"SELECT password FROM student " +
						"WHERE username = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			psmt = conn.prepareStatement(SQL_GET_PASSWORD);
			psmt.setString(1, username);
			result = psmt.executeQuery();
			if (result.next()) {
				password = result.getString("password");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return password;
	}
	
	/*
	 * returns a user's profile value of that name, null if none is saved
	 */
	public String getSQLStudentInfo(String username, String name) throws SQLException {
		// Joins student_info to student so callers pass the username instead of the numeric id; if
		// a name is stored more than once, the first returned row wins.
		String value = null;
		final String SQL_GET_STUDENT_INFO = 
						"SELECT i.value FROM student_info i, student s " +
						"WHERE i.student_id = s.student_id AND s.username = ? AND i.name = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			psmt = conn.prepareStatement(SQL_GET_STUDENT_INFO);
			psmt.setString(1, username);
			psmt.setString(2, name);
			result = psmt.executeQuery();
			if (result.next()) {
				value = result.getString("value");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return value;
	}
	
	/**
	 * Resolves a session id, bound as a string, to its student through the current session table,
	 * -1 if unknown; this one-String overload is separate from the two-String login lookup.
	 */
	public int getSQLStudentID(String sessionID) throws SQLException {
		final String SQL_GET_STUDENT_ID_FROM_SESSION = 
						"SELECT student_id FROM " + SESSION_TABLE + " " +
						"WHERE session_id = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int studentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_STUDENT_ID_FROM_SESSION);
			psmt.setString(1, sessionID);
			result = psmt.executeQuery();
			if (result.next()) {
				studentID = result.getInt("student_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return studentID;
	}
	
	public int createSQLSession(int studentID, 
				String tutor_version, String client_version) throws SQLException {
		// Passes -1 as the condition, which createSQLSession stores as SQL NULL.
		return createSQLSession(studentID, tutor_version, client_version, -1);
	}

	public int createSQLSession(int studentID, 
			String tutor_version, String client_version, int experiment_condition_id) throws SQLException {
		// Sequence name follows the table: protocol_session_seq normally, test_session_seq in test
		// mode.
		final String TABLE_SESSION_SEQ = SESSION_TABLE + "_seq";
		String SQL_INS_SESSION = 
			"INSERT INTO " + SESSION_TABLE + " (session_id, time_stamp, student_id, " +
			"tutor_version, client_version, experiment_condition_id) VALUES (?,?,?,?,?,?)";
		// The test table takes only three columns, and its time column is named timestamp rather
		// than time_stamp; placeholders 4 to 6 then do not exist and are not bound.
		if(this.testDB) SQL_INS_SESSION = 
			"INSERT INTO " + SESSION_TABLE + " (session_id,timestamp,student_id) VALUES (?,?,?)";
		PreparedStatement psmt = null;
		int sessionID = -1;
		try {
			sessionID = getNextID(TABLE_SESSION_SEQ);
			psmt = conn.prepareStatement(SQL_INS_SESSION);
			psmt.setInt(1, sessionID);
			// The session start is stamped with the server clock at insert time, not a
			// client-supplied time.
			psmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			psmt.setInt(3, studentID);
			if (!testDB) {
				psmt.setString(4, tutor_version);
				psmt.setString(5, client_version);
				// Only non-negative condition ids are stored; -1 or any lower value becomes SQL
				// NULL.
				if(experiment_condition_id > -1) {
					psmt.setInt(6, experiment_condition_id);
				}
				else psmt.setNull(6, Types.INTEGER);
			}
			psmt.execute();			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return sessionID;
	}
	
	/**
	 * Inserts a node event carrying only its type and returns the new id so other rows can
	 * reference it.
	 */
	public int createSQLNodeEvent(String nodeEventType) throws SQLException {
		final String SQL_INS_NODE_EVENT = 
			"INSERT INTO node_event (node_event_id, node_event_type) " +
			"VALUES (?, ?)";
		final String TABLE_NODE_EVENT_SEQ = "node_event_seq";
		PreparedStatement psmt = null;
		int nodeEventID = -1;
		try {
			nodeEventID = getNextID(TABLE_NODE_EVENT_SEQ);
			psmt = conn.prepareStatement(SQL_INS_NODE_EVENT);
			psmt.setInt(1, nodeEventID);
			psmt.setString(2, nodeEventType);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return nodeEventID;
	}
	
	/**
	 * Builds a full node event from a map keyed by property name; each value is stringified with +
	 * "", so a missing key is stored as the text "null", not as SQL NULL.
	 */
	public int createSQLNodeEvent(Map content, String timestamp, 
							int sqlTutorResponseID, int sqlSessionID) throws SQLException {
		final String SQL_INS_NODE_EVENT = 
			"INSERT INTO node_event (node_event_id, node_event_type, " +
			"node_event_label, node_event_parent, response_type, error_code, " +
			"action, one_to_many, many_to_many, jess_command, " +
			"time_stamp, tutor_response_id, session_id, " +
			"implicitly_absent, is_absent, feedback_status, " +
			"problem_feedback_mode, slide_name, probability_observed) VALUES " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String TABLE_NODE_EVENT_SEQ = "node_event_seq";
		PreparedStatement psmt = null;
		int nodeEventID = -1;
		try {
			nodeEventID = getNextID(TABLE_NODE_EVENT_SEQ);
			psmt = conn.prepareStatement(SQL_INS_NODE_EVENT);
			psmt.setInt(1, nodeEventID);
			psmt.setString(2, content.get("NodeEventType") + "");
			psmt.setString(3, content.get("NodeEventLabel") + "");
			psmt.setString(4, content.get("NodeEventParent") + "");
			psmt.setString(5, content.get("ResponseType") + "");
			psmt.setString(6, content.get("ErrorCode") + "");
			psmt.setString(7, content.get("Action") + "");
			psmt.setString(8, content.get("OneToMany") + "");
			psmt.setString(9, content.get("ManyToMany") + "");
			psmt.setString(10, content.get("JessCommand") + "");
			// timestamp must be epoch milliseconds as decimal text, e.g. "60000" for one minute
			// after the epoch; anything else makes Long.parseLong throw NumberFormatException,
			// which is not caught here.
			psmt.setTimestamp(11, new Timestamp(Long.parseLong(timestamp)));
			psmt.setInt(12, sqlTutorResponseID);
			psmt.setInt(13, sqlSessionID);
			psmt.setString(14, content.get("ImplicitlyAbsent") + "");
			psmt.setString(15, content.get("IsAbsent") + "");
			psmt.setString(16, content.get("FeedbackStatus") + "");
			psmt.setString(17, content.get("ProblemFeedbackMode") + "");
			psmt.setString(18, content.get("SlideName") + "");
			psmt.setString(19, content.get("ProbabiityObserved") + "");
			
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return nodeEventID;
	}
	
	/**
	 * Records a student model change for a node event and returns its sequence id, which
	 * createSQLStudentModelInput takes as its id argument.
	 */
	public int createSQLStudentModelChange(String state, int sqlNodeEventId) throws SQLException {
		int id = -1;
		String SQL_INS = "INSERT INTO student_model_change (student_model_change_id, " +
								"state, node_event_id) VALUES (?, ?, ?)";
		PreparedStatement psmt = null;
		try {
			id = getNextID("student_model_change_seq");
			psmt = conn.prepareStatement(SQL_INS);
			psmt.setInt(1, id);
			psmt.setString(2, state);
			psmt.setInt(3, sqlNodeEventId);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return id;
	}
	
	/**
	 * Adds one name/value pair to a model change; the key comes from the sequence inside the
	 * INSERT itself, so nothing is returned.
	 */
	public void createSQLStudentModelInput(String name, String value, int id) throws SQLException {
		String SQL_INS = "INSERT INTO student_model_input (student_model_input_id, " +
				"name, value, student_model_change_id) VALUES (student_model_input_seq.nextval, ?, ?, ?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS);
			psmt.setString(1, name);
			psmt.setString(2, value);
			psmt.setInt(3, id);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * Stores one client event for a session and returns its id, which the input rows and
	 * updateSQLInterfaceEvent use; the timestamp string must parse as epoch milliseconds.
	 */
	public int createSQLClientEvent(String type, String label, String id, String desc,
									String parent, String action, String timestamp, 
									String messageID, int sqlSessionID) throws SQLException {
		final String SQL_INS_CLIENT_EVENT = 
			"INSERT INTO client_event (client_event_id, type, label, id, object_description, " +
			"parent, action, time_stamp, client_message_id, session_id) VALUES " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String TABLE_CLIENT_EVENT_SEQ = "client_event_seq";
		PreparedStatement psmt = null;
		int clientEventID = -1;
		try {
			clientEventID = getNextID(TABLE_CLIENT_EVENT_SEQ);
			psmt = conn.prepareStatement(SQL_INS_CLIENT_EVENT);
			psmt.setInt(1, clientEventID);
			psmt.setString(2, type);
			psmt.setString(3, label);
			psmt.setString(4, id);
			psmt.setString(5, desc);
			psmt.setString(6, parent);
			psmt.setString(7, action);
			psmt.setTimestamp(8, new Timestamp(Long.parseLong(timestamp)));
			psmt.setString(9, messageID);
			psmt.setInt(10, sqlSessionID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return clientEventID;
	}
	
	/**
	 * Adds one name/value input row to a client event, its key drawn inline from
	 * client_event_input_seq.
	 */
	public void createSQLClientEventInput(String name, String value, int sqlClientEventID) 
			throws SQLException {
		final String SQL_INS_CLIENT_EVENT_INPUT = 
			"INSERT INTO client_event_input (client_event_input_id, name, value, " +
			"client_event_id) VALUES (client_event_input_seq.nextval, ?, ?, ?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS_CLIENT_EVENT_INPUT);
			psmt.setString(1, name);
			psmt.setString(2, value);
			psmt.setInt(3, sqlClientEventID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * Same shape as createSQLClientEvent, but for interface events and an interface message id.
	 */
	public int createSQLInterfaceEvent(String type, String label, String id, String desc,
										String parent, String action, String timestamp, 
										String messageID, int sqlSessionID) throws SQLException {
		final String SQL_INS_INTERFACE_EVENT = 
			"INSERT INTO interface_event (interface_event_id, type, label, id, object_description, " +
			"parent, action, time_stamp, interface_message_id, session_id) VALUES " +
			"(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		final String TABLE_INTERFACE_EVENT_SEQ = "interface_event_seq";
		PreparedStatement psmt = null;
		int interfaceEventID = -1;
		try {
			interfaceEventID = getNextID(TABLE_INTERFACE_EVENT_SEQ);
			psmt = conn.prepareStatement(SQL_INS_INTERFACE_EVENT);
			psmt.setInt(1, interfaceEventID);
			psmt.setString(2, type);
			psmt.setString(3, label);
			psmt.setString(4, id);
			psmt.setString(5, desc);
			psmt.setString(6, parent);
			psmt.setString(7, action);
			psmt.setTimestamp(8, new Timestamp(Long.parseLong(timestamp)));
			psmt.setString(9, messageID);
			psmt.setInt(10, sqlSessionID);
			psmt.execute();
		} catch (SQLException ex) {
			// interfaceEventID is assigned before the insert, so this line shows which id was
			// being written, or -1 when the sequence fetch itself failed.
			System.err.println(
					"Session " + sqlSessionID + 
					" InterfaceEventID " + interfaceEventID
					);
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return interfaceEventID;
	}

	/**
	 * Links an existing interface event to a client event once both rows exist; an id that matches
	 * no row updates nothing and raises no error.
	 */
	public void updateSQLInterfaceEvent(int sqlInterfaceEventID, int sqlClientEventID) 
			throws SQLException {
		final String SQL_UPD_INTERFACE_EVENT = 
			"UPDATE interface_event SET client_event_id = ? " +
			"WHERE interface_event_id = ?";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_UPD_INTERFACE_EVENT);
			psmt.setInt(1, sqlClientEventID);
			psmt.setInt(2, sqlInterfaceEventID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * Adds one name/value input row to an interface event, its key drawn inline from
	 * interface_event_input_seq.
	 */
	public void createSQLInterfaceEventInput(String name, String value, int sqlInterfaceEventID) 
			throws SQLException {
		final String SQL_INS_INTERFACE_EVENT_INPUT = 
			"INSERT INTO interface_event_input (interface_event_input_id, name, value, " +
			"interface_event_id) VALUES (interface_event_input_seq.nextval, ?, ?, ?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS_INTERFACE_EVENT_INPUT);
			psmt.setString(1, name);
			psmt.setString(2, value);
			psmt.setInt(3, sqlInterfaceEventID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	public int createSQLTutorResponse(String responseType, String errorCode,
			String nextStepType, String nextStepLabel, 
			String nextStepParent, String nextStepID,
			String timestamp, String messageID,
			int sqlClientEventID) throws SQLException {
		// Delegates with sessionID -1, so the session_id column is left out of the INSERT.
		return createSQLTutorResponse(responseType, errorCode, nextStepType, nextStepLabel, 
				nextStepParent, nextStepID, timestamp, messageID, sqlClientEventID, -1);
	}
	
	public int createSQLTutorResponse(String responseType, String errorCode,
										String nextStepType, String nextStepLabel, 
										String nextStepParent, String nextStepID,
										String timestamp, String messageID,
										int sqlClientEventID, int sessionID) throws SQLException {
		// session and client event columns are only included when their ids are set
		String s1 = ", session_id";
		String s2 = ",?";
		// A negative id removes both the column name and its placeholder, so that column gets no
		// explicit value rather than -1.
		if(sessionID < 0) {
			s2 = "";
			s1 = "";
		}
		String sa = ", client_event_id";
		String sb = ",?";
		if(sqlClientEventID < 0) {
			sa = "";
			sb = "";
		}
		final String SQL_INS_TUTOR_RESPONSE = 
			"INSERT INTO tutor_response (tutor_response_id, response_type, error_code, " +
			"next_step_type, next_step_label, next_step_parent, " +
			"next_step_id, time_stamp, tutor_message_id" + sa + s1 + ")" +
			" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?" + sb + s2 + ")";
		final String TABLE_TUTOR_RESPONSE_SEQ = "tutor_response_seq";
		PreparedStatement psmt = null;
		int tutorResponseID = -1;
		try {
			tutorResponseID = getNextID(TABLE_TUTOR_RESPONSE_SEQ);
			psmt = conn.prepareStatement(SQL_INS_TUTOR_RESPONSE);
			psmt.setInt(1, tutorResponseID);
			psmt.setString(2, responseType);
			psmt.setString(3, errorCode);
			psmt.setString(4, nextStepType);
			psmt.setString(5, nextStepLabel);
			psmt.setString(6, nextStepParent);
			psmt.setString(7, nextStepID);
			psmt.setTimestamp(8, new Timestamp(Long.parseLong(timestamp)));
			psmt.setString(9, messageID);
			// Placeholder positions shift with the optional columns: with client event 5 and
			// session 9 they bind at 10 and 11; with client event -1 and session 9 the session
			// binds at 10.
			if(sqlClientEventID >= 0) {
				psmt.setInt(10, sqlClientEventID);
			}
			if(sessionID >= 0) {
				psmt.setInt(sqlClientEventID >= 0 ? 11 : 10, sessionID);
			}
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		return tutorResponseID;
	}
	
	/**
	 * Adds one name/value input row to a tutor response, its key drawn inline from
	 * tutor_response_input_seq.
	 */
	public void createSQLTutorResponseInput(String name, String value, int sqlTutorResponseID) 
			throws SQLException {
		final String SQL_INS_TUTOR_RESPONSE_INPUT = 
			"INSERT INTO tutor_response_input (tutor_response_input_id, name, value, " +
			"tutor_response_id) VALUES (tutor_response_input_seq.nextval, ?, ?, ?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS_TUTOR_RESPONSE_INPUT);
			psmt.setString(1, name);
			psmt.setString(2, value);
			psmt.setInt(3, sqlTutorResponseID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * Fills in node_event_id on a tutor response row, which the insert above never sets.
	 */
	public void updateSQLTutorResponse(int sqlTutorResponseID, int sqlNodeEventID) throws SQLException {
		final String SQL_UPD_TUTOR_RESPONSE = 
			"UPDATE tutor_response SET node_event_id = ? " +
			"WHERE tutor_response_id = ?";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_UPD_TUTOR_RESPONSE);
			psmt.setInt(1, sqlNodeEventID);
			psmt.setInt(2, sqlTutorResponseID);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * Returns case names for a condition in their defined order; the condition is matched as a
	 * name prefix with LIKE, e.g. "Immediate" also matches "Immediate-2", and only the first
	 * matching row is used.
	 */
	public Vector getSQLCasesByCondition(String condition, int experimentId) throws SQLException {
		final String SQL_GET_CASES_BY_CONDITION = 
						"SELECT c.case_name FROM tutor_case c, case_list l " +
						"WHERE c.case_id = l.case_id " +
						"AND l.experiment_condition_id = ? " +
						"ORDER BY l.order_number";		
		final String SQL_GET_CASES_BY_SEQUENCE = 
			"SELECT c.case_name FROM tutor_case c, case_sequence_item i " +
			"WHERE i.case_sequence_id=? " +
			"AND c.case_id = i.case_id " +
			"ORDER BY i.order_number";
		final String SQL_GET_CONDITION_AND_SEQUENCE_ID =
			"SELECT experiment_condition_id, case_sequence_id FROM experiment_condition " +
			"WHERE experiment_condition_name LIKE ? AND experiment_id = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		Vector list = new Vector();
		try {
			int condition_id = -1;
			int sequence_id = -1;		
			psmt = conn.prepareStatement(SQL_GET_CONDITION_AND_SEQUENCE_ID);
			psmt.setString(1, condition+"%");
			psmt.setInt(2, experimentId);
			result = psmt.executeQuery();
			if (result.next()) {
				condition_id = result.getInt(1);
				sequence_id = result.getInt(2);
			}
			// The first statement and result are closed here because both variables are reused;
			// the finally block only sees the last ones.
			psmt.close();
			result.close();
			// A NULL case_sequence_id reads as 0 through getInt, so conditions without a sequence
			// use case_list; with no matching condition, condition_id stays -1 and the list comes
			// back empty.
			if (sequence_id > 0) {
				psmt = conn.prepareStatement(SQL_GET_CASES_BY_SEQUENCE);
				psmt.setInt(1, sequence_id);
				result = psmt.executeQuery();
				while (result.next()) {
					list.add(result.getString(1));
				}
			} else {
				psmt = conn.prepareStatement(SQL_GET_CASES_BY_CONDITION);
				psmt.setInt(1, condition_id);
				result = psmt.executeQuery();
				while (result.next()) {
					list.add(result.getString(1));
				}
			}
			
			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return list;
	}

	/**
	 * -1 when the student id is unknown; a student whose experiment_id is NULL reads as 0.
	 */
	public int getSQLExperimentId(int studentId) throws SQLException {
		final String SQL_GET_EXPERIMENT_ID = 
			"SELECT experiment_id FROM student " +
			"WHERE student_id = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int experimentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_EXPERIMENT_ID);
			psmt.setInt(1, studentId);
			result = psmt.executeQuery();
			if (result.next()) {
				experimentID = result.getInt("experiment_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return experimentID;
	}
	
	/**
	 * Same lookup by username, -1 when the name is unknown.
	 */
	public int getSQLExperimentId(String user) throws SQLException {
		final String SQL_GET_EXPERIMENT_ID_FROM_USER = 
			"SELECT experiment_id FROM student " +
			"WHERE username = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int experimentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_EXPERIMENT_ID_FROM_USER);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if (result.next()) {
				experimentID = result.getInt("experiment_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return experimentID;
	}
	
	/**
	 * Maps a study name to its experiment id by exact name, -1 if absent; createStudent treats a
	 * negative result as failure.
	 */
	private int getSQLStudyId(String study) throws SQLException {
		final String SQL_GET_EXPERIMENT_ID_FROM_STUDY = 
			"SELECT experiment_id FROM experiment " +
			"WHERE experiment_name = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int experimentID = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_EXPERIMENT_ID_FROM_STUDY);
			psmt.setString(1, study);
			result = psmt.executeQuery();
			if (result.next()) {
				experimentID = result.getInt("experiment_id");
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return experimentID;
	}

	/**
	 * Prefix match on the condition name within one experiment, returning the first id found or
	 * -1.
	 */
	public int getSQLExperimentConditionId(String condition, int experimentID) throws SQLException {
		final String SQL_GET_EXPERIMENT_CONDITION_ID = 
			"SELECT experiment_condition_id " +
			" FROM experiment_condition WHERE experiment_condition_name LIKE ? " +
			"AND experiment_id = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		int id = -1;
		try {
			psmt = conn.prepareStatement(SQL_GET_EXPERIMENT_CONDITION_ID);
			psmt.setString(1, condition+"%");
			psmt.setInt(2, experimentID);
			result = psmt.executeQuery();
			if (result.next()) {
				id = result.getInt(1);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return id;
	}
	
	/*
	 * SQL SELECT MAX id, filtered with studentID and conditionID
	 * returns 0 if no session is found
	 */
	public int getSQLLastUserSession(String user, String condition, int exp_id) throws SQLException {
		final String SQL_GET_LAST_USER_SESSION = 
			"SELECT MAX (session_id) FROM " + SESSION_TABLE + " WHERE student_id=" +
			"(SELECT student_id FROM student WHERE username=?) " + 
			"AND experiment_condition_id IN " +
			"(SELECT experiment_condition_id " +
			" FROM experiment_condition WHERE experiment_condition_name LIKE ? " +
			"AND experiment_id = ?)";
		PreparedStatement psmt = null;
		ResultSet result = null;
		// MAX over no rows still returns one row holding NULL, which getInt reads as 0, so 0
		// rather than -1 signals that no session exists.
		int sessionID = 0;
		try {
			psmt = conn.prepareStatement(SQL_GET_LAST_USER_SESSION);
			psmt.setString(1, user);
			psmt.setString(2, condition+"%");
			psmt.setInt(3, exp_id);
			result = psmt.executeQuery();
			if (result.next()) {
				sessionID = result.getInt(1);
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		return sessionID;
	}
	
	/**
	 * Decides which case a user should work on next from the problem events of one session,
	 * returned in a map under the key name.
	 */
	public Map getSQLNextCase(int sessionID, String condition, int exp_id) throws SQLException {
		final String SQL_GET_PROBLEM_EVENTS = 
			"SELECT c.case_name , p.problem_state FROM tutor_case c, " 
					+ "problem_event p WHERE c.case_id=p.case_id " 
					+ "AND p.session_id=? ORDER BY p.problem_event_id";
		PreparedStatement psmt = null;
		ResultSet result = null;
		String caseName = "NOCASE";
		boolean finished = false;
		try {			
			psmt = conn.prepareStatement(SQL_GET_PROBLEM_EVENTS);
			psmt.setInt(1, sessionID);
			result = psmt.executeQuery();
			// Walks the session's problem events oldest first, leaving caseName as the case of the
			// last event and finished telling whether that case was finished since the rows
			// switched to it.
			while (result.next()) {
				String name = result.getString("case_name");
				// finished survives only while later rows name the same case, and any finished row
				// sets it: A started, A finished, A closed ends true; A finished, B started ends
				// false with caseName B.
				finished = (finished && name.equals(caseName)) || result.getString("problem_state").equals(FINISHED);
				caseName = name;
			}			
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
			if (result != null) {
				result.close();
			}
		}
		String case_name = null;
		// A finished case, or a session with no events at all, moves on through the condition's
		// case list; an unfinished case is simply resumed.
		if(finished || caseName.equals("NOCASE")) {
			Vector cases = getSQLCasesByCondition(condition, exp_id);
			if(!cases.isEmpty()) {
				// The case after the matching name is chosen, wrapping to the first after the
				// last: with [A, B, C], finished A gives B and finished C gives A.
				for(int i=0; i < cases.size(); i++) {
					if(caseName.equals(cases.get(i).toString())) {
						if(i < (cases.size() - 1)) {
							case_name = cases.get(i+1).toString();
							break;
						} else {
							case_name = cases.get(0).toString();
							break;
						}
					}
				}
			} else {
				// An empty case list yields the marker DONE.
				case_name = "DONE";
			}
			// When caseName is not in the list, including NOCASE for a session without events, the
			// first case is used.
			if(case_name == null) case_name = (String)cases.firstElement();	
		} else {
			case_name = caseName;
		}
		Map map = new HashMap();
		map.put("name",case_name);
		return map;
	}

	/**
	 * Looks up case_id inside the INSERT by case name; for an unknown name the scalar subquery
	 * yields NULL. The state text is what the readers compare against, e.g. started, finished,
	 * closed or reset.
	 */
	public void createSQLProblemEvent(int sqlSessionId, String tutor_case, String state) throws SQLException {
		final String SQL_INS_PROBLEM_EVENT =
			"INSERT INTO problem_event (problem_event_id,session_id,case_id,problem_state,timestamp)" +
			"VALUES (problem_event_seq.nextval,?,(SELECT case_id FROM tutor_case WHERE case_name=?),?,?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS_PROBLEM_EVENT);
			psmt.setInt(1, sqlSessionId);
			psmt.setString(2, tutor_case);
			psmt.setString(3, state);
			psmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/*
	 * from emulated SQLExecutor
	 */
	public void createProblemEvent(String user, String pass, String sessionID, String problem, 
			Object state, String cond) {
		// Resolves the student and database session for a given session id, then logs one problem
		// event; every exception is printed rather than thrown, so callers get no failure signal.
		try {
			int sqlStudentID = 0;
			// Student lookup order: an empty user resolves through the session id held by
			// SQLKeyManager, a user without password by name alone, and otherwise by name and
			// password.
			if ((user == null) || (user.equals(""))) {		
				sqlStudentID = getSQLStudentID(Integer.toString(SQLKeyManager.getSQLSessionID(sessionID)));
			} else {	
			    if (pass != null)
					sqlStudentID = getSQLStudentID(user, pass);
			    else
					sqlStudentID = getSQLStudentUserID(user);
			}			
			int sqlSessionID;
			// A new session row is created only when SQLKeyManager holds no entry for sessionID;
			// its condition comes from the student's experiment and the cond prefix, and the new
			// id is handed to setSQLSessionID so later events reuse that session.
			if (!SQLKeyManager.containsSessionID(sessionID)) {				
				int exp_id = getSQLExperimentId(sqlStudentID);
				int exp_cond_id = getSQLExperimentConditionId(cond, exp_id);
				sqlSessionID = createSQLSession(sqlStudentID, TUTOR_VERSION, CLIENT_VERSION, exp_cond_id);
				SQLKeyManager.setSQLSessionID(sessionID, sqlSessionID);						
			} else {
				sqlSessionID = SQLKeyManager.getSQLSessionID(sessionID);				
			}	
			// A null state is logged as closed.
			if(state == null) state = CLOSED;
			/*
			 * NOTE: problem events are used to
			 * determine with what case the tutor should continue on restart
			 */	
			createSQLProblemEvent(sqlSessionID, problem, state.toString());		
		} catch (Exception ex) {
			ex.printStackTrace();
		}	
		
	}
	
	/**
	 * Returns false when the study name is unknown or an SQL error occurs, true once the student
	 * and profile rows are written.
	 */
	public boolean createStudent(String user, String pass, String study, Properties prop) {		
		try {
			int studyID = getSQLStudyId(study);
			if(studyID < 0) return false;
			createSQLStudent(user, pass, studyID, prop);
			return true;
		} catch (SQLException ex) {
			ex.printStackTrace();
		}
		return false;
	}
	
	
	public void createSQLStudent(String user, String pass, int sqlStudyID,
			Properties prop) throws SQLException {
		// Inserts the student with admin fixed to 'f', then one student_info row per property key
		// under the same new id; nothing here opens a transaction, so a failure partway leaves the
		// rows already executed.
		final String SQL_INS_STUDENT = "INSERT INTO student (student_id, username, " +
										"password, experiment_id, admin) VALUES (?, ?, ?, ?,'f')";
		final String SQL_INS_STUDENT_INFO = "INSERT INTO student_info (student_info_id, name, value, " +
											"student_id) VALUES (student_info_seq.nextval, ?, ?, ?)";
		final String TABLE_STUDENT_SEQ = "student_seq";
		PreparedStatement psmt = null;
		try {
			int sqlStudentID = getNextID(TABLE_STUDENT_SEQ);
			psmt = conn.prepareStatement(SQL_INS_STUDENT);
			psmt.setInt(1, sqlStudentID);
			psmt.setString(2, user);
			psmt.setString(3, pass);
			psmt.setInt(4, sqlStudyID);
			psmt.execute();
			// psmt is closed and nulled after each execute so the finally block only closes a
			// statement still open after an exception.
			psmt.close();
			psmt = null;
			if(prop != null) {
				Enumeration e = prop.keys();				
				while(e.hasMoreElements()) {
					String key = e.nextElement().toString();					
					psmt = conn.prepareStatement(SQL_INS_STUDENT_INFO);
					psmt.setString(1, key);
					// Each property key becomes one student_info name, with an empty string when
					// getProperty finds no value.
					psmt.setString(2, prop.getProperty(key,""));
					psmt.setInt(3, sqlStudentID);
					psmt.execute();
					psmt.close();
					psmt = null;
				}
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * True when at least one student has this username; an SQL error is printed and reported as
	 * false.
	 */
	public boolean hasUsername(String userName)
	{
		final String QUERY_USER = "SELECT COUNT(*) FROM student WHERE username = ?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		boolean valid = false;
		try {
			psmt = conn.prepareStatement(QUERY_USER);
			psmt.setString(1, userName);
			result = psmt.executeQuery();
			if (result.next() && (result.getInt(1) > 0)) {
				valid = true;
			}

		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return valid;
	}
	
	/**
	 * create a map of all test users with some information about the test cases
	 * map: <String:username> associated with list:components
	 * each component is a list of values
	 * @param domain
	 * @param case_name
	 * @return
	 */
	public Map getTestUserMap(String domain, String case_name) {
		// Builds the per-user test entry lists for one case and domain; when no rows match the
		// result is null, not an empty map.
		final String QUERY = "SELECT s.username,l.component,l.status,l.time_stamp FROM tutor_case_test_list l, tutor_case c, student s " +
								"WHERE l.case_id=c.case_id AND l.student_id=s.student_id AND c.case_name=? AND l.tutor_domain=?";
		Map map = null;
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			psmt = conn.prepareStatement(QUERY);
			psmt.setString(1, case_name);
			psmt.setString(2, domain);
			result = psmt.executeQuery();
			while(result.next()) {
				// The map is created on the first row, which is why an empty result stays null.
				if(map == null) map = new HashMap();
				List list = new ArrayList();
				String user = result.getString(1);
				String comp = result.getString(2);
				String stat = result.getString(3);
				Timestamp t = result.getTimestamp(4);
				// The short date-time style of the default locale drops seconds, so
				// saveTestUserMap parses these strings back only to minute precision.
				String time = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(t);
				list.add(comp);
				list.add(stat);
				list.add(time);
				// The trailing Boolean marks the entry as loaded from the database;
				// saveTestUserMap skips such entries so they are not inserted twice.
				list.add(true);
				if(!map.containsKey(user)) map.put(user, new ArrayList());
				((List)map.get(user)).add(list);
			}			
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return map;
	}
	
	public void saveTestUserMap(String domain, String case_name, Map map) {
		// Writes new test entries for one case and domain: resolves or creates the case id, then
		// resolves each user's student_id and inserts every entry not marked as loaded. Errors are
		// printed per statement and the loop carries on.
		String QUERY_CASE = "SELECT case_id FROM tutor_case WHERE case_name=?";
		int case_id = -1;
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			psmt = conn.prepareStatement(QUERY_CASE);
			psmt.setString(1, case_name);
			result = psmt.executeQuery();
			if(result.next()) {
				case_id = result.getInt(1);
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		// insert new case if necessary
		if(case_id == -1) {
			final String INSERT_CASE = "INSERT INTO tutor_case (case_id, case_name) VALUES (?,?)";
			try {
				// The id from the sequence is kept in case_id even if the INSERT then fails; only
				// a failed sequence fetch leaves -1.
				case_id = getNextID("tutor_case_seq");
				psmt = conn.prepareStatement(INSERT_CASE);
				psmt.setInt(1, case_id);
				psmt.setString(2, case_name);
				psmt.executeUpdate();
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {				
				try {
					if (psmt != null) {
						psmt.close();
					}
				} catch (SQLException ex) {
				}
			}
		}
		Iterator users = map.keySet().iterator();
		while(users.hasNext()) {
			String user = (String)users.next();
			// student_id stays -1 for a username missing from the student table, and that user's
			// entries are still inserted with it.
			int student_id = -1;
			String QUERY_USER = "SELECT student_id FROM student WHERE username=?";
			try {
				psmt = conn.prepareStatement(QUERY_USER);
				psmt.setString(1, user);
				result = psmt.executeQuery();
				if(result.next()) {
					student_id = result.getInt(1);
				}
			} catch (SQLException ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (psmt != null) {
						psmt.close();
					}
					if (result != null) {
						result.close();
					}
				} catch (SQLException ex) {
				}
			}
			List list = (List)map.get(user);
			Iterator comps = list.iterator();
			while(comps.hasNext()) {
				List cl = (List)comps.next();
				// entries ending with a Boolean were loaded from the DB and are skipped
				if(cl.size() <= 2 || cl.get(cl.size()-1) instanceof Boolean) continue; 
				// Entries need component, status and time at positions 0 to 2, which is why lists
				// of two or fewer elements are skipped above.
				String comp = (String)cl.get(0);
				String status = (String)cl.get(1);
				String time = (String)cl.get(2);
				// Parsed with the same short style getTestUserMap uses for display, so a string
				// produced there round-trips to the minute.
				DateFormat f = DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT);
				Date t = null;
				try {
					t = f.parse(time);
				} catch (ParseException ex) {
					// ignore					
				}
				Timestamp ts = new Timestamp(t.getTime());				
				// No column list is given, so the values must follow the table's column order:
				// sequence id, case, student, domain, component, status, time.
				final String INSERT_TEST = "INSERT INTO tutor_case_test_list VALUES (tutor_case_test_list_seq.nextval,?,?,?,?,?,?)";
				try {					
					psmt = conn.prepareStatement(INSERT_TEST);
					psmt.setInt(1, case_id);
					psmt.setInt(2, student_id);
					psmt.setString(3, domain);
					psmt.setString(4, comp);
					psmt.setString(5, status);
					psmt.setTimestamp(6, ts);
					psmt.executeUpdate();
				} catch (SQLException ex) {
					ex.printStackTrace();
				} finally {				
					try {
						if (psmt != null) {
							psmt.close();
						}
					} catch (SQLException ex) {
					}
				}			
			}
			
		}
	}
	
	/**
	 * returns a map of maps
	 * keys are defined by time interval, case number, or 'session'
	 * @param user
	 * @param condition
	 * @return
	 */
	public Map getSQLSequenceSchedule(String user, String condition) {
		// Finds the case sequence of the user's experiment whose condition name starts with
		// condition, then groups its case_sequence_input rows into one name/value map per schedule
		// key.
		final String QUERY_4_SEQUENCE = "SELECT case_sequence_id FROM experiment_condition " +
				"WHERE experiment_id=(SELECT experiment_id FROM student WHERE username=?) " +
				"AND experiment_condition_name LIKE ?";
		final String QUERY_4_SCHEDULE = "SELECT * FROM case_sequence_input WHERE case_sequence_id=?";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int sequence_id = -1;
			psmt = conn.prepareStatement(QUERY_4_SEQUENCE);
			psmt.setString(1, user);
			psmt.setString(2, condition+"%");
			result = psmt.executeQuery();
			if(result.next()) {
				sequence_id = result.getInt(1);
			}
			psmt.close();
			result.close();
			// A NULL sequence id reads as 0 and still passes this test; -1 remains only when no
			// condition row matched, and then null is returned.
			if(sequence_id > -1) {
				psmt = conn.prepareStatement(QUERY_4_SCHEDULE);
				psmt.setInt(1, sequence_id);
				result = psmt.executeQuery();
				Map schedule = null;
				while(result.next()) {					
					float time_int = result.getFloat("time_interval");
					int case_number = result.getInt("case_number");
					String key = result.getString("name");
					String val = result.getString("value");
					String skey = sessionPrefix;
					// Key choice: time_interval 1.5 with case_number -1 gives "time:1.5",
					// time_interval -1 with case_number 3 gives "case:3", and any other mix, such
					// as both non-negative, falls under "session:".
					if(time_int >= 0.0f && case_number < 0) {
						// time interval
						skey = timePrefix+time_int;
					} else if(time_int < 0.0f && case_number >= 0) {
						// case-num
						skey = casePrefix+case_number;
					}
					if(schedule == null) schedule = new HashMap();
					Map map = (Map) schedule.get(skey);
					if(map == null) {
						map = new HashMap();
						schedule.put(skey, map);
					}
					map.put(key, val);
				}
				psmt.close();
				result.close();				
				// A sequence with no input rows returns null, the same as a failed lookup.
				return schedule; // if it was initialized
			}
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return null;
	}
	
	/**
	 * [0] is the time spent on tutor task
	 * [1] is the amount of cases finished on tutoring system
	 * 
	 * @param user
	 * @param condition
	 * @return
	 */
	public long[] getSQLTimeAndCaseOnTask(String user, String condition) {
		// ret[0] holds milliseconds, summed from timestamp differences, and ret[1] the case count;
		// unknown users, unknown conditions and SQL errors leave both at 0.
		long[] ret = {0,0};
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		// Sessions are read from protocol_session by name, whatever SESSION_TABLE is set to.
		final String GET_PROBLEMS = "SELECT * FROM problem_event WHERE session_id " +
				"IN (SELECT session_id FROM protocol_session WHERE student_id=? AND experiment_condition_id=?)" +
				"ORDER BY problem_event_id";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			// An unknown user keeps student_id -1; a NULL experiment_id reads as 0 and passes this
			// check.
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return ret;
			}
			psmt = conn.prepareStatement(GET_CONDITION);
			psmt.setInt(1, experiment_id);
			psmt.setString(2, condition+"%");
			result = psmt.executeQuery();
			if(result.next()) {
				experiment_condition_id = result.getInt("experiment_condition_id");
			}
			psmt.close();
			result.close();
			if(experiment_condition_id == -1) {
				System.err.println("DB ERROR: No condition "+condition+" found for "+user);
				return ret;
			}
			psmt = conn.prepareStatement(GET_PROBLEMS);
			psmt.setInt(1, student_id);
			psmt.setInt(2, experiment_condition_id);
			result = psmt.executeQuery();
			long timeOnTask = 0;
			int casesOnTask = 0;
			int prevSession = 0;
			Timestamp prevStamp = null;
			while(result.next()) {
				int session_id = result.getInt("session_id");
				String state = result.getString("problem_state");
				Timestamp stamp = result.getTimestamp("timestamp");
				// A started row opens a span; a finished or closed row in the same session adds
				// the time since that start, and finished also counts a case. prevStamp is not
				// advanced, so started at 0 s, finished at 60 s and closed at 90 s add 60 s plus
				// 90 s.
				if(state.equals(STARTED)) { 
					prevSession = session_id;	
					prevStamp = stamp;
				} else if(state.equals(FINISHED) && session_id == prevSession && prevStamp != null) {
					timeOnTask += stamp.getTime() - prevStamp.getTime();
					casesOnTask++;
				} else if(state.equals(CLOSED) && session_id == prevSession && prevStamp != null) { 
					timeOnTask += stamp.getTime() - prevStamp.getTime();
				} else if(state.equals(RESET)) {
					timeOnTask = 0;
					casesOnTask = 0;
					prevSession = 0;
					prevStamp = null;
				}
			}
			ret[0] = timeOnTask;
			ret[1] = casesOnTask;
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return ret;
	}
	
	/**
	 * util function, for no condition, use NULL
	 * @param user
	 * @return
	 */
	public List getSQLUserHistory(String user) {
		return getSQLUserHistory(user, null);
	}
	
	/**
	 * Collects the non-empty jess_command texts of all node events in the user's sessions,
	 * optionally only sessions of the matching condition; a blank or whitespace-only condition
	 * means no filter.
	 */
	public List getSQLUserHistory(String user, String condition) {
		List list = new ArrayList();
		boolean use_cond = condition != null && condition.trim().length() > 0;
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		final String QUERY = "SELECT jess_command FROM node_event " +
				"WHERE session_id IN (SELECT session_id FROM protocol_session WHERE student_id=? " +
				(use_cond ? "AND experiment_condition_id=?)" : ")");
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return list;
			}
			if(use_cond) {
				psmt = conn.prepareStatement(GET_CONDITION);
				psmt.setInt(1, experiment_id);
				psmt.setString(2, condition+"%");
				result = psmt.executeQuery();
				if(result.next()) {
					experiment_condition_id = result.getInt("experiment_condition_id");
				}
				psmt.close();
				result.close();
				if(experiment_condition_id == -1) {
					System.err.println("DB ERROR: No condition "+condition+" found for "+user);
					return list;
				}
			}
			psmt = conn.prepareStatement(QUERY);
			psmt.setInt(1, student_id);
			if(use_cond) psmt.setInt(2, experiment_condition_id);
			result = psmt.executeQuery();
			while(result.next()) {
				String str = result.getString("jess_command");
				if(str != null && str.length() > 0)	list.add(str);
			}
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return list;
	}
	
	/**
	 * returns a sorted list of ids as strings
	 * @param user
	 * @param condition
	 * @param n -1 for all, n for the last n 
	 * @return
	 */
	public List getSQLSessionNumbers(String user, String condition, int n) {
		// Session ids come back as strings, ordered by the database on the numeric column.
		List list = new ArrayList();
		boolean use_cond = condition != null && condition.trim().length() > 0;
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		final String QUERY = "SELECT session_id FROM protocol_session WHERE student_id=? " +
				(use_cond ? "AND experiment_condition_id=?" : "") + " ORDER BY session_id";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return list;
			}
			if(use_cond) {
				psmt = conn.prepareStatement(GET_CONDITION);
				psmt.setInt(1, experiment_id);
				psmt.setString(2, condition+"%");
				result = psmt.executeQuery();
				if(result.next()) {
					experiment_condition_id = result.getInt("experiment_condition_id");
				}
				psmt.close();
				result.close();
				if(experiment_condition_id == -1) {
					System.err.println("DB ERROR: No condition "+condition+" found for "+user);
					return list;
				}
			}
			psmt = conn.prepareStatement(QUERY);
			psmt.setInt(1, student_id);
			if(use_cond) psmt.setInt(2, experiment_condition_id);
			result = psmt.executeQuery();
			while(result.next()) {
				int id = result.getInt("session_id");
				list.add(""+id);
			}
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		// n keeps the tail: with ids [4, 8, 9, 12, 15] and n = 2 the result is [12, 15]; n = 0
		// gives an empty list and n above the size gives all ids.
		if(n > -1) {
			List list2 = new ArrayList();
			for(int i=Math.max(0, list.size() - n); i<list.size(); i++) {
				list2.add(list.get(i));
			}
			return list2;
		}
		return list;
	}
	
	/**
	 * returns all distinct solved cases by user
	 * @param user
	 * @param condition
	 * @return
	 */
	public List getSQLDistinctSolvedProblems(String user, String condition) {
		return getSQLSolvedProblems(user, condition, true);
	}
	
	/*
	 * loads the complete list if distinct is false
	 */
	public List getSQLSolvedProblems(String user, String condition, boolean distinct) {
		// Lists names of cases that have a finished problem event in the user's sessions,
		// optionally only sessions of the matching condition.
		checkConnection();
		List list = new ArrayList();
		boolean use_cond = condition != null && condition.trim().length() > 0;
		// In distinct mode cases are grouped by name and ordered by their first finished event;
		// otherwise every finished event is listed, repeats included, in event order.
		String dst = distinct ? " GROUP BY c.case_name ORDER BY MIN(p.problem_event_id)" : " ORDER BY p.problem_event_id";
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		final String QUERY = "SELECT c.case_name FROM problem_event p, tutor_case c " +
				"WHERE session_id IN (SELECT session_id FROM protocol_session WHERE student_id=? " +
				(use_cond ? "AND experiment_condition_id=?)" : ")" ) +
				" AND p.problem_state=? AND p.case_id=c.case_id" + dst;
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return list;
			}
			if(use_cond) {
				psmt = conn.prepareStatement(GET_CONDITION);
				psmt.setInt(1, experiment_id);
				psmt.setString(2, condition+"%");
				result = psmt.executeQuery();
				if(result.next()) {
					experiment_condition_id = result.getInt("experiment_condition_id");
				}
				psmt.close();
				result.close();
				if(experiment_condition_id == -1) {
					System.err.println("DB ERROR: No condition "+condition+" found for "+user);
					return list;
				}
			}
			psmt = conn.prepareStatement(QUERY);
			psmt.setInt(1, student_id);
			// FINISHED binds at position 3 or 2, depending on whether the condition placeholder
			// was added.
			if(use_cond) {
				psmt.setInt(2, experiment_condition_id);
				psmt.setString(3, FINISHED);				
			} else {
				psmt.setString(2, FINISHED);
			}
			result = psmt.executeQuery();
			while(result.next()) {				
				list.add(result.getString("case_name"));
			}
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return list;
	}
	
	
	/*
	 * builds jess assert commands for the last state of each skill
	 */
	public List getSQLSkills(String user, String condition) {
		// Builds one Jess assert command per skill label from every student model change across
		// all of the user's sessions.
		checkConnection();
		long time = System.currentTimeMillis();
		List list = new ArrayList();		
		final String QUERY = "SELECT n.node_event_type,n.node_event_label,n.node_event_parent," +
						"s.state, ip.name, ip.value " +
						"FROM node_event n, student_model_change s " +
							"left outer join student_model_input ip on ip.student_model_change_id=s.student_model_change_id " +
						"WHERE session_id IN " +
						"(SELECT p.session_id FROM protocol_session p, student s " +
						"WHERE p.student_id=s.student_id and username=?) " +
						"AND n.node_event_id=s.node_event_id " +
						"ORDER BY n.node_event_id";	
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {			
			psmt = conn.prepareStatement(QUERY);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			Map map = new HashMap();
			// Unwraps states stored as {State=mastered} to mastered; any other text is used
			// unchanged.
			Pattern p = Pattern.compile("\\{State=(.*)\\}");
			while (result.next()) {
				String type = result.getString("node_event_type");
				String lbl = result.getString("node_event_label");
				String parent = result.getString("node_event_parent");
				String state = result.getString("state");
				String name = result.getString("name");
				String value = result.getString("value");
				Matcher m = p.matcher(state);
				if(m.matches()) {
					state = m.group(1);
				}
				StringBuffer input = new StringBuffer("");
				// The left outer join gives changes without inputs a NULL name and value, which
				// add nothing; a change with several inputs produces several rows.
				if(name != null && value != null)
					input.append(" ("+name+" \""+value+"\")");
				String jess = "(assert (skill (skill_name \""+lbl+"\") (state \""+state+"\") "+
									"(type \""+type+"\") (parent \""+parent+"\")"+input+"))";				
				// Rows run in node event order and each put replaces the previous command for the
				// label, so the last row per label wins and keeps only one input pair, e.g.
				// (assert (skill (skill_name "X") (state "s") (type "t") (parent "p") (n "v"))).
				map.put(lbl, jess);				
			}
			// The returned list follows HashMap iteration order, not event order.
			list.addAll(map.values());
			map = null;
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		System.err.println("load skills time "+(System.currentTimeMillis() - time)+" ms");
		return list;
	}
	
	public void createSQLMCErrorSummary(Map content, int sqlSessionId) throws SQLException {
		// Stores one error summary for a session and then one mc_error row per message; if
		// REPRESENTATIVENESS_COUNTER or MESSAGES is missing, nothing is written.
		String representativeness = (String)content.get("REPRESENTATIVENESS_COUNTER");
		List list = (List)content.get("MESSAGES");
		if((representativeness == null) || (list == null)) {
			System.err.println("DB ERROR: createSQLMCErrorSummary: not properly formated input");
			return;
		}
		final String SQL_INS_SUMMARY = "INSERT INTO mc_error_summary (mc_error_summary_id, session_id, " +
									"representativeness_counter) VALUES (?,?,?)";
		final String SQL_INS_ERROR = "INSERT INTO mc_error (mc_error_id,mc_error_summary_id," +
				   					"error_name,error_code,error_message) " +
				   					"VALUES (mc_error_seq.nextval,?,?,?,?)";
		final String TABLE_SUMMARY_SEQ = "mc_error_summary_seq";
		PreparedStatement psmt = null;
		int mcErrorSummaryID = -1;
		try {
			mcErrorSummaryID = getNextID(TABLE_SUMMARY_SEQ);
			psmt = conn.prepareStatement(SQL_INS_SUMMARY);
			psmt.setInt(1, mcErrorSummaryID);
			psmt.setInt(2, sqlSessionId);
			psmt.setString(3, representativeness);
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
		// The summary statement was already closed by the first finally, so psmt is cleared before
		// the loop reuses it.
		psmt = null;
		try {
			Iterator i = list.iterator();
			while(i.hasNext()) {
				// Each message must be a Map; a missing ERROR_NAME, ERROR_CODE or ERROR_MESSAGE is
				// stored as the text null.
				Map map = (Map)i.next();
				psmt = conn.prepareStatement(SQL_INS_ERROR);
				psmt.setInt(1, mcErrorSummaryID);
				psmt.setString(2, map.get("ERROR_NAME")+"");
				psmt.setString(3, map.get("ERROR_CODE")+"");
				psmt.setString(4, map.get("ERROR_MESSAGE")+"");
				psmt.execute();
				psmt.close();
				psmt = null;
			}
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * @param content
	 * @param sqlSessionId
	 * @throws SQLException
	 */
	public void createSQLHintModel(Map content, int sqlSessionId) throws SQLException {
		// Stores the three counters in string form, the text null for an absent key, with the key
		// drawn from hint_model_seq inside the INSERT.
		final String SQL_INS_MODEL = 
			"INSERT INTO hint_model (hint_model_id,session_id,num_hints," +
										"num_failures,num_confirms) VALUES " +
										"(hint_model_seq.nextval,?,?,?,?)";
		PreparedStatement psmt = null;
		try {
			psmt = conn.prepareStatement(SQL_INS_MODEL);
			psmt.setInt(1, sqlSessionId);
			psmt.setString(2, content.get("num_hints")+"");
			psmt.setString(3, content.get("num_failures")+"");
			psmt.setString(4, content.get("num_confirms")+"");
			psmt.execute();
		} catch (SQLException ex) {
			throw ex;
		} finally {
			if (psmt != null) {
				psmt.close();
			}
		}
	}
	
	/**
	 * @param user
	 * @param condition
	 * @return
	 */
	public List getSQLHintModels(String user, String condition) {
		// Returns one map per hint model row of the user's sessions in id order, holding
		// num_hints, num_failures, num_confirms and session_id as strings.
		List list = new ArrayList();
		boolean use_cond = condition != null && condition.trim().length() > 0;
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		final String QUERY = "SELECT * FROM hint_model " +
				"WHERE session_id IN (SELECT session_id FROM protocol_session WHERE student_id=? " +
				(use_cond ? "AND experiment_condition_id=?)" : ")" )
				+ " ORDER BY hint_model_id";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return list;
			}
			if(use_cond) {
				psmt = conn.prepareStatement(GET_CONDITION);
				psmt.setInt(1, experiment_id);
				psmt.setString(2, condition+"%");
				result = psmt.executeQuery();
				if(result.next()) {
					experiment_condition_id = result.getInt("experiment_condition_id");
				}
				psmt.close();
				result.close();
				if(experiment_condition_id == -1) {
					System.err.println("DB ERROR: No condition "+condition+" found for "+user);
					return list;
				}
			}
			psmt = conn.prepareStatement(QUERY);
			psmt.setInt(1, student_id);
			if(use_cond) {				
				psmt.setInt(2,experiment_condition_id);
			} 
			result = psmt.executeQuery();
			while(result.next()) {
				Map map = new HashMap();
				map.put("num_hints",result.getString("num_hints"));
				map.put("num_failures",result.getString("num_failures"));
				map.put("num_confirms",result.getString("num_confirms"));
				map.put("session_id", result.getString("session_id"));
				list.add(map);
			}
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return list;
	}
	
	/**
	 * @param user
	 * @param condition
	 * @return
	 */
	public Map getSQLMCErrorState(String user, String condition) {
		// Returns only the counter of the newest error summary under REPRESENTATIVENESS_COUNTER;
		// an empty map means no summary exists or a lookup failed.
		Map map = new HashMap(); 
		boolean use_cond = condition != null && condition.trim().length() > 0;
		final String GET_USER_INFO = "SELECT student_id,experiment_id FROM student WHERE username=?";
		final String GET_CONDITION = "SELECT experiment_condition_id " +
				"FROM experiment_condition WHERE experiment_id=? AND experiment_condition_name LIKE ?";
		final String QUERY = "SELECT representativeness_counter FROM mc_error_summary " +
				"WHERE session_id IN (SELECT session_id FROM protocol_session WHERE student_id=? " +
				(use_cond ? "AND experiment_condition_id=?)" : ")" )
				+"ORDER BY mc_error_summary_id DESC";
		PreparedStatement psmt = null;
		ResultSet result = null;
		try {
			int student_id = -1;
			int experiment_id = -1;
			int experiment_condition_id = -1;
			psmt = conn.prepareStatement(GET_USER_INFO);
			psmt.setString(1, user);
			result = psmt.executeQuery();
			if(result.next()) {
				student_id = result.getInt("student_id");
				experiment_id = result.getInt("experiment_id");
			}
			psmt.close();
			result.close();
			if(student_id == -1 || experiment_id == -1) {
				System.err.println("DB ERROR: No user "+user+" found that belongs to any experiment");
				return map;
			}
			if(use_cond) {
				psmt = conn.prepareStatement(GET_CONDITION);
				psmt.setInt(1, experiment_id);
				psmt.setString(2, condition+"%");
				result = psmt.executeQuery();
				if(result.next()) {
					experiment_condition_id = result.getInt("experiment_condition_id");
				}
				psmt.close();
				result.close();
				if(experiment_condition_id == -1) {
					System.err.println("DB ERROR: No condition "+condition+" found for "+user);
					return map;
				}
			}
			psmt = conn.prepareStatement(QUERY);
			psmt.setInt(1, student_id);
			if(use_cond) {				
				psmt.setInt(2,experiment_condition_id);
			} 
			result = psmt.executeQuery();
			// only get last state
			if(result.next()) {
				String str = result.getString("representativeness_counter");
				// A NULL column, or any value containing null in any letter case such as the text
				// "null" stored for a missing key, is read as 0.
				if(str == null || str.toLowerCase().indexOf("null") > -1) str = "0";
				map.put("REPRESENTATIVENESS_COUNTER", str);
			}
			psmt.close();
			result.close();
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (psmt != null) {
					psmt.close();
				}
				if (result != null) {
					result.close();
				}
			} catch (SQLException ex) {
			}
		}
		return map;
	}
	
	
	// ***********************************************		
	// database test
	// ***********************************************	
	
	public static void main(String[] args) throws Exception {

		// Connects with settings from the system properties db.driver, db.url, db.user and
		// db.passwd, falling back to built-in defaults, prints one user's error state and closes
		// the connection.
		DBTool dbTool = new DBTool();
		Properties dbConnection = new Properties();
		dbConnection.setProperty("driver", System.getProperty("db.driver",
				"oracle.jdbc.driver.OracleDriver"));
		dbConnection.setProperty("url", System.getProperty("db.url",
				"jdbc:oracle:thin:@db.example:1521:osd"));
		dbConnection.setProperty("username", System.getProperty("db.user", "DB_USERNAME"));
		dbConnection.setProperty("password", System.getProperty("db.passwd", "DB_PASSWORD"));
		dbTool.init(dbConnection);
		
		System.out.println(dbTool.getSQLMCErrorState("student1", "Immediate"));
		
		dbTool.destroyDB();
	}

}
