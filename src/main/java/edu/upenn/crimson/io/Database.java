package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The one open database. Statements go over JDBC, or, for the Proxy type, are posted to an HTTP
 * relay that answers each result row as one line with every field followed by ';'. Errors are
 * printed, not thrown.
 */
public class Database {

	private static Connection conn = null;
	private static boolean open = false;

	// settings of the open database
	private static String type = "";
	private static String user = "";
	private static String passwd = "";
	private static String server = "";
	private static int port = 0;
	private static String database = "";

	/**
	 * Connects with the URL of the current SQL type (prefix + server:port/database; for Proxy the
	 * server is the relay's URL), then loads every list from the database. An open database is
	 * closed first.
	 */
	public static void open(String user, String passwd, String server, int port, String database) {
		if (open) {
			close();
		}
		Database.type = SQL.getDBType();
		Database.user = user;
		Database.passwd = passwd;
		Database.server = server;
		Database.port = port;
		Database.database = database;

		try {
			if (SQL.isProxy()) {
				// the relay has no session, so one statement proves the settings
				post(SQL.getDate(), new Object[0]);
			} else {
				String url = SQL.dbURL() + server + ":" + port + "/" + database;
				conn = DriverManager.getConnection(url, user, passwd);
				CrimsonMain.setConnection(conn);
			}
		} catch (Exception e) {
			CrimsonUtils.printError("Unable to open database " + database + " on " + server + ": " + e.getMessage());
			conn = null;
			return;
		}
		open = true;

		CrimsonUtils.setUsername(user);
		CrimsonUtils.setServer(server);
		CrimsonUtils.setPort(port);
		CrimsonUtils.setDatabase(database);
		CrimsonUtils.printMsg("Opened " + type + " database: " + database);

		ObjectHandles.buildLists();
	}

	/**
	 * Closes the connection and empties every list, since they describe the closed database.
	 */
	public static void close() {
		if (!open) {
			CrimsonUtils.printWarning("No open database to close.");
			return;
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				CrimsonUtils.printError(e.getMessage());
			}
			conn = null;
			CrimsonMain.setConnection(null);
		}
		open = false;
		ObjectHandles.clearLists();
		CrimsonUtils.printMsg("Closed database: " + database);
	}

	public static boolean isOpen() {
		return open;
	}

	public static boolean isProxy() {
		return open && type.equals("Proxy");
	}

	public static void commit() {
		try {
			if (conn != null && !conn.getAutoCommit()) {
				conn.commit();
			}
		} catch (SQLException e) {
			CrimsonUtils.printError("Commit failed: " + e.getMessage());
		}
	}

	/**
	 * Asks the open database for its date with its own settings and prints the answer.
	 */
	public static void testConnection() {
		if (!open) {
			CrimsonUtils.printError("No open database to test.");
		} else if (isProxy()) {
			CrimsonMain.testProxy(server, database, user, passwd, SQL.getDate());
		} else {
			CrimsonMain.testConn(type, server, String.valueOf(port), database, user, passwd);
		}
	}

	/**
	 * Runs a statement with the given parameter values and reports success.
	 */
	public static boolean execUpdate(String sql, Object... params) {
		return update(sql, params) >= 0;
	}

	/**
	 * Returns the rows of a query, each an ArrayList of its column values; when every row has one
	 * column the list holds the values themselves. CLOB values are read into Strings. Returns null
	 * on error.
	 */
	public static ArrayList sqlToArray(String sql, Object... params) {
		if (!open) {
			CrimsonUtils.printError("No open database.");
			return null;
		}
		try {
			ArrayList rows = new ArrayList();
			boolean oneColumn = true;
			if (isProxy()) {
				String[] lines = post(sql, params).split("\r?\n");
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0) {
						continue;
					}
					// every field is followed by ';', so the last piece is not a field
					String[] fields = lines[i].split(";", -1);
					ArrayList row = new ArrayList();
					for (int j = 0; j < fields.length - 1; j++) {
						row.add(fields[j].equals("null") ? null : fields[j]);
					}
					oneColumn &= row.size() == 1;
					rows.add(row);
				}
			} else {
				PreparedStatement ps = prepare(sql, params);
				ResultSet rs = ps.executeQuery();
				int columns = rs.getMetaData().getColumnCount();
				oneColumn = columns == 1;
				while (rs.next()) {
					ArrayList row = new ArrayList();
					for (int j = 1; j <= columns; j++) {
						Object value = rs.getObject(j);
						row.add(value instanceof Clob ? readClob(value) : value);
					}
					rows.add(row);
				}
				rs.close();
				ps.close();
			}
			if (oneColumn) {
				for (int i = 0; i < rows.size(); i++) {
					rows.set(i, ((ArrayList)rows.get(i)).get(0));
				}
			}
			return rows;
		} catch (Exception e) {
			CrimsonUtils.printError("Error running SQL: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Posts a query to the relay and returns its answer unparsed, for Query.dbLoadProxy.
	 */
	public static StringBuilder ImportQuery(String sql) {
		try {
			return new StringBuilder(post(sql, new Object[0]));
		} catch (Exception e) {
			CrimsonUtils.printError("Error running SQL: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The text of a CLOB or LONGTEXT value as sqlToArray returned it, "" for null.
	 */
	public static String readClob(Object value) throws SQLException {
		if (value == null) {
			return "";
		}
		if (value instanceof Clob) {
			Clob clob = (Clob)value;
			return clob.getSubString(1, (int)clob.length());
		}
		return String.valueOf(value);
	}

	public static boolean writeClob(String table, String id, String column, String text) {
		return execUpdate("UPDATE " + table + " SET " + column + " = ? WHERE id = ?",
						  text, id.toUpperCase());
	}

	public static boolean writeDataClob(String partitionID, String speciesID, String column, String text) {
		return execUpdate("UPDATE PART_DATA SET " + column + " = ? WHERE partition_id = ? AND species_id = ?",
						  text, partitionID.toUpperCase(), speciesID.toUpperCase());
	}

	/**
	 * Stores a set as its items separated by ','.
	 */
	public static boolean writeClobSet(String table, String id, String column, HashSet set) {
		StringBuffer text = new StringBuffer();
		if (set != null) {
			for (Iterator i = set.iterator(); i.hasNext(); ) {
				text.append(text.length() > 0 ? "," : "").append(i.next());
			}
		}
		return writeClob(table, id, column, text.toString());
	}

	public static HashSet readClobSet(Object value) throws SQLException {
		HashSet set = new HashSet();
		String[] items = readClob(value).split(",");
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() > 0) {
				set.add(items[i]);
			}
		}
		return set;
	}

	/**
	 * Deletes the row with the given ID. A missing row is reported and gives false.
	 */
	public static boolean delete(String table, String id) {
		if (!open) {
			CrimsonUtils.printError("Can not delete " + id + ", no open database.");
			return false;
		}
		int count = update("DELETE FROM " + table + " WHERE id = ?", id.toUpperCase());
		if (count == 0) {
			CrimsonUtils.printError(id + " not found in " + table + ".");
		}
		return count > 0;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// private
	// ///////////////////////////////////////////////////////////////////////////////

	/**
	 * Returns the number of rows changed, or -1 after printing the error.
	 */
	private static int update(String sql, Object... params) {
		if (!open) {
			CrimsonUtils.printError("No open database.");
			return -1;
		}
		try {
			if (isProxy()) {
				return Integer.parseInt(post(sql, params).trim());
			}
			PreparedStatement ps = prepare(sql, params);
			int count = ps.executeUpdate();
			ps.close();
			return count;
		} catch (Exception e) {
			CrimsonUtils.printError("Error running SQL: " + e.getMessage());
			return -1;
		}
	}

	private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		return ps;
	}

	/**
	 * Posts a statement to the relay as the form CrimsonMain.testProxy sends, with the parameter
	 * values as p1, p2, ... An answer other than 200 is thrown with the relay's message.
	 */
	private static String post(String sql, Object[] params) throws IOException {
		StringBuffer data = new StringBuffer();
		data.append("sid=").append(URLEncoder.encode(database, "UTF-8"));
		data.append("&user=").append(URLEncoder.encode(user, "UTF-8"));
		data.append("&passwd=").append(URLEncoder.encode(passwd, "UTF-8"));
		data.append("&sql=").append(URLEncoder.encode(sql, "UTF-8"));
		for (int i = 0; i < params.length; i++) {
			data.append("&p" + (i + 1) + "=").append(URLEncoder.encode(String.valueOf(params[i]), "UTF-8"));
		}

		HttpURLConnection http = (HttpURLConnection)new URL(server).openConnection();
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = http.getOutputStream();
		out.write(data.toString().getBytes("UTF-8"));
		out.close();

		int status = http.getResponseCode();
		InputStream in = (status == HttpURLConnection.HTTP_OK) ? http.getInputStream() : http.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		String answer = body.toString("UTF-8");
		if (status != HttpURLConnection.HTTP_OK) {
			throw new IOException("proxy answered " + status + ": " + answer.trim());
		}
		return answer;
	}
}
