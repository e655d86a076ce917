/*
 * Runs the Proxy database type against an HTTP relay that the class starts once on a free loopback
 * port and stops after all tests. Each test begins from a reset test database opened through the
 * relay's URL. The first test publishes queries through the relay, loads them back, and checks
 * that a run through the relay writes the same NEXUS text after the query block as a run over a
 * direct MySQL connection. The other tests check that relay errors are printed and that the
 * connection tests print the server's date.
 */
package edu.upenn.crimson.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.TestDB;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import relay.ProxyRelay;

/**
 * The Proxy database type, through the stand-in relay started on a free loopback port.
 */
class ProxyTest {

	/**
	 * Shared by all tests: created in startRelay and stopped in stopRelay.
	 */
	static HttpServer relay;
	static String url;

	@TempDir
	File dir;

	@BeforeAll
	static void startRelay() throws Exception {
		relay = ProxyRelay.start(0);
		// With port 0 the system picks the port, so the URL can only be built from the bound
		// address after start returns.
		url = "http://localhost:" + relay.getAddress().getPort() + "/";
	}

	@AfterAll
	static void stopRelay() {
		relay.stop(0);
	}

	@BeforeEach
	void setUp() {
		TestDB.reset();
		// Any connection left from an earlier test is closed before the type is switched and the
		// relay is opened.
		Database.close();
		SQL.setDBType("Proxy");
		Database.open(TestDB.USER, TestDB.PASSWD, url, 0, TestDB.DATABASE);
		assertTrue(Database.isProxy());
	}

	@Test
	void proxyGivesTheSameResultsAsJdbc() throws Exception {
		assertNotNull(NexusFile.load(TestDB.nexus(dir, "t.nex", TestDB.NEWICK).getPath(), "T1", "P1"));
		Query query = new Query("T1", "Q1");
		query.setLeafSelection(6);
		query.addLeaf("A");
		query.addLeaf("D");
		query.setSequenceSelection(2);
		query.setNumPositions(3);
		query.setSeed(9);
		query.addPosition("5");
		Queries.publish(query);
		Query struct = new Query("T1", "S1");
		struct.setOnlyStruct(true);
		Queries.publish(struct);

		// loaded back from the relay's answer by Query.dbLoadProxy
		ObjectHandles.clearQueryLists();
		Queries.load("");
		// Sets are compared as HashSets, so the order in which the relay returns rows does not
		// matter.
		assertEquals(new HashSet(Arrays.asList("A", "D")), ObjectHandles.getQuery("Q1").getLeaves());
		assertEquals(9, ObjectHandles.getQuery("Q1").getSeed());
		assertEquals(new HashSet(Arrays.asList("5")), ObjectHandles.getQuery("Q1").getPositions());
		assertTrue(ObjectHandles.getQuery("S1").isOnlyStruct());
		Queries.run("Q1", new File(dir, "proxy.nex").getPath(), false, 1);

		// The same database is reopened directly, and Q1 keeps seed 9, so both runs draw the same
		// sample and their outputs can be compared.
		Database.close();
		SQL.setDBType("MySQL");
		Database.open(TestDB.USER, TestDB.PASSWD, TestDB.SERVER, TestDB.PORT, TestDB.DATABASE);
		Queries.run("Q1", new File(dir, "jdbc.nex").getPath(), false, 1);

		String proxy = TestDB.read(new File(dir, "proxy.nex"));
		String jdbc = TestDB.read(new File(dir, "jdbc.nex"));
		// after the query block, which prints an empty set as null or [] depending on the loader
		assertEquals(jdbc.substring(jdbc.indexOf("\n]\n")), proxy.substring(proxy.indexOf("\n]\n")));
		// Leaf A must appear as a matrix row, with its label followed by three spaces.
		assertTrue(proxy.contains("  A   "), proxy);
	}

	@Test
	void relayErrorsArePrinted() {
		// sqlToArray gives null when the relay fails, and the printed text must carry both the
		// status and the name of the bad column.
		String out = TestDB.output(() -> assertNull(Database.sqlToArray("SELECT nope FROM TREES")));
		assertTrue(out.contains("proxy answered 500") && out.contains("nope"), out);
		// ImportQuery also yields null for a statement the relay rejects.
		assertNull(Database.ImportQuery("SELECT nope FROM QUERIES"));
	}

	@Test
	void testProxyAndTestConnectionPrintTheServersDate() {
		String out = TestDB.output(() -> CrimsonMain.testProxy(url, TestDB.DATABASE, TestDB.USER, TestDB.PASSWD, SQL.getDate()));
		// The password is masked in the printout, and the date is in the form yyyy-MM-dd HH:mm:ss,
		// followed by ';'.
		assertTrue(out.contains("passwd=****") && out.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;.*"), out);
		out = TestDB.output(Database::testConnection);
		assertTrue(out.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d;.*"), out);
	}
}
