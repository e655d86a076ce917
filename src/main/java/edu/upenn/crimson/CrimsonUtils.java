/*
 * Holds the program's shared settings and message output. The settings are cached in static
 * fields, read from CrimsonMain.userDefaults when the class loads. Each setter for a stored
 * setting writes both the field and the preference, so the getters never read the preference
 * store. Every print helper funnels into one printMsg, which filters by verbosity and writes
 * either to guiMessages or to standard error. The temporary-file helpers resolve names against the
 * cached TMP_DIR.
 */
package edu.upenn.crimson;

import edu.upenn.crimson.gui.Root;

import java.awt.Toolkit;
import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import javax.swing.JTextArea;

public class CrimsonUtils {

	public static final int WARNING = 1;
	public static final int ERROR = 2;
	public static final int FEEDBACK = 3;

	// these vars are stored in the user preferences
	private static int VERBOSE = CrimsonMain.userDefaults.getInt("VERBOSE", ERROR);
	private static String TMP_DIR = CrimsonMain.userDefaults.get("TMP_DIR", "");
	private static String USERNAME = CrimsonMain.userDefaults.get("USERNAME", "");
	private static String SERVER = CrimsonMain.userDefaults.get("SERVER", "");
	private static int PORT = CrimsonMain.userDefaults.getInt("PORT", 1521);
	private static String DB_TYPE = CrimsonMain.userDefaults.get("DB_TYPE", "");
	private static String DATABASE = CrimsonMain.userDefaults.get("DATABASE", "");

    /**
     * Seeded from the clock, so runs differ unless setRandomSeed is called.
     */
    public static Random random = new Random(System.currentTimeMillis());

	/**
	 * While null, all output goes to standard error.
	 */
	public static JTextArea guiMessages = null;

	/**
	 * Set the verbosity level for messaging
	 */
	public static void setVerbose (int verbose) {
		VERBOSE = verbose;
		CrimsonMain.userDefaults.putInt("VERBOSE", verbose);
	}

	/**
	 * Return the verbosity level for messaging
	 */
	public static int getVerbose () {
		return VERBOSE;
	}

	public static void setTmpDir (String tmpDir) {
		// Only an existing non-directory is rejected, so a path that does not exist yet, including
		// the empty string, is accepted.
		File d = new File(tmpDir);
		if (d.exists() && !d.isDirectory()) {
			CrimsonUtils.printError("TMP_DIR must be set to a directory: " + tmpDir);
		} else {
			// The field holds the trimmed path, while the preference keeps the string as passed.
			TMP_DIR = tmpDir.trim ();
			CrimsonMain.userDefaults.put("TMP_DIR", tmpDir);
		}
	}
	public static String getTmpDir () {
		return TMP_DIR;
	}

	public static void setUsername (String username) {
		USERNAME = username.trim ();
		CrimsonMain.userDefaults.put("USERNAME", username);
	}
	public static String getUsername () {
		return USERNAME;
	}

	public static void setServer (String server) {
		SERVER = server.trim ();
		CrimsonMain.userDefaults.put("SERVER", server);
	}
	public static String getServer () {
		return SERVER;
	}

	public static void setPort (int port) {
		PORT = port;
		CrimsonMain.userDefaults.putInt("PORT", port);
	}
	public static int getPort () {
		return PORT;
	}

	public static void setDBType (String dbType) {
		DB_TYPE = dbType.trim ();
		CrimsonMain.userDefaults.put("DB_TYPE", dbType);
	}
	public static String getDBType () {
		return DB_TYPE;
	}

	public static void setDatabase (String database) {
		DATABASE = database.trim ();
		CrimsonMain.userDefaults.put("DATABASE", database);
	}
	public static String getDatabase () {
		return DATABASE;
	}

	public static void setRandomSeed(long seed) {
        random.setSeed(seed);
    }

	public static boolean isEmpty (String str) {
		// A string of only whitespace also counts as empty.
		if (str == null || str.trim ().length () == 0) {
			return true;
		}
		return false;
	}

	public static boolean isEmpty (Collection c) {
		if (c == null || c.size () == 0) {
			return true;
		}
		return false;
	}

	public static void resetCrimsonDefaults () {
		// ERROR is verbosity 2, the default when none was stored.
		setVerbose (ERROR);

		setTmpDir ("");
		setUsername ("");
		setServer ("");
		setPort (1521);
		setDBType ("");
		setDatabase ("");
	} // resetCrimsonDefaults

	public static boolean createTmpDir () {
		File d = new File(TMP_DIR);
		// Returns true for any existing path, and mkdirs also creates missing parent directories.
		if (d.exists()) {
			return true;
		}
		if (d.mkdirs()) {
			return true;
		}
		else {
			printWarning("Unable to create temporary directory: " + TMP_DIR);
		}
		return false;
	}

	public static boolean deleteTmpFile (String filename) {
		File f = new File(TMP_DIR, filename);
		// A file that is already absent counts as a successful delete.
		if (!f.exists()) {
			return true;
		}

		if (f.delete()) {
			CrimsonUtils.printMsg("Deleted temporary file: " + f.getName());
			return true;
		}
		CrimsonUtils.printWarning("Unable to delete temporary file: " + TMP_DIR + "\\" + filename);
		return false;
	}

	public static String setToList (HashSet set) {
		StringBuffer buffer = new StringBuffer ("");
		// Joins the elements with ":" in the set's iteration order. For example, {a, b} gives
		// "a:b" or "b:a", and a null or empty set gives "".
		if (set != null && set.size () > 0) {
			Iterator i = set.iterator ();
			buffer.append (i.next () );
			while (i.hasNext () ) {
				buffer.append (":" + i.next () );
			}
		}
		return buffer.toString ();
	}

    public static String getClassName(Object o) {
        String classString = o.getClass().getName();
        // When the name has no dot, lastIndexOf gives -1, so the whole name is returned. For a
        // nested class, "Outer$Inner" is kept.
        int dotIndex = classString.lastIndexOf(".");
        return classString.substring(dotIndex+1);
    }

	public static void printWarning (String msg) {
		printMsg (msg, WARNING, true);
	}

	public static void printError (String msg) {
		printMsg (msg, ERROR, true);
	}

	public static void printMsg (String msg) {
		printMsg (msg, 0, true);
	}

	public static void printMsg (String msg, int type) {
		printMsg (msg, type, true);
	}

	public static void printMsg (String msg, boolean newline) {
		printMsg (msg, 0, newline);
	}

	public static void printMsg (String msg, int type, boolean newline) {
		// Verbosity 0 silences all output. Verbosity 1 passes errors and plain (type 0) messages
		// but drops warnings and feedback. Verbosity 2 or more passes everything.
		if (VERBOSE == 0) {
			return;
		}
		switch (type) {
			case WARNING:
				if (VERBOSE < ERROR) {
					return;
				}
				msg = " * WARNING: " + msg;
				break;
			case ERROR:
				if (VERBOSE < WARNING) {
					return;
				}
				msg = " ** ERROR: " + msg;
				Toolkit.getDefaultToolkit().beep();
				break;
			case FEEDBACK:
				if (VERBOSE < ERROR) {
					return;
				}
				break;
		}
		if (newline) {
			msg += "\n";
		}
		if (guiMessages == null) {
			System.err.print (msg);
		} else {
			guiMessages.append (msg);
			// Text sent to the GUI area is also echoed to standard error whenever Root.isVisible()
			// returns false.
			if(!Root.isVisible()){
				System.err.print(msg);
			}
		}

	} // printMsg
} // CrimsonUtils
