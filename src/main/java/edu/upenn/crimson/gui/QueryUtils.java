package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.Queries;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

/**
 * Builds Python command strings and hands them to Root.runCommand. Query ids go through pyString
 * before they are placed inside double quotes.
 */
public class QueryUtils {
	/**
	 * Present the user with a dialog to select any query in the ObjectHandles
	 * memory.
	 * @return The query id selected, or an empty string.
	 */
	public static String querySelector() {
		// The dialog fills out with the chosen object and leaves it empty when nothing is chosen.
		// In that case "" is returned, never null, so callers test the result with
		// CrimsonUtils.isEmpty. The cast below requires the chosen object to be a String.
		ArrayList<Object> out = new ArrayList<Object>();
		Object[] objects = ObjectHandles.getQueries().toArray();
		new ObjectSelectorDialog("Query Selector", objects, out);
		if (out.size() > 0) {
			return (String)out.get(0);
		}
		return "";
	}
	
	/**
	 * Present the user with a dialog to select any query in the database.
	 * @return The query id selected, or an empty string.
	 */
	public static String querySelectorDB() {
		ArrayList<Object> out = new ArrayList<Object>();
		// Lists queries stored in the database, not the ones held in memory.
		Object[] objects = Queries.dbList().toArray();
		new ObjectSelectorDialog("Query Selector", objects, out);
		if (out.size() > 0) {
			return (String)out.get(0);
		}
		return "";
	}
	
	/**
	 * Ask the user for a query id.
	 * @param id The query id suggested.
	 * @return The query id the user chose or null.
	 */
	public static String getQueryID(String id) {
		String[] labels = {
			" Query ID:"
		};
		ArrayList<Object> textFields = new ArrayList<Object>();
        JTextField idField = new JTextField(20);
        idField.setText(id);
		textFields.add(idField);
		new FieldEditDialog("Query ID", labels, textFields);
		// The dialog appends a Boolean after the text fields, so the last element is that flag.
		// False means the user cancelled.
		Boolean exitCode = (Boolean)textFields.get(textFields.size() - 1);
		if (exitCode == false) {
			return null;
		}
		return idField.getText();
	}
	
	/**
	 * Generate a dialog to create a new query for a tree in memory. 
	 */
	public static void newQuery() {
		String treeID = TreeUtils.treeSelector();
		if (CrimsonUtils.isEmpty(treeID)) {
			return;
		}
		Root.runCommand("newQuery(\"" + pyString(treeID) + "\")");
	}

	/**
	 * Load a query from the database.
	 */
	public static void loadQuery() {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("No database open.");
			return;
		}

		// Picks from the database list, since the query to load is not in memory yet.
		String id = querySelectorDB();
		if (!CrimsonUtils.isEmpty(id)) {
			Root.runCommand("loadQuery(\"" + pyString(id) + "\")");
		}
	}

	/**
	 * Get the user to import a query from a Python file.
	 */
	public static void importQuery() {
		File file = GUIUtils.openFileChooser("Import Query", 
				GUIUtils.getPyFilter());
		if (file == null) {
			return;
		}

		String msg = "importQuery(\"" + GUIUtils.getFilename(file) + "\")";
		Root.runCommand(msg);
	}

	/**
	 * Export a query to a Python file.
	 * @param id The query to export. If empty this dialog will request the 
	 * query from the user.
	 */
	public static void exportQuery(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
			if (CrimsonUtils.isEmpty(id)) {
				return;
			}
		}
		File file = GUIUtils.saveFileChooser("Export Query", id, 
				GUIUtils.getPyFilter());
		if (file == null) {
			return;
		}

		String msg = "exportQuery(\"" + pyString(id) + "\", \"" + 
		GUIUtils.getFilename(file) + "\")";
		Root.runCommand(msg);
	}

	/**
	 * Publish a in memory query to the connected database.
	 * @param id The query to publish. If empty this dialog will request the 
	 * query from the user.
	 */
	public static void publishQuery(String id) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Database not open.");
			return;
		}

		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
			if (CrimsonUtils.isEmpty(id)) {
				return;
			}
		}
		Root.runCommand("publishQuery(\"" + pyString(id) + "\")");
	}

	/**
	 * Present the user with a dialog to run a query.
	 * @param id The query to run. If empty this dialog will 
	 * request the query from the user.
	 */
	public static void runQueryDialog(String id) {
		// Defaults: no output file, no sequences, one run.
		runQueryDialog(id, "", false, 1);
	}

	/**
	 * Present the user with a dialog to run a query.
	 * @param id The query to run. If empty this dialog will 
	 * request the query from the user.
	 * @param file The file to save the results to.
	 * @param incSequence Whether to include sequences in the results.
	 * @param repeat How many times to repeat the query.
	 */
	public static void runQueryDialog(String id, String file, 
			boolean incSequence, int repeat) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Database not open.");
			return;
		}

		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
			if (CrimsonUtils.isEmpty(id)) {
				return;
			}
		}
		new QueryDialog(id, file, incSequence, repeat);
	}

	/**
	 * Run a given query and save the result to a file.
	 * @param id The query to run.
	 * @param file The file to save the result to.
	 * @param incSequence Whether to include sequences in the results.
	 * @param repeat How many times to repeat the query.
	 */
	public static void runQuery(String id, String file, 
			boolean incSequence, int repeat) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Database not open.");
			return;
		}

		if (CrimsonUtils.isEmpty(file)) {
			CrimsonUtils.printError("Invalid output file.");
			return;
		}

		// The database and file checks come first so their errors are shown. An empty id ends
		// quietly.
		if (CrimsonUtils.isEmpty(id)) {
			return;
		}

		// Example: id q1, file out.txt, incSequence true and repeat 3 give runQuery("q1",
		// "out.txt", 1, 3).
		String cmd = "runQuery(\"" + pyString(id) + "\", \"" + pyString(file) + 
		"\", ";
		cmd += (incSequence? "1, " : "0, ") + Integer.toString(repeat) + ")";
		
		Root.runCommand(cmd);
	}

	/**
	 * Edit a query.
	 * @param id The id of the query to edit. If empty this dialog will request 
	 * the id from the user.
	 */
	public static void editQuery(String id) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Database not open.");
			return;
		}

		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
			if (CrimsonUtils.isEmpty(id)) {
				return;
			}
		}
		Root.runCommand("editQuery(\"" + pyString(id) + "\")");
	}

	/**
	 * Delete a query from memory or the database and memory.
	 * @param id The query to delete. If empty Crimson will request the id from 
	 * the user.
	 */
	public static void deleteQuery(String id) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Must open a database before " + 
			"deleting a query.");
			return;
		}

		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
		}
		// Covers both an empty id passed in and a cancelled selector.
		if (CrimsonUtils.isEmpty(id)) {
			return;
		}

		String msg = "Are you sure you want to delete this query?\n";
		msg += "Query: " + id;
		Object[] options = {"Delete Query", "Cancel"};
		// The result is the index of the chosen option, so 0 (YES_OPTION) means "Delete Query".
		// Cancel is the default, and closing the dialog returns CLOSED_OPTION, which deletes
		// nothing.
		int flag = JOptionPane.showOptionDialog(null, msg, 
				"Delete Confirmation", JOptionPane.YES_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		if (flag == JOptionPane.YES_OPTION) {
			if (Queries.dbContains(id)) {
				msg = "Do you also want to remove this query from the database?";
				Object[] options2 = {"Yes Delete From Database", "No", "Cancel"};
				// Index 0 removes the query from the database and memory (flag 1). Index 1
				// (NO_OPTION) removes it from memory only (flag 0). Cancel or closing the dialog
				// does nothing.
				flag = JOptionPane.showOptionDialog(null, msg, 
						"Delete Confirmation", JOptionPane.YES_NO_CANCEL_OPTION, 
						JOptionPane.QUESTION_MESSAGE, null, options2, options2[2]);
				if (flag == JOptionPane.YES_OPTION) {
					Root.runCommand("deleteQuery(\"" + pyString(id) + "\", 1)");
				} else if (flag == JOptionPane.NO_OPTION) {
					Root.runCommand("deleteQuery(\"" + pyString(id) + "\", 0)");
				}
			} else {
				// A query that is not in the database is only removed from memory.
				Root.runCommand("deleteQuery(\"" + pyString(id) + "\", 0)");
			}
		}
	}

	/**
	 * Show the properties of a query.
	 * @param id The query to retrieve the properties for. If empty this dialog 
	 * will request the id from the user.
	 */
	public static void viewQuery(String id) {
		if (!Database.isOpen()) {
			CrimsonUtils.printError("Must open a database before viewing a query.");
			return;
		}

		if (CrimsonUtils.isEmpty(id)) {
			id = querySelector();
			if (CrimsonUtils.isEmpty(id)) {
				return;
			}
		}
		// Looked up in memory. An unknown id returns without any message.
		Query query = ObjectHandles.getQuery(id);
		if (query == null) {
			return;
		}
		JOptionPane.showMessageDialog(null, query.toString(), 
				"Query Viewer", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Escape a value for use inside a single or double quoted Python string literal.
	 * @param s The value to escape.
	 * @return The escaped value.
	 */
	public static String pyString(String s) {
		// Escapes backslash, both quote kinds, \n and \r, so "a"b\c" becomes "a\"b\\c". Other
		// characters, including other control characters, pass through unchanged. Each character
		// is handled once, so backslashes added here are never escaped again.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '"' || c == '\'') {
				sb.append('\\').append(c);
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
