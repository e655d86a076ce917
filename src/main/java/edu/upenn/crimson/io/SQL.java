package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;

/**
 * The database dialects the program can talk to. Proxy is an HTTP relay that speaks the MySQL
 * dialect, so its server setting is the relay's URL and it has no JDBC URL prefix.
 */
public class SQL {

	private static final String[] DB_TYPES = {"Oracle", "MySQL", "Proxy"};

	/**
	 * Starts from the stored preference. An empty or unknown preference falls back to Oracle, the
	 * type the default port 1521 belongs to.
	 */
	private static String dbType = DB_TYPES[0];

	static {
		setDBType(CrimsonUtils.getDBType());
	}

	/**
	 * Matches a type name in any case and keeps its canonical spelling. An unknown type leaves the
	 * current one unchanged and returns false.
	 */
	public static boolean setDBType(String type) {
		if (type == null) {
			return false;
		}
		for (int i = 0; i < DB_TYPES.length; i++) {
			if (DB_TYPES[i].equalsIgnoreCase(type.trim())) {
				dbType = DB_TYPES[i];
				return true;
			}
		}
		return false;
	}

	public static String getDBType() {
		return dbType;
	}

	public static String[] getDBTypes() {
		return DB_TYPES.clone();
	}

	public static boolean isOracle() {
		return dbType.equals("Oracle");
	}

	public static boolean isProxy() {
		return dbType.equals("Proxy");
	}

	/**
	 * The JDBC URL prefix of the current type, to which the server (and port and database) are
	 * appended.
	 */
	public static String dbURL() {
		if (isOracle()) {
			return "jdbc:oracle:thin:@";
		} else if (isProxy()) {
			return "";
		}
		return "jdbc:mysql://";
	}

	/**
	 * A statement whose single row holds the server's current date.
	 */
	public static String getDate() {
		if (isOracle()) {
			return "SELECT SYSDATE FROM DUAL";
		}
		return "SELECT NOW()";
	}
}
