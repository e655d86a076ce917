/*
 * Swing front end for tree operations in the currently open database. Most methods check that a
 * database is open, resolve a tree id (asking through treeSelector when none is given), and
 * collect choices in dialogs. They then hand a command string to Root.runCommand instead of acting
 * on the tree themselves. statsTree and newickTree are exceptions that show the tree's text
 * directly, and isTreeBuilt returns whether the caller may go on.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.Tree;
import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.Partitions;
import edu.upenn.crimson.io.Trees;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class TreeUtils {

	/**
	 * The dialog reports the choice by adding to out, and only the first element is read; when
	 * nothing is added the method returns "", which every caller here tests with
	 * CrimsonUtils.isEmpty and treats as a cancel.
	 */
	public static String treeSelector() {
		ArrayList out = new ArrayList();
		Object[] objects = ObjectHandles.getTrees().toArray();
		new ObjectSelectorDialog("Tree Selector", objects, out);
		if (out.size() > 0) {
			return (String)out.get(0);
		}
		return "";
	}
	
	// ===== Load/Append Commands ===========================================
	
	public static void loadTree() {
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before loading a tree.");
			return;
		}
		File file = GUIUtils.openFileChooser("Select NEXUS File", null);
		if (file == null) return;
		String name = file.getName();
		// Only a lowercase ".nex" suffix is stripped, so "primates.nex" becomes "primates", which
		// is used as the default for both the tree and the partition name.
		if (name.endsWith(".nex"))
			name = name.substring(0, name.length()-4);
		loadTree(file, name, name);
	}
	
	/**
	 * A null file sends the user back through the file chooser. A name clash re-enters this method
	 * with the values just typed, so each retry nests one more call until the names are unique or
	 * the dialog is cancelled.
	 */
	public static void loadTree(File file, String treeID, String partitionID) {
		if (file == null) {
			loadTree();
			return;
		}
		String[] labels = {" Tree name:", " Partition name:"};
		ArrayList textFields = new ArrayList();
		JTextField treeTF = new JTextField(20);
		treeTF.setText(treeID);
		textFields.add(treeTF);
		JTextField partitionTF = new JTextField(20);
		partitionTF.setText(partitionID);
		textFields.add(partitionTF);
		new FieldEditDialog("Load Tree", labels, textFields);
		// the dialog appends its exit status as the last list element
		Boolean exitCode = (Boolean)textFields.get(textFields.size()-1);
		if (!exitCode.booleanValue()) return;
		// Names are uppercased before any check, so "abc" and "ABC" count as the same name.
		treeID = treeTF.getText().toUpperCase();
		partitionID = partitionTF.getText().toUpperCase();
		// For a tree typed as "my.tree", both stores are searched for "MY_TREE", the name that
		// will actually be stored.
		if (Trees.dbContains(treeID.replace('.', '_')) || ObjectHandles.containsTree(treeID.replace('.', '_'))) {
			JOptionPane.showMessageDialog(null, "Tree name already used, please select a different name", "Name Error", JOptionPane.INFORMATION_MESSAGE);
			loadTree(file, treeID, partitionID);
			return;
		}
		// Partition names are checked as entered, with no dot replacement.
		if (Partitions.dbContains(partitionID) || ObjectHandles.containsPartition(partitionID)) {
			JOptionPane.showMessageDialog(null, "Partition name already used, please select a different name", "Name Error", JOptionPane.INFORMATION_MESSAGE);
			loadTree(file, treeID, partitionID);
			return;
		}
		String origTreeID = treeID;
		// The uniqueness check above already tests the name with its dots replaced. The warning
		// prints only when at least one '.' was actually replaced.
		treeID = treeID.replace('.', '_');
		if (treeID.compareTo(origTreeID) != 0)
			CrimsonUtils.printWarning("Tree names can not contain '.' and were converted to '_'.");
		// The command has the form loadTree("file", "TREE", "PARTITION") and is executed by
		// Root.runCommand.
		String msg = "loadTree(\"" + GUIUtils.getFilename(file);
		msg += "\", \"" + treeID + "\", \"" + partitionID + "\")";
		Root.runCommand(msg);
	}
	
	public static void appendTree(String treeID) {
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before appending data to a tree.");
			return;
		}
		if (CrimsonUtils.isEmpty(treeID)) {
			treeID = treeSelector();
			if (CrimsonUtils.isEmpty(treeID)) return;
		}
		File file = GUIUtils.openFileChooser("Select NEXUS File", null);
		if (file == null) return;
		String[] labels = {" Tree name:", " Partition name:"};
		ArrayList textFields = new ArrayList();
		JTextField treeTF = new JTextField(20);
		treeTF.setText(treeID);
		// The tree name is shown but disabled, so only the partition name can be edited.
		treeTF.setEnabled(false);
		textFields.add(treeTF);
		JTextField partitionTF = new JTextField(20);
		String name = file.getName();
		if (name.endsWith(".nex"))
			name = name.substring(0, name.length()-4);
		partitionTF.setText(name);
		textFields.add(partitionTF);
		new FieldEditDialog("Append Tree", labels, textFields);
		Boolean exitCode = (Boolean)textFields.get(textFields.size()-1);
		if (!exitCode.booleanValue()) return;
		// Unlike loadTree, the partition name is only uppercased here before being passed on, with
		// no check against existing names.
		String partitionID = partitionTF.getText().toUpperCase();
		String msg = "appendTree(\"" + GUIUtils.getFilename(file);
		msg += "\", \"" + treeID + "\", \"" + partitionID + "\")";
		Root.runCommand(msg);
	}
	
	// ===== Export Command ==================================================
	
	public static void exportTree(String id) {
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before exporting a tree.");
			return;
		}
		if (CrimsonUtils.isEmpty(id)) {
			id = treeSelector();
			if (CrimsonUtils.isEmpty(id)) return;
		}
		Tree tree = ObjectHandles.getTree(id);
		if (tree == null) {
			CrimsonUtils.printError("Invalid tree: " + id);
			return;
		}
		// A tree with no partitions has only its structure to export, so no question is asked.
		if (tree.getNumPartitions() == 0) {
			Root.runCommand("exportStruct(\"" + id + "\")");
		} else {
			String msg = "Do you want to include the partition data?\n";
			msg += "Tree: " + id;
			Object[] options = {"Structure and Data", "Only Structure", "Cancel"};
			// The answer maps to the options by position: YES_OPTION is "Structure and Data" and
			// NO_OPTION is "Only Structure". Cancel, or closing the dialog, matches neither branch
			// and exports nothing. "Only Structure" is the default button.
			int flag = JOptionPane.showOptionDialog(null, msg, "Export Tree", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
			if (flag == JOptionPane.YES_OPTION) {
				Root.runCommand("exportTree(\"" + id + "\")");
			} else if (flag == JOptionPane.NO_OPTION) {
				Root.runCommand("exportStruct(\"" + id + "\")");
			}
		}
	}


	// ===== Delete Command ==================================================
	
	public static void deleteTree(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			id = treeSelector();
			if (CrimsonUtils.isEmpty(id)) return;
		}
		// Uppercasing here makes the match against each query's tree ID case-sensitive on the
		// stored form.
		id = id.toUpperCase();
		String queries = "";
		Iterator i = ObjectHandles.queryIterator();
		while (i.hasNext()) {
			Query query = (Query)i.next();
			if (id.equals(query.getTreeID()))
				queries += "   Query: " + query.getID() + "\n";
		}
		String msg = "Are you sure you want to remove this tree?\n";
		msg += "   Tree: " + id;
		// The warning and list of affected queries are prepended only when at least one query
		// references the tree.
		if (!CrimsonUtils.isEmpty(queries))
			msg = "Queries exist that reference this tree.  These queries will be deleted.\n"
				+ queries + "\n" + msg;
		Object[] options = {"Delete Tree", "Cancel"};
		int flag = JOptionPane.showOptionDialog(null, msg, "Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);
		if (flag == JOptionPane.YES_OPTION)
			Root.runCommand("deleteTree(\"" + id + "\", 1)");
	}

	
	// ===== View3D Command ==================================================
	
	public static boolean isTreeBuilt(Tree tree) {
		if (tree.isBuilt()) return true;
		if (tree.getNumLeaves() < 1000) {
			Root.runCommand("getTree(\"" + tree.getID() + "\").buildTree()");
			return true;
		} else {
			String msg = "The tree structure " + tree.getID() + " needs to be created.\n";
			msg += "This may take a few minutes for very large trees.\n";
			msg += "Do you want to continue?\n";
			Object[] options = {"Ok", "Cancel"};
			int flag = JOptionPane.showOptionDialog(null, msg, "Build Tree", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			if (flag == JOptionPane.YES_OPTION) {
				Root.runCommand("getTree(\"" + tree.getID() + "\").buildTree()");
				return true;
			}
		}
		return false;
	}
	
	public static void view3DTree(String id) {
		// When CrimsonMain.WALRUS is false the 3D view is unavailable and the call does nothing,
		// without printing an error.
		if (!CrimsonMain.WALRUS) return;
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before viewing a tree.");
			return;
		}
		if (CrimsonUtils.isEmpty(id)) {
			id = treeSelector();
			if (CrimsonUtils.isEmpty(id)) return;
		}
		Tree tree = ObjectHandles.getTree(id);
		if (tree == null) {
			CrimsonUtils.printError("Invalid tree: " + id);
			return;
		}
		Root.runCommand("tree2wal(\"" + id + "\")");
	}

	
	// ===== Stats Command ===================================================
	
	public static void statsTree(String id) {
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before viewing tree information.");
			return;
		}
		if (CrimsonUtils.isEmpty(id)) {
			id = treeSelector();
			if (CrimsonUtils.isEmpty(id)) return;
		}
		Tree tree = ObjectHandles.getTree(id);
		if (tree == null) {
			CrimsonUtils.printError("Invalid tree: " + id);
			return;
		}
		// The statistics text is whatever Tree.toString returns.
		JOptionPane.showMessageDialog(null, tree.toString(), "Tree Statistics", JOptionPane.INFORMATION_MESSAGE);
	}

	
	// ===== Newick Command ==================================================
	
	public static void newickTree(String id) {
		if (!Database.isOpen()) { 
			CrimsonUtils.printError("Must open a database before viewing tree information.");
			return;
		}
		if (CrimsonUtils.isEmpty(id)) {
			id = treeSelector();
			if (CrimsonUtils.isEmpty(id)) return;
		}
		Tree tree = ObjectHandles.getTree(id);
		if (tree == null) {
			CrimsonUtils.printError("Invalid tree: " + id);
			return;
		}
		new NewickViewer(tree.getNewick());
	}

	/**
	 * Read-only window that shows a Newick string in fixed-width lines, with a button that closes
	 * it.
	 */
	static class NewickViewer extends JFrame {
		/**
		 * The anonymous listener below uses this field to reach the enclosing frame.
		 */
		NewickViewer thisFrame = this;
		public NewickViewer(String newick) {
			super("Newick Viewer");
			setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			JTextArea text = new JTextArea(20,110);
			text.setEditable(false);
			JScrollPane textSP = new JScrollPane(text);
			textSP.setBorder(BorderFactory.createLoweredBevelBorder());
			// The string is split into 100-character lines. For a length of 250, numLines is 2, so
			// the loop appends [0,100) and [100,200), and the remainder check appends [200,250). A
			// length of 200 gives exactly two lines, and an empty string gives none.
			int numLines = newick.length()/100;
			for (int i=0; i<(numLines*100); i+=100)
				text.append(newick.substring(i, i+100)+"\n");
			if ((newick.length() % 100) > 0)
				text.append(newick.substring(numLines*100)+"\n");
			JButton closeB = new JButton("Close Newick Viewer");
			closeB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					thisFrame.dispose();
				}
			});
			getContentPane().setLayout(new BorderLayout());
			getContentPane().add(textSP, BorderLayout.CENTER);
			getContentPane().add(closeB, BorderLayout.SOUTH);
			pack();
			// setSize after pack replaces the packed size with a fixed 800 by 900 window.
			setSize(800,900);
			setVisible(true);
		}
	}

}
