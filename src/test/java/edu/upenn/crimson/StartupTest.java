/*
 * Runs the program's console commands end to end against the test database, the way a user's
 * script would. A one-time setup turns windows off and imports the startup module into the shared
 * console. Each test then starts from emptied tables and a fresh NEXUS file in a temporary
 * directory. Commands go in as source text through py and eval. Results are checked in
 * ObjectHandles, through direct SQL and in the files the commands write. Checks on messages
 * capture standard output and error with TestDB.output.
 */
package edu.upenn.crimson;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.Models;
import edu.upenn.crimson.io.Queries;
import edu.upenn.crimson.io.Trees;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console commands, run in the shared console after the startup import as the program runs
 * them, with no window.
 */
class StartupTest {

	/**
	 * JUnit gives each test a new directory, so the NEXUS file and every exported file start
	 * absent.
	 */
	@TempDir
	File dir;
	/**
	 * Path of t.nex, rewritten before each test, so every test can load it under IDs such as T1
	 * without clashing with an earlier test.
	 */
	String nexus;

	@BeforeAll
	static void startup() {
		// Set before the startup import, so no window is created and messages go to the standard
		// streams that TestDB.output captures.
		CrimsonMain.NOX = true;
		// Runs once for the class; every py and eval call below needs the command names this
		// import defines in the console.
		CrimsonMain.console.exec("from startup import *");
	}

	@BeforeEach
	void setUp() throws Exception {
		// Empties all five tables and reopens the database, so the lists it loads on opening hold
		// nothing left over from an earlier test.
		TestDB.reset();
		nexus = TestDB.nexus(dir, "t.nex", TestDB.NEWICK).getPath();
	}

	/**
	 * Runs statements and discards any value; eval below returns the expression's value as a
	 * string.
	 */
	static void py(String code) {
		CrimsonMain.console.exec(code);
	}

	static String eval(String expr) {
		return CrimsonMain.console.eval(expr).toString();
	}

	String path(String name) {
		return new File(dir, name).getPath();
	}

	@Test
	void mainRunsTheStartupThenTheScriptsInBatchMode() throws Exception {
		// a quote in the script's name stays part of the name
		File script = new File(dir, "s\"1.py");
		Files.write(script.toPath(), ("loadTree('" + nexus + "', 'T1', 'P1')\n").getBytes("UTF-8"));
		// Passes the test only if batch mode ran the script after startup, since loadTree must
		// already be defined when the script runs.
		CrimsonMain.main(new String[] {"-nox", "-batch", script.getPath()});
		assertNotNull(ObjectHandles.getTree("T1"));
	}

	@Test
	void databaseCommands() {
		// With the database closed, an unknown type prints an error, and the type name matches in
		// any case but is kept in its canonical spelling, 'mysql' giving "MySQL".
		py("closeDatabase()");
		assertFalse(Database.isOpen());
		assertTrue(TestDB.output(() -> py("setDBType('nosuch')")).contains("Unknown database type"));
		py("setDBType('mysql')");
		assertEquals("MySQL", CrimsonUtils.getDBType());

		// The port goes in as a number, not a quoted string; the other four arguments are string
		// literals.
		py("openDatabase('" + TestDB.USER + "', '" + TestDB.PASSWD + "', '" + TestDB.SERVER + "', "
				+ TestDB.PORT + ", '" + TestDB.DATABASE + "')");
		assertTrue(Database.isOpen());
		assertEquals(TestDB.DATABASE, CrimsonUtils.getDatabase());
		String out = TestDB.output(() -> py("testConnection()"));
		// The (?s) flag lets .* cross line breaks, so a yyyy-mm-dd date anywhere in multi-line
		// output matches.
		assertTrue(out.matches("(?s).*\\d{4}-\\d\\d-\\d\\d.*"), out);
		// the port is tested as given: nothing listens on 9999
		out = TestDB.output(() -> CrimsonMain.testConn("mysql", TestDB.SERVER, "9999", TestDB.DATABASE, TestDB.USER, TestDB.PASSWD));
		// A failed connection is reported as printed text containing "Exception", not as a thrown
		// error.
		assertTrue(out.contains("Exception"), out);
	}

	@Test
	void treeCommands() throws Exception {
		// IDs given in lower case are stored upper-cased, which is why the calls below name T1.
		py("loadTree('" + nexus + "', 't1', 'p1')");

		// an exported tree loads back as it was
		py("exportTree('t1', '" + path("e.nex") + "')");
		py("loadTree('" + path("e.nex") + "', 'T2', 'P2')");
		assertEquals(TestDB.NEWICK, ObjectHandles.getTree("T2").getNewick());
		// Four PART_DATA rows, one for each of the species A to D in the DATA block.
		assertEquals(4, Database.sqlToArray("SELECT sequence FROM PART_DATA WHERE partition_id = 'P2'").size());
		assertTrue(ObjectHandles.getQueries().isEmpty());

		py("appendTree('" + nexus + "', 'T1', 'P3')");
		py("loadAllTrees()");
		assertEquals(2, ObjectHandles.getTree("T1").getNumPartitions());
		// Reloading leaves trees unbuilt; building parses the Newick, and the 7 species are the 4
		// leaves plus the internal nodes X, Y and R.
		py("getTree('T1').buildTree()");
		assertEquals(7, ObjectHandles.getTree("T1").getSpeciesList().size());
		py("exportStruct('T1', '" + path("s.nex") + "')");
		String text = TestDB.read(new File(path("s.nex")));
		// The structure export writes branch lengths but drops the internal labels X, Y and R.
		assertTrue(text.contains("BEGIN TAXA;") && text.contains("TREE T1 = ((A:1.0,B:1.0):1.0,(C:0.5,D:0.5):1.5):0.0;"), text);
		py("exportPartition('T1', 'p3', '" + path("p.nex") + "')");
		assertTrue(TestDB.read(new File(path("p.nex"))).contains("  A   ACGUACGU\n"));

		// eval returns the path of the file tree2wal wrote; 7 nodes take 6 links, one for each
		// node but the root.
		String graph = TestDB.read(new File(eval("tree2wal('T1')")));
		assertTrue(graph.contains("@numNodes=7;") && graph.contains("@numLinks=6;"), graph);
		assertTrue(graph.contains("@links=[ { @source=0; @destination=1; }, { @source=1; @destination=2; }"), graph);

		py("deletePartition('P3')");
		assertEquals(1, ObjectHandles.getTree("T1").getNumPartitions());
		assertEquals(0, Database.sqlToArray("SELECT species_id FROM PART_DATA WHERE partition_id = 'P3'").size());

		// A query on T1 is created, so the check below shows that deleteTree with flag 1 removes
		// it too.
		py("newQuery('T1')");
		py("deleteTree('T1', 1)");
		assertFalse(Trees.dbContains("T1"));
		assertNull(ObjectHandles.getPartition("P1"));
		assertTrue(ObjectHandles.getQueries().isEmpty());
		assertEquals(0, Database.sqlToArray("SELECT species_id FROM PART_DATA WHERE partition_id = 'P1'").size());
		// T2 was loaded from the exported file and shares no IDs with T1, so it survives T1's
		// deletion.
		assertNotNull(ObjectHandles.getTree("T2"));
	}

	@Test
	void modelCommands() {
		String id = eval("newModel().getID()");
		assertTrue(Models.dbContains(id));
		py("getModel('" + id + "').setNotes('some notes')");
		py("loadAllModels()");
		assertEquals("some notes", ObjectHandles.getModel(id).getNotes());
		// the same ID with spaces around it is taken too, so the new model gets another ID
		assertNotEquals(id, new Model(" " + id.toLowerCase() + " ").getID());
		// Creating that second model leaves the first model's stored notes unchanged.
		py("loadAllModels()");
		assertEquals("some notes", ObjectHandles.getModel(id).getNotes());
		py("deleteModel('" + id + "')");
		assertFalse(Models.dbContains(id));
		assertNull(ObjectHandles.getModel(id));
	}

	@Test
	void queryCommands() throws Exception {
		py("loadTree('" + nexus + "', 'T1', 'P1')");
		assertTrue(TestDB.output(() -> py("newQuery('nosuch')")).contains("Invalid tree 'nosuch'"));
		py("q = newQuery('T1')");
		// The Java literal becomes the Python string "it's \\ here", which Python reads with a
		// single backslash; that is the value checked after import.
		py("q.setLeafSelection(1); q.setNumLeaves(2); q.setSeed(3); q.setNotes(\"it's \\\\ here\")");
		String id = eval("q.getID()");

		py("publishQuery('" + id + "')");
		assertTrue(Queries.dbContains(id));
		// Export is given "q" and import reads "q.py", so the export adds the .py extension.
		py("exportQuery('" + id + "', '" + path("q") + "')");
		// Flag 0 drops the query from memory only; the row stays, which is why loadAllQueries
		// finds exactly one query below.
		py("deleteQuery('" + id + "', 0)");
		assertNull(ObjectHandles.getQuery(id));
		py("importQuery('" + path("q.py") + "')");
		assertEquals(1, ObjectHandles.getQuery(id).getLeafSelection());
		assertEquals("it's \\ here", ObjectHandles.getQuery(id).getNotes());
		py("loadAllQueries()");
		assertEquals(1, ObjectHandles.getQueries().size());

		py("runQuery('" + id + "', '" + path("out.nex") + "', 0, 1)");
		// NTAX=2 follows from setNumLeaves(2), and NCHAR=8 from the partition's eight columns.
		assertTrue(TestDB.read(new File(path("out.nex"))).contains("NTAX=2 NCHAR=8"));

		py("deleteQuery('" + id + "', 1)");
		assertFalse(Queries.dbContains(id));
		// Once the query is gone from both memory and the table, publishing it prints an error.
		assertTrue(TestDB.output(() -> py("publishQuery('" + id + "')")).contains("Invalid query"));
	}

	@Test
	void commandsRunWhileTheyFillTheirErrorStream() throws Exception {
		// The script writes 3000 lines to standard error before printing "out", so a command
		// runner that never reads the error stream could block.
		File script = new File(dir, "noisy.sh");
		Files.write(script.toPath(), ("i=0; while [ $i -lt 3000 ]; do echo \"error line $i of a noisy command\" >&2;"
				+ " i=$((i+1)); done; echo out\n").getBytes("UTF-8"));
		String cmd = "sh " + script.getPath();
		// Fails the test if the three calls together take longer than 30 seconds, rather than
		// letting a hang stall the run.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
			assertEquals("out\n", CrimsonMain.getExec(cmd, true).substring(0, 4));
			// exec returns false here and prints the error stream through to its last line.
			assertTrue(TestDB.output(() -> assertFalse(CrimsonMain.exec(cmd))).contains("error line 2999"));
			assertTrue(TestDB.output(() -> assertTrue(CrimsonMain.execFull(cmd, true))).contains("out"));
		});
	}

	@Test
	void helpCommands() {
		assertTrue(TestDB.output(() -> py("help()")).contains("loadTree(file, treeID, partitionID)"));
		assertTrue(TestDB.output(() -> py("about()")).contains("CRIMSON v2.1 beta"));
	}
}
