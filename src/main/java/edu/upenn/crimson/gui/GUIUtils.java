/*
 * Static Swing helpers for file and directory choosers, database selection and login dialogs, a
 * Python file filter, and a document filter that caps text length. All choosers share one
 * JFileChooser opened in the working directory, so the last title, mode, filter and folder carry
 * over between calls. The two display preferences are read from CrimsonMain.userDefaults once when
 * the class loads and written back by each setter. Database actions send a command string to
 * Root.runCommand.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.SQL;

import java.awt.Frame;
import java.awt.Toolkit;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import walrus.H3Main;

public class GUIUtils {

    private static JFileChooser fileChooser = new JFileChooser(".");
    /**
     * Cached copies of the stored preferences; each setter updates both the field and the stored
     * value.
     */
    private static boolean SHOW_ALL_FILES = CrimsonMain.userDefaults.getBoolean("SHOW_ALL_FILES", false);
    private static boolean USE_FILE_EXTENSIONS = CrimsonMain.userDefaults.getBoolean("USE_FILE_EXTENSIONS", false);

    public static void setShowAllFiles(boolean showAllFiles) {
	SHOW_ALL_FILES = showAllFiles;
	CrimsonMain.userDefaults.putBoolean("SHOW_ALL_FILES", showAllFiles);
    }

    public static boolean showAllFiles() {
	return SHOW_ALL_FILES;
    }

    public static void setUseFileExtensions(boolean useFileExtensions) {
	USE_FILE_EXTENSIONS = useFileExtensions;
	CrimsonMain.userDefaults.putBoolean("USE_FILE_EXTENSIONS", useFileExtensions);
    }
    
    public static boolean useFileExtensions() {
	return USE_FILE_EXTENSIONS;
    }

    public static FileFilter getPyFilter() {
	return new PyFilter();
    }

    public static DocumentFilter getDocLengthFilter() {
	return new DocumentLengthFilter();
    }

    /**
     * Opens the file in a new walrus H3Main viewer and starts rendering straight away.
     */
    public static void launchWalrus(String filename) {
	H3Main w = new H3Main();
	w.userLoadFile(filename);
	w.handleStartRenderingRequest();
    }

    public static void resetGUIDefaults() {
	setShowAllFiles(false);
	setUseFileExtensions(false);
    }

    /**
     * The absolute path escaped for a quoted Python string: each backslash is doubled, so C:\a\b
     * becomes C:\\a\\b, and quotes are escaped. A null file gives an empty string.
     */
    public static String getFilename(File file) {
	if (file == null)
	    return "";
	else
	    return QueryUtils.pyString(file.getAbsolutePath());
    }
    
    public static void setDBType() {
	if (Database.isOpen()) {
	    String msg = "A database is already open. Continuing will close the current database.";
	    Object[] options = {"Continue", "Cancel"};
	    // showOptionDialog returns the chosen index, and only NO_OPTION, index 1 ("Cancel"), stops
	    // here. Closing the dialog returns -1 and continues.
	    int flag = JOptionPane.showOptionDialog(null, msg, "Open Database Confirmation",
						    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
						    null, options, options[1]);
	    if (flag == JOptionPane.NO_OPTION)
		return;
	}

	ArrayList out = new ArrayList();
	// The dialog adds the chosen type to out. An empty list means nothing was picked, and the open
	// database is left alone.
	new ObjectSelectorDialog("Database Selector", SQL.getDBTypes(), out);

	if (out.size() > 0) {
	    // The current database is closed only once a new type has been chosen, not when the
	    // confirmation is accepted.
	    if (Database.isOpen())
		Database.close();
	    Root.runCommand("setDBType(\"" + out.get(0) + "\")");
	}
    }
    
    public static void openDatabase() {
	String[] labels = {" Username", " Password:", " " + SQL.getDBType().toUpperCase() + " Server", " Port", " Database (SID)"};
	ArrayList textFields = new ArrayList();

	JTextField username = new JTextField(20);
	username.setText(CrimsonUtils.getUsername());
	
	JTextField server = new JTextField(30);
	server.setText(CrimsonUtils.getServer());

	JTextField port = new JTextField(5);
	port.setText(Integer.toString(CrimsonUtils.getPort()));
	
	JTextField database = new JTextField(30);
	database.setText(CrimsonUtils.getDatabase());

	textFields.add(username);
	textFields.add(new JPasswordField(20));
	textFields.add(server);
	textFields.add(port);
	textFields.add(database);

	// The dialog appends a Boolean to textFields after the five fields; false means the user
	// backed out.
	new FieldEditDialog("Open Database", labels, textFields);

	Boolean exitCode = (Boolean)textFields.get(textFields.size()-1);
	if (!exitCode.booleanValue())
	    return;

	// The echoed command masks the password with asterisks. The real value is read from the
	// password field only for the Database.open call.
	String msg = "openDatabase(\"" + username.getText();
	msg += "\", \"******\", \"" + server.getText() + "\", ";
	msg += port.getText() + ", \"" + database.getText() + "\")";
	Root.runCommand(msg, false);

	String password = ((JTextField)textFields.get(1)).getText();
	// A port that is not a whole number makes parseInt throw NumberFormatException here.
	Database.open(username.getText(), password, server.getText(), Integer.parseInt(port.getText()), database.getText());
    }

    public static File directoryChooser() {
	fileChooser.setDialogTitle("Select Directory");
	fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	int status = fileChooser.showOpenDialog(null);
	
	// Declining to create a missing directory reopens the chooser; cancelling returns null.
	if (status == JFileChooser.APPROVE_OPTION) {
	    File file = fileChooser.getSelectedFile();
	    if (file.exists())
		return file;
	    else {
		String msg = "The directory \"" + getFilename(file) + "\" doesn't exist.\n";
		msg += "Do you want to create the directory?";
		int flag = JOptionPane.showConfirmDialog(null, msg, "Overwrite Confirmation",
							 JOptionPane.YES_NO_OPTION);
		    
		if (flag == JOptionPane.YES_OPTION) {
		    file.mkdir();
		    return file;
		}
		else
		    return directoryChooser();
	    }
	}

	return null;
    }

    public static File openFileChooser(String title, FileFilter filter) {
	fileChooser.setDialogTitle(title);
	// the shared chooser may still be in directoryChooser's mode
	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	if (filter != null)
	    fileChooser.setFileFilter(filter);
	int status = fileChooser.showOpenDialog(null);

	if (status == JFileChooser.APPROVE_OPTION) {
	    File file = fileChooser.getSelectedFile();
	    if (file.exists())
		return file;
	    
	    JOptionPane.showMessageDialog(new Frame(), "The file \"" + getFilename(file) + "\" does not exist.", title, JOptionPane.ERROR_MESSAGE);
	    // A missing file shows an error and reopens the chooser with the same title and filter, so
	    // the method returns only an existing file or null.
	    return openFileChooser(title, filter);
	}

	return null;
    }

    public static File saveFileChooser(String title, String name, FileFilter filter) {
	fileChooser.setDialogTitle(title);
	fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	// Pre-fills the suggested name. An existing file is returned only after Overwrite (index 0,
	// YES_OPTION); any other answer reopens the dialog with the same name.
	fileChooser.setSelectedFile(new File(name));
	if (filter != null)
	    fileChooser.setFileFilter(filter);
	int status = fileChooser.showSaveDialog(null);

	if (status == JFileChooser.APPROVE_OPTION) {
	    File file = fileChooser.getSelectedFile();
	    if (!file.exists())
		return file;
	    else {
		String msg = "The file \"" + getFilename(file) + "\" already exists.\n";
		msg += "Do you want to overwrite the file?";
		Object[] options = {"Overwrite", "Cancel"};
		int flag = JOptionPane.showOptionDialog(null, msg, "Overwrite Confirmation",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
							null, options, options[1]);
		
		if (flag == JOptionPane.YES_OPTION)
		    return file;
		else
		    return saveFileChooser(title, name, filter);
	    }
	}

	return null;
    }

    /**
     * Directories pass so the user can browse into them; files match only a lowercase .py suffix.
     */
    public static class PyFilter extends FileFilter {
	public boolean accept(File f) {
	    if (f.isDirectory())
		return true;
	    
	    if (f.getName().endsWith(".py"))
		return true;
	    
	    return false;
	}
	
	public String getDescription() {
	    return "Python scripts";
	}
    }

    /**
     * Caps a document at 4000 characters. It inserts as much of an over-long string as fits and
     * then beeps.
     */
    public static class DocumentLengthFilter extends DocumentFilter {
	final int MAX_LENGTH = 4000;

	public void insertString(DocumentFilter.FilterBypass doc, int offset, String str, AttributeSet attrib) 
	    throws BadLocationException {
	    if ((doc.getDocument().getLength() + str.length()) <= MAX_LENGTH)
		super.insertString(doc, offset, str, attrib);
	    else {
		// With 3990 characters present and 25 to insert, avail is 10, so only the first 10 are
		// kept. At 4000 characters avail is 0 and nothing is inserted.
		int avail = MAX_LENGTH - doc.getDocument().getLength();
		if (avail > 0) {
		    super.insertString(doc, offset, str.substring(0, avail), attrib);
		}
		Toolkit.getDefaultToolkit().beep();
	    }
	}
	public void replace(DocumentFilter.FilterBypass doc, int offset, int len, String str, AttributeSet attrib)
	    throws BadLocationException {
	    if ((doc.getDocument().getLength() + str.length() - len) <= MAX_LENGTH)
		super.replace(doc, offset, len, str, attrib);
	    else {
		// The replaced span frees len characters. At 3990 characters, replacing 5 with 20 gives
		// 4005, so avail is 4000 - 3985 = 15.
		int avail = MAX_LENGTH - (doc.getDocument().getLength() - len);
		if (avail > 0) {
		    super.replace(doc, offset, len, str.substring(0, avail), attrib);
		}
		Toolkit.getDefaultToolkit().beep();
	    }
	}
    }
    
}
