/*
 * Calls DBTool directly against the shared database to check session and case bookkeeping, student
 * history, student model summaries, test lists, sequence schedules and main. Rows that DBTool
 * offers no writer for, such as conditions, case lists and sequence items, are inserted with plain
 * SQL through TestSupport. Every name carries RUN, so repeated runs add new rows instead of
 * colliding with old ones.
 */
package edu.pitt.pathtutor.servlet.protocol;

import static edu.pitt.pathtutor.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DBToolTest {
	/**
	 * JUnit builds a new instance for each test method, so each test gets its own DBTool.
	 */
	DBTool db = dbTool();

	/** A condition of the Deployment study; a sequenced one has a case sequence of its own id. */
	static int condition(String name, boolean sequenced) throws Exception {
		// The new id is the highest existing one plus one, 1 on an empty table; for a highest id
		// of 7 the condition gets 8.
		int id = Integer.parseInt(value("SELECT COALESCE(MAX(experiment_condition_id),0)+1 FROM experiment_condition"));
		// Experiment 1 is the Deployment study; a sequenced condition 8 would point at case
		// sequence 8, which the test fills in afterwards.
		update("INSERT INTO experiment_condition (experiment_condition_id, experiment_condition_name, experiment_id, "
				+ "case_sequence_id) VALUES (?,?,1,?)", id, name, sequenced ? id : null);
		return id;
	}

	/** Creates the case through DBTool, as a test list with no entries does. */
	String caseId(String name) throws Exception {
		// An empty test map stores no entries but makes DBTool create the case row, whose id is
		// then read back.
		db.saveTestUserMap("none", name, Collections.emptyMap());
		return value("SELECT case_id FROM tutor_case WHERE case_name=?", name);
	}

	/**
	 * Builds a map from key, value pairs; an odd count throws on the last key.
	 */
	static Map map(Object... pairs) {
		Map m = new HashMap();
		for (int i = 0; i < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	String student(String user) {
		assertTrue(db.createStudent(user, "pw", "Deployment", null));
		return user;
	}

	@Test
	public void problemEventsPickTheNextCase() throws Exception {
		String user = student("pe" + RUN), cond = "List" + RUN, c1 = "C1" + RUN, c2 = "C2" + RUN;
		int c = condition(cond, false);
		update("INSERT INTO case_list (case_id, experiment_condition_id, order_number) VALUES (?,?,1)", caseId(c1), c);
		update("INSERT INTO case_list (case_id, experiment_condition_id, order_number) VALUES (?,?,2)", caseId(c2), c);
		// Cases of a plain condition come back by name in case_list order_number order.
		assertEquals(Arrays.asList(c1, c2), db.getSQLCasesByCondition(cond, 1));

		// Starting c1 opens a protocol session for this condition, and the next case stays c1
		// until it is finished.
		db.createProblemEvent(user, "pw", "pe1" + RUN, c1, DBTool.STARTED, cond);
		int s = db.getSQLLastUserSession(user, cond, 1);
		assertEquals("" + c, value("SELECT experiment_condition_id FROM protocol_session WHERE session_id=?", s));
		assertEquals(c1, db.getSQLNextCase(s, cond, 1).get("name"));
		// After c1 is finished the next case is c2, and starting c2 leaves it next.
		db.createProblemEvent(user, "pw", "pe1" + RUN, c1, DBTool.FINISHED, cond);
		assertEquals(c2, db.getSQLNextCase(s, cond, 1).get("name"));
		db.createProblemEvent(user, "pw", "pe1" + RUN, c2, DBTool.STARTED, cond);
		assertEquals(c2, db.getSQLNextCase(s, cond, 1).get("name"));
		// Finishing c2 under a new session name opens a later session, for which c1 is again the
		// next case.
		db.createProblemEvent(user, "pw", "pe2" + RUN, c2, DBTool.FINISHED, cond);
		int s2 = db.getSQLLastUserSession(user, cond, 1);
		assertTrue(s2 > s);
		assertEquals(c1, db.getSQLNextCase(s2, cond, 1).get("name"));

		String seqCond = "Seq" + RUN;
		int q = condition(seqCond, true);
		update("INSERT INTO case_sequence_item (case_sequence_id, case_id, order_number) VALUES (?,?,1)", q, caseId(c2));
		update("INSERT INTO case_sequence_item (case_sequence_id, case_id, order_number) VALUES (?,?,2)", q, caseId(c1));
		// A condition with a case sequence takes its order from case_sequence_item, so c2 comes
		// before c1 here.
		assertEquals(Arrays.asList(c2, c1), db.getSQLCasesByCondition(seqCond, 1));

		// A DBTool built with true writes the event to test_session: one test session appears, and
		// the protocol session count stays at the two made above.
		DBTool test = new DBTool(true);
		test.init("org.mariadb.jdbc.Driver", DB_URL, "pathtutor", "pathtutor");
		test.createProblemEvent(user, "pw", "pt" + RUN, c1, DBTool.STARTED, cond);
		String id = value("SELECT student_id FROM student WHERE username=?", user);
		assertEquals("1", value("SELECT COUNT(*) FROM test_session WHERE student_id=?", id));
		assertEquals("2", value("SELECT COUNT(*) FROM protocol_session WHERE student_id=?", id));
	}

	@Test
	public void studentHistory() throws Exception {
		String user = student("hist" + RUN), cond = "Hist" + RUN, c1 = "H1" + RUN;
		condition(cond, false);
		caseId(c1);
		for (String session : new String[] { "h1" + RUN, "h2" + RUN }) {
			db.createProblemEvent(user, "pw", session, c1, DBTool.STARTED, cond);
			db.createProblemEvent(user, "pw", session, c1, DBTool.FINISHED, cond);
		}
		// A count of -1 gives all sessions and 1 gives only the latest; a null condition covers
		// all conditions, which here is the same two sessions.
		List sessions = db.getSQLSessionNumbers(user, cond, -1);
		assertEquals(2, sessions.size());
		assertEquals(sessions.subList(1, 2), db.getSQLSessionNumbers(user, cond, 1));
		assertEquals(sessions, db.getSQLSessionNumbers(user, null, -1));
		// Solved problems list c1 once per session, and the distinct form lists it once.
		assertEquals(Arrays.asList(c1, c1), db.getSQLSolvedProblems(user, cond, false));
		assertEquals(Arrays.asList(c1), db.getSQLDistinctSolvedProblems(user, cond));
		// Index 1 counts cases on task, 2 after two finished runs; after a RESET event both values
		// read 0.
		assertEquals(2, db.getSQLTimeAndCaseOnTask(user, cond)[1]);
		db.createProblemEvent(user, "pw", "h2" + RUN, c1, DBTool.RESET, cond);
		assertEquals("[0, 0]", Arrays.toString(db.getSQLTimeAndCaseOnTask(user, cond)));

		int s = Integer.parseInt((String) sessions.get(0));
		int node = db.createSQLNodeEvent(map("NodeEventType", "Finding", "NodeEventLabel", "blister", "JessCommand",
				"(assert (finding blister))"), "" + System.currentTimeMillis(), -1, s);
		// The state string {State=known} comes back as state "known" in the skill fact.
		int change = db.createSQLStudentModelChange("{State=known}", node);
		db.createSQLStudentModelInput("probability", "0.9", change);
		assertEquals(Arrays.asList("(assert (finding blister))"), db.getSQLUserHistory(user));
		// Each skill fact is built from the node event's label and type, the change's state, a
		// parent printed as "null" when none, and each model input as a slot.
		assertEquals(Arrays.asList("(assert (skill (skill_name \"blister\") (state \"known\") (type \"Finding\") "
				+ "(parent \"null\") (probability \"0.9\")))"), db.getSQLSkills(user, cond));
	}

	@Test
	public void studentModelSummaries() throws Exception {
		String user = student("sum" + RUN), cond = "Sum" + RUN;
		int s = db.createSQLSession(db.getSQLStudentID(user, "pw"), "t", "c", condition(cond, false));
		List errors = Arrays.asList(map("ERROR_NAME", "miss", "ERROR_CODE", "1", "ERROR_MESSAGE", "missed it"));
		// Two summaries are stored for the session; only the newer counter, 5, comes back, and
		// MESSAGES is not part of the state.
		db.createSQLMCErrorSummary(map("REPRESENTATIVENESS_COUNTER", "3", "MESSAGES", errors), s);
		db.createSQLMCErrorSummary(map("REPRESENTATIVENESS_COUNTER", "5", "MESSAGES", errors), s);
		assertEquals(map("REPRESENTATIVENESS_COUNTER", "5"), db.getSQLMCErrorState(user, cond));
		// The counts go in as integers and come back as strings, each row with its session_id
		// added.
		db.createSQLHintModel(map("num_hints", 2, "num_failures", 1, "num_confirms", 0), s);
		assertEquals(Arrays.asList(map("num_hints", "2", "num_failures", "1", "num_confirms", "0", "session_id", "" + s)),
				db.getSQLHintModels(user, cond));
	}

	@Test
	public void caseTestList() throws Exception {
		String user = student("tl" + RUN), domain = "derm" + RUN, name = "T" + RUN;
		// The time is formatted in the short date-time style so it reads back equal; each entry
		// read back gains a trailing true.
		String time = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date());
		db.saveTestUserMap(domain, name, map(user, Arrays.asList(Arrays.asList("diagnosis", "passed", time))));
		assertEquals(map(user, Arrays.asList(Arrays.asList("diagnosis", "passed", time, true))), db.getTestUserMap(domain, name));
	}

	@Test
	public void sequenceScheduleGroupsInputs() throws Exception {
		String user = student("sch" + RUN), cond = "Sched" + RUN;
		int q = condition(cond, true);
		String insert = "INSERT INTO case_sequence_input (case_sequence_id, time_interval, case_number, name, value) VALUES (?,?,?,?,?)";
		// A time and case of -1 give the session: key; a time of 2.5 gives time:2.5; a case of 3
		// gives case:3.
		update(insert, q, -1, -1, "intro", "on");
		update(insert, q, 2.5, -1, "quiz", "on");
		update(insert, q, -1, 3, "hint", "off");
		assertEquals(map("session:", map("intro", "on"), "time:2.5", map("quiz", "on"), "case:3", map("hint", "off")),
				db.getSQLSequenceSchedule(user, cond));
	}

	@Test
	public void mainPrintsStudent1sLatestState() throws Exception {
		// student1 and an Immediate condition are created only when missing, so repeated runs
		// reuse them.
		if (!db.hasUsername("student1"))
			student("student1");
		String id = value("SELECT student_id FROM student WHERE username='student1'");
		String cond = value("SELECT experiment_condition_id FROM experiment_condition WHERE experiment_condition_name='Immediate'");
		int s = db.createSQLSession(Integer.parseInt(id), "t", "c", cond != null ? Integer.parseInt(cond) : condition("Immediate", false));
		// RUN as the counter makes the printed state unique to this run.
		db.createSQLMCErrorSummary(map("REPRESENTATIVENESS_COUNTER", RUN, "MESSAGES", Collections.emptyList()), s);

		// main reads its connection settings from these system properties, so they must be set
		// before it is called.
		System.setProperty("db.driver", "org.mariadb.jdbc.Driver");
		System.setProperty("db.url", DB_URL);
		System.setProperty("db.user", "pathtutor");
		System.setProperty("db.passwd", "pathtutor");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture what main prints and restored in finally even if main
		// throws.
		System.setOut(new PrintStream(printed, true));
		try {
			DBTool.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("{REPRESENTATIVENESS_COUNTER=" + RUN + "}", printed.toString().trim());
	}
}
