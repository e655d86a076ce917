package edu.upenn.crimson;

import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.SQL;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The test database (the MariaDB server on localhost that .ci/run prepares) and test files.
 * Settings come from the crimson.test.* system properties.
 */
public class TestDB {

	public static final String USER = System.getProperty("crimson.test.user", "crimson");
	public static final String PASSWD = System.getProperty("crimson.test.passwd", "crimson");
	public static final String SERVER = System.getProperty("crimson.test.server", "127.0.0.1");
	public static final int PORT = Integer.getInteger("crimson.test.port", 3306);
	public static final String DATABASE = System.getProperty("crimson.test.database", "crimson_test");

	/** Four leaves, all at temporal depth 2 and level 2. */
	public static final String NEWICK = "((A:1.0,B:1.0)X:1.0,(C:0.5,D:0.5)Y:1.5)R:0.0";

	/**
	 * Opens the test database over JDBC with every table empty.
	 */
	public static void reset() {
		if (Database.isOpen()) {
			Database.close();
		}
		// emptied first, since opening loads every list
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + SERVER + ":" + PORT + "/" + DATABASE, USER, PASSWD);
			 Statement st = conn.createStatement()) {
			String[] tables = {"TREES", "PARTITIONS", "PART_DATA", "MODELS", "QUERIES"};
			for (int i = 0; i < tables.length; i++) {
				st.executeUpdate("DELETE FROM " + tables[i]);
			}
		} catch (SQLException e) {
			throw new IllegalStateException("test database not reachable", e);
		}
		SQL.setDBType("MySQL");
		Database.open(USER, PASSWD, SERVER, PORT, DATABASE);
		assertTrue(Database.isOpen(), "test database not open");
	}

	/**
	 * A NEXUS file with one DATA block, one CRIMSON block and the tree.
	 */
	public static File nexus(File dir, String name, String newick) throws IOException {
		String text = "#NEXUS\n[a comment]\nBEGIN DATA;\n  DIMENSIONS NTAX=4 NCHAR=8;\n"
				+ "  FORMAT DATATYPE=rna GAP=-;\n  MATRIX\n"
				+ "  A   ACGUACGU\n  B   ACGUACGA\n  C   ACGUACCC\n  D   ACGUAGGG\n;\nEND;\n"
				+ "BEGIN CRIMSON;\n  MATRIX\n"
				+ "  A   ((....))\n  B   ((....))\n  C   ........\n  D   (......)\n;\nEND;\n"
				+ "BEGIN TREES;\n  TREE t = " + newick + ";\nEND;\n";
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Runs the action and returns what it printed to standard output and standard error, where
	 * messages go when no window is shown.
	 */
	public static String output(Runnable action) {
		PrintStream oldOut = System.out;
		PrintStream oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(out, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			action.run();
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
