/*
 * Checks the SQL and Database helpers directly against the test database, with no console
 * involved. Each test starts from emptied tables opened as MySQL. The tests cover type selection,
 * the shapes sqlToArray returns, round trips of clob text and sets, and delete reporting. They
 * also check that failures print a message and return null or false instead of throwing.
 */
package edu.upenn.crimson.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.TestDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DatabaseTest {

	@BeforeEach
	void setUp() {
		// The first test changes the static database type; reset sets MySQL again before each
		// test.
		TestDB.reset();
	}

	@Test
	void sqlTypesMatchInAnyCase() {
		assertTrue(SQL.setDBType("oRaClE"));
		assertEquals("Oracle", SQL.getDBType());
		assertEquals("jdbc:oracle:thin:@", SQL.dbURL());
		assertEquals("SELECT SYSDATE FROM DUAL", SQL.getDate());
		// An unknown type returns false and leaves Oracle in place.
		assertFalse(SQL.setDBType("postgres"));
		assertEquals("Oracle", SQL.getDBType());
		assertTrue(SQL.setDBType("proxy"));
		// Proxy has an empty prefix, since its server setting is the relay's URL.
		assertEquals("", SQL.dbURL());
		assertTrue(SQL.setDBType("MYSQL"));
		assertEquals("jdbc:mysql://", SQL.dbURL());
	}

	@Test
	void sqlToArrayGivesRowsOrAFlatListForOneColumn() {
		assertTrue(Database.execUpdate("INSERT INTO MODELS (id, notes) VALUES (?, ?)", "M1", "one"));
		// Bind values follow the SQL text, and a null value is stored as NULL.
		assertTrue(Database.execUpdate("INSERT INTO MODELS (id, notes) VALUES (?, ?)", "M2", null));

		ArrayList rows = Database.sqlToArray("SELECT id, notes FROM MODELS ORDER BY id");
		// Two columns give one list per row, with NULL kept as null; one column gives a flat list;
		// no match gives an empty list, not null.
		assertEquals(Arrays.asList(Arrays.asList("M1", "one"), Arrays.asList("M2", null)), rows);
		assertEquals(Arrays.asList("M1", "M2"), Database.sqlToArray("SELECT id FROM MODELS ORDER BY id"));
		assertEquals(new ArrayList(), Database.sqlToArray("SELECT id FROM MODELS WHERE id = ?", "M3"));
	}

	@Test
	void clobSetsAndTextRoundTrip() throws Exception {
		Database.execUpdate("INSERT INTO QUERIES (id, tree_id) VALUES ('Q1', 'T1')");
		HashSet set = new HashSet(Arrays.asList("A", "B_2", "1-5"));
		// The row was inserted as 'Q1', yet 'q1' still reaches it.
		assertTrue(Database.writeClobSet("QUERIES", "q1", "leaves", set));
		assertTrue(Database.writeClobSet("QUERIES", "q1", "positions", new HashSet()));
		assertTrue(Database.writeClob("QUERIES", "q1", "notes", "it's noted"));

		ArrayList row = (ArrayList)Database.sqlToArray("SELECT leaves, positions, partitions, notes FROM QUERIES").get(0);
		assertEquals(set, Database.readClobSet(row.get(0)));
		// An empty set reads back as an empty set, and a column never written reads back as "".
		assertEquals(new HashSet(), Database.readClobSet(row.get(1)));
		assertEquals("", Database.readClob(row.get(2)));
		assertEquals("it's noted", Database.readClob(row.get(3)));
	}

	@Test
	void deleteReportsAMissingRow() {
		Database.execUpdate("INSERT INTO MODELS (id) VALUES ('M1')");
		assertTrue(Database.delete("MODELS", "m1"));
		// The message repeats the ID as it was passed, "m1".
		String err = TestDB.output(() -> assertFalse(Database.delete("MODELS", "m1")));
		assertTrue(err.contains("m1 not found in MODELS"), err);
	}

	@Test
	void errorsArePrintedNotThrown() {
		String err = TestDB.output(() -> assertNull(Database.sqlToArray("SELECT nope FROM MODELS")));
		assertTrue(err.contains("ERROR"), err);

		Database.close();
		assertFalse(Database.isOpen());
		// With the database closed, both calls fail by returning null or false.
		assertNull(Database.sqlToArray("SELECT id FROM MODELS"));
		assertFalse(Database.execUpdate("DELETE FROM MODELS"));

		// A wrong password prints a message and leaves the database closed.
		err = TestDB.output(() -> Database.open(TestDB.USER, "wrong", TestDB.SERVER, TestDB.PORT, TestDB.DATABASE));
		assertFalse(Database.isOpen());
		assertTrue(err.contains("Unable to open database"), err);
	}
}
