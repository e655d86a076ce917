package edu.upenn.crimson;

import edu.upenn.crimson.gui.QueryUtils;
import edu.upenn.crimson.io.SQL;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.prefs.Preferences;

import javax.swing.UIManager;

import org.python.core.PyException;
import org.python.util.InteractiveConsole;

/**
 * Entry point. Holds the one shared Python console, the command-line switch flags and the database
 * connection that is closed on exit.
 */
public class CrimsonMain {

    /**
     * One interpreter is shared by the startup scripts, the scripts named on the command line and
     * the interactive prompt, so names set here are visible to all of them.
     */
    final public static InteractiveConsole console = new InteractiveConsole();
    final public static Runtime runtime = Runtime.getRuntime();

    // if WIN OS (for cmd commands)
    public static boolean ISDOS = false;

    // for BATCH PROCESSING
    public static boolean ISBATCH = false;

    public static boolean WALRUS = false; 

	public static boolean NOX = false;

	private static Connection dbConnection = null;
	public static Preferences userDefaults = Preferences.userRoot ().node (".crimson_prefs");


    /**
     * The main entry point for the Crimson application.
     *
     * @param args a <code>String</code> value
     * @exception PyException if an error occurs
     */
    public static void main(String[] args) throws PyException {

		try {
			UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName ());
		} catch (Exception e) {
			CrimsonUtils.printError ("Unable to set LookAndFeel");
			e.printStackTrace (); // Print out the exception object
		}

		// The object pools are exposed to Python under these names before any script runs.
		console.set ("treePool", ObjectHandles.getTreePool ());
		console.set ("partitionPool", ObjectHandles.getPartitionPool ());
		console.set ("modelPool", ObjectHandles.getModelPool ());
		console.set ("queryPool", ObjectHandles.getQueryPool ());
		console.push ("print 'CRIMSON v2.1 beta'");
		console.push ("print 'By Alex Sample, Jordan Doe, and Casey Roe.'");
		console.push ("print 'Copyright 2006, Example Institute.  All rights reserved.'");
		console.push ("print '" + console.getDefaultBanner ().replace ("\n", "\\n") + "'");		
		console.push("print ");
		
		// Add a 'shutdown hook' to shut down the database connection when Crimson is exited, also by
		// a startup or command-line script
		runtime.addShutdownHook (new Thread () {
			@Override
			public void run () {
				// close database connection
				if (dbConnection != null) {
					System.err.println ("Closing database connection.");

					try {
						dbConnection.close ();
					} catch (SQLException e) {
						System.err.println (e);

					}
				}

			} // run

		} // Thread

		); // hook

		int i = 0;
		try {
			// look for switches: -dos: for dos OS (eg Win)
			for (i = 0; i < args.length; i++) {
				// Switches match in any case and are all read before the startup import, so
				// startup scripts can already see ISDOS, NOX and WALRUS as "1" in the console.
				if (args[i].compareToIgnoreCase ("-DOS") == 0) {
					ISDOS = true;
					console.set ("ISDOS", "1");
				} else if (args[i].compareToIgnoreCase ("-BATCH") == 0) {
					ISBATCH = true;
				} else if (args[i].compareToIgnoreCase ("-nox") == 0) {
					NOX = true;
					console.set ("NOX", "1");
				} else if (args[i].compareToIgnoreCase ("-walrus") == 0) {
					WALRUS = true;
					console.set ("WALRUS", "1");
				}
			}
			console.push ("print 'Loading startup scripts...'");
			// A failure here skips every command-line script and goes to the handler below.
			console.exec ("from startup import *");

			for (i = 0; i < args.length; i++) {
				// Any argument that is not a switch is run as a script through loadPython, in
				// command-line order, after the startup scripts.
				if ( (args[i].
					  compareToIgnoreCase (
						  "-DOS")) != 0 && (args[i].compareToIgnoreCase (
							  "-BATCH")) != 0 && (args[i].
					   compareToIgnoreCase ("-WALRUS")) != 0 && (args[i].
					   compareToIgnoreCase ("-NOX")) != 0) {
					CrimsonUtils.printMsg ("Running command line arg: " + args[i]);
					console.push ("loadPython(\"" + QueryUtils.pyString (args[i]) + "\")");
				}
			}
		} catch (Exception e) {
			System.err.println (" ** ERROR: Error loading startup script.");
			System.err.println (" ** ERROR: Startup script not loaded.");

			System.err.println (e);
			// In batch mode a startup failure is only reported; otherwise the user gets the one
			// prompt at once.
			if (!ISBATCH) {
				console.interact ("", null);
				return;
			}
		}
		
		// Batch mode returns from main without a prompt.
		if (!ISBATCH) {
			console.interact ("", null);
		}
	} // main

	/*
	 * Registers the connection to be closed by the shutdown hook on exit
	 */
	public static void setConnection (Connection conn) {
		// Only one connection is held. A later call replaces the earlier one, and the hook will
		// then not close the earlier one.
		dbConnection = conn;
	}

	/**
	 * Runtime.exit runs the shutdown hooks, so the database connection is closed.
	 */
	public static void exit (int code) {
		runtime.exit (code);
	}

	/* Test http post wrapper */
	public static void testProxy (String server, String database, String user,
								  String passwd, String sql) {
		// Posts sid, user, passwd and sql as form fields to the server URL and prints each
		// response line. Errors are printed, not thrown.
		try {
			// Construct data
			String data = URLEncoder.encode ("sid", "UTF-8") + "=" +
						  URLEncoder.encode (database, "UTF-8");
			data += "&" + URLEncoder.encode ("user", "UTF-8") + "=" +
					URLEncoder.encode (user, "UTF-8");
			data += "&" + URLEncoder.encode ("passwd", "UTF-8") + "=" +
					URLEncoder.encode (passwd, "UTF-8");
			data += "&" + URLEncoder.encode ("sql", "UTF-8") + "=" +
					URLEncoder.encode (sql, "UTF-8");

			// print the request with the password masked
			System.out.println (data.replace ("passwd=" + URLEncoder.encode (passwd, "UTF-8"),
											  "passwd=****"));

			// Send data
			URL url = new URL (server);
			URLConnection conn = url.openConnection ();
			conn.setDoOutput (true);
			OutputStreamWriter wr = new OutputStreamWriter (conn.
					getOutputStream ());
			wr.write (data);
			wr.flush ();

			// Get the response
			BufferedReader rd = new BufferedReader (new InputStreamReader (conn.
					getInputStream ()));
			String line;
			while ( (line = rd.readLine ()) != null) {
				CrimsonUtils.printMsg (line);
			}
			wr.close ();
			rd.close ();
		} catch (Exception e) {
			CrimsonUtils.printError (e.getMessage ());

		}
	}

	/* Test JDBC connection */
	public static void testConn (String dbType, String server, String port,
								 String database, String user, String passwd) {
		// The type must be accepted by SQL before its URL prefix can be used.
		if (!SQL.setDBType (dbType)) {
			CrimsonUtils.printError ("Unable to set database type to: " +
									 dbType);
			return;
		}

		try {
			//Get a Connection to the database
			String url = SQL.dbURL () + server;
			// For Oracle and MySQL the URL is prefix + server[:port][/database]. Example: server
			// "db1", port "1521", database "orcl" gives prefix + "db1:1521/orcl".
			if (!dbType.equalsIgnoreCase ("oracle") && !dbType.equalsIgnoreCase ("mysql")) {
				CrimsonUtils.printError ("Unknown database type (use Oracle or MySql): " +
										 dbType);
				return;
			}
			if (!CrimsonUtils.isEmpty (port)) {
				url += ":" + port;
			}
			if (!CrimsonUtils.isEmpty (database)) {
				url += "/" + database;
			}

			Connection conn = DriverManager.getConnection (url, user, passwd);

			//Execute a query
			Statement stmt = conn.createStatement ();
			// Prints the first column of each row.
			ResultSet rset = stmt.executeQuery (SQL.getDate ());

			//Iterate through the result and print it to the screen
			while (rset.next ()) {
				System.out.println (rset.getString (1));
			}

			conn.close ();

		} catch (Exception e) {
			e.printStackTrace ();
		}

	} // testConn

	/**
	 * Runs a command without printing its output.
	 *
	 * @param cmd the command to run
	 */
	public static boolean exec (String cmd) {
		// Output is read and discarded, and errors are still printed.
		return CrimsonMain.exec (cmd, false);
	}

	/**
	 * Returns true only when the command writes nothing to its error stream. The exit value is not
	 * checked. Standard output is drained fully, with the error stream read alongside, before the
	 * error lines are looked at.
	 */
	public static boolean exec (String cmd, boolean printOutput) {

		try {
			// run commands (if DOS, use cmd wrapper)
			Process p;
			// On DOS the command goes through "cmd /c" so shell built-ins and redirection work.
			// Elsewhere Runtime.exec splits the string on whitespace and uses no shell.
			if (ISDOS) {
				String[] command = { "cmd", "/c", cmd };
				p = runtime.exec (command);
			} else {
				p = runtime.exec (cmd);
			}

			// The error stream is read alongside, so a command never blocks on a full error pipe
			ByteArrayOutputStream errBytes = new ByteArrayOutputStream ();
			Thread errReader = drain (p.getErrorStream (), errBytes);
			// the command gets no input, and every pipe is closed once read
			p.getOutputStream ().close ();

			// read msg stream
			BufferedReader in = new BufferedReader (new InputStreamReader (p.
					getInputStream ()));
			String msg = null;
			while ( (msg = in.readLine ()) != null) {
				if (printOutput) {
					CrimsonUtils.printMsg (msg);
				}
			}

			in.close ();
			errReader.join ();

			// read any error msgs....
			BufferedReader err = new BufferedReader (new InputStreamReader (
					new ByteArrayInputStream (errBytes.toByteArray ())));
			// The first error line alone decides the result. The rest are only printed.
			msg = err.readLine ();
			if (msg == null) {
				return true;
			}
			CrimsonUtils.printError (msg);
			while ( (msg = err.readLine ()) != null) {
				CrimsonUtils.printError (msg);
			}
			return false;

		} catch (Exception e) {
			CrimsonUtils.printError (e.toString ());
		}
		return false;
	} // exec

	// returns null if the command writes to the error stream, unless incError is set
	public static String getExec (String cmd) {
		return getExec(cmd, false);
	}
	/**
	 * Returns standard output with each line ended by "\n", or "" for no output. When incError is
	 * set, error lines are appended after it. Returns null on an exception.
	 */
	public static String getExec (String cmd, boolean incError) {
		String out = "";
		try {
			// run commands (if DOS, use cmd wrapper)
			Process p;
			if (ISDOS) {
				String[] command = { "cmd", "/c", cmd };
				p = runtime.exec (command);
			} else {
				p = runtime.exec (cmd);
			}

			// The error stream is read alongside, so a command never blocks on a full error pipe
			ByteArrayOutputStream errBytes = new ByteArrayOutputStream ();
			Thread errReader = drain (p.getErrorStream (), errBytes);
			// the command gets no input, and every pipe is closed once read
			p.getOutputStream ().close ();

			// read msg stream
			BufferedReader in = new BufferedReader (new InputStreamReader (p.
					getInputStream ()));
			String msg = null;
			while ( (msg = in.readLine ()) != null) {
				out += msg +"\n";
			}

			in.close ();
			errReader.join ();

			// read any error msgs....
			BufferedReader err = new BufferedReader (new InputStreamReader (
					new ByteArrayInputStream (errBytes.toByteArray ())));
			msg = err.readLine ();
			if (msg == null) {
				return out;
			}
			if (incError) {
				out += msg+"\n";
			} else {
				CrimsonUtils.printError (msg);
			}
			while ( (msg = err.readLine ()) != null) {
				if (incError) {
					out += msg+"\n";
				} else {
					CrimsonUtils.printError (msg);
				}
			}

			if (incError) {
				return out;
			}

			return null;

		} catch (Exception e) {
			CrimsonUtils.printError (e.toString ());
		}
		return null;
	} // getExec

	/**
	 * Runs a command, printing its output and, on a non-zero exit value, its errors.
	 *
	 * @param cmd the command to run
	 * @param wait whether to wait for the process to finish
	 */
	public static boolean execFull (String cmd, boolean wait) {

		try {
			// run command (if DOS, use cmd wrapper)
			Process p;

			String[] command = { "cmd", "/c", cmd };

			if (ISDOS) {
				p = runtime.exec (command);
			} else {
				p = runtime.exec (cmd);
			}

			ByteArrayOutputStream errBytes = new ByteArrayOutputStream ();
			Thread errReader = drain (p.getErrorStream (), errBytes);
			// the command gets no input, and every pipe is closed once read
			p.getOutputStream ().close ();

			// read msg stream
			Reader in = new InputStreamReader (p.getInputStream ());
			// Reads standard output one char at a time until end of stream and prints it as one
			// message.
			int c = in.read ();
			StringBuffer str = new StringBuffer ();
			while (c != -1) {
				str.append ( (char) c);
				c = in.read ();
			}
			in.close ();
			CrimsonUtils.printMsg (str.toString ());

			// When wait is false and the process is still running, exitValue throws. The handler
			// then prints the exception and returns false.
			if(wait){
				p.waitFor();
			}
			// read any error msgs....
			if(p.exitValue () == 0){
				return true;
			} else {
				errReader.join ();
				in = new InputStreamReader (new ByteArrayInputStream (errBytes.toByteArray ()));
				c = in.read ();
				str = new StringBuffer ();
				while (c != -1) {
					str.append ( (char) c);
					c = in.read ();
				}
				CrimsonUtils.printError (str.toString ());
			}
			return false;

		} catch (Exception e) {
			CrimsonUtils.printError (e.toString ());
		}
		return false;
	}

	/**
	 * Copies a process stream into the buffer on a daemon thread, to the stream's end, and closes
	 * it. Join the thread before reading the buffer.
	 */
	private static Thread drain (final InputStream stream, final ByteArrayOutputStream buffer) {
		Thread reader = new Thread () {
			@Override
			public void run () {
				try {
					for (int c = stream.read (); c != -1; c = stream.read ()) {
						buffer.write (c);
					}
					stream.close ();
				} catch (IOException e) {
					CrimsonUtils.printError (e.toString ());
				}
			}
		};
		reader.setDaemon (true);
		reader.start ();
		return reader;
	}

	/* Get environment variable from system */
	public static String getSystemProperty (String property) {
		return System.getProperty (property);
	}

	/* Set environment variable */
	public static void setSystemProperty (String property, String value) {
		// System.setProperty throws on an empty or null name, so those are ignored. A null value
		// still throws.
		if (property == null || property.length () == 0) {
			return;
		}
		System.setProperty (property, value);
	}

	/* Methods for checking object size */
	public static void sizeOf () {
		// Estimates bytes per Species. One warm-up object is created at i = -1 and discarded
		// before the baseline. The 10000 kept objects stay reachable through the array until the
		// second snapshot.
		runGC ();
		usedMemory ();
		long heap1 = 0;

		final int count = 10000;
		Object[] objects = new Object[count];
		for (int i = -1; i < count; i++) {
			Object object = new edu.upenn.crimson.Species("", null);
			if (i >= 0) {
				objects[i] = object;
			} else {
				object = null; // Discard the warm up object

				runGC ();
				heap1 = usedMemory (); // Take a before heap snapshot

			}
		}
		runGC ();
		long heap2 = usedMemory (); // Take an after heap snapshot:
		// Example: a heap delta of 480000 bytes over 10000 objects gives 48 bytes.
		final int size = Math.round ( (heap2 - heap1) / (float) count);
		System.out.println ("'before' heap: " + heap1 + ", 'after' heap: " +
							heap2);
		System.out.println ("heap delta: " + (heap2 - heap1) + ", {" +
							objects[0].getClass () + "} size = " + size +
							" bytes");
	} // sizeOf

	/**
	 * Chars are the code points 0 to length-1, cast to char, so values wrap past 65535. A negative
	 * length throws.
	 */
	public static String createString (final int length) {
		final char[] result = new char[length];
		for (int i = 0; i < length; i++) {
			result[i] = (char) i;
		}
		return new String (result);
	} // createString

	public static void runGC () {
		try {
			// Several full rounds give finalizers and collection more chances to free memory
			// before a snapshot.
			for (int r = 0; r < 4; r++) {
				_runGC ();
			}
		} catch (Exception e) {
			CrimsonUtils.printError (e.getMessage ());
		}
	}

	public static void _runGC () {
		long usedMem1 = usedMemory (), usedMem2 = Long.MAX_VALUE;
		try {
			// Repeats while used memory keeps falling, at most 1000 times. usedMem2 starts at
			// Long.MAX_VALUE so the first pass always runs.
			for (int i = 0; (usedMem1 < usedMem2) && (i < 1000); ++i) {
				runtime.runFinalization ();
				runtime.gc ();
				Thread.yield ();
				usedMem2 = usedMem1;
				usedMem1 = usedMemory ();
			}
		} catch (Exception e) {
			CrimsonUtils.printError (e.getMessage ());
		}
	}

	public static long usedMemory () {
		// Counts only heap already allocated to the JVM, not its maximum.
		return runtime.totalMemory () - runtime.freeMemory ();
	}

} // CrimsonMain
