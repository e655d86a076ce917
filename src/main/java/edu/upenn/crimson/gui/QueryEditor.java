/*
 * Loads a Query's settings into form widgets, lets the user change them, and writes them back. The
 * constructor fills each widget from the query's getters and lists the partitions of the query's
 * tree taken from ObjectHandles. save parses every number first and then calls the setters. Run
 * goes ahead only if save returns true, then hands the query ID, output file, internal-sequence
 * flag and run count to QueryUtils.runQuery. The window is not modal, so the constructor returns
 * while it is still open.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Partition;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.Tree;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.PlainDocument;

/**
 * Edits every setting of a query. Save applies them through the Query setters; Run saves, then
 * runs the query to the output file shown; Cancel closes without changes.
 */
public class QueryEditor extends JFrame {

	/**
	 * The selected index is stored directly as the query's leaf selection and read back with
	 * setSelectedIndex, so the position of each entry is its stored value; reordering would change
	 * what stored queries mean.
	 */
	private static final String[] LEAF_SELECTIONS = {"All", "Random", "Temporal Depth (uniform)",
		"Temporal Depth (weighted)", "Level (uniform)", "Level (weighted)", "Manual"};
	/**
	 * Indexed the same way as LEAF_SELECTIONS, against the query's sequence selection.
	 */
	private static final String[] SEQUENCE_SELECTIONS = {"All", "Random Codon", "Random Base Pair",
		"Manual Codon", "Manual Base Pair", "None"};

	private Query query;

	private JTextArea notesTA = new JTextArea(3, 30);
	private JComboBox leafCB = new JComboBox(LEAF_SELECTIONS);
	private JTextField numLeavesTF = new JTextField(10);
	private JTextField tempDepthTF = new JTextField(10);
	private JTextField levelTF = new JTextField(10);
	private JTextField leavesTF = new JTextField(30);
	private JComboBox sequenceCB = new JComboBox(SEQUENCE_SELECTIONS);
	private JTextField numPositionsTF = new JTextField(10);
	private JList partitionsL = new JList();
	private JTextField positionsTF = new JTextField(30);
	private JTextField seedTF = new JTextField(10);
	private JTextField fileTF = new JTextField(30);
	private JCheckBox intSeqCB = new JCheckBox("Include Internal Sequence");
	/**
	 * Starts at 1 and is limited to 1 through 100 in steps of 1.
	 */
	private JSpinner runsS = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));

	public QueryEditor(Query queryObj, String file, boolean incSequence, Integer runs) {
		super("Query Editor");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// With no query the window is disposed before any widget is filled or shown.
		if (queryObj == null) {
			CrimsonUtils.printMsg("Can not edit null query.", CrimsonUtils.ERROR);
			dispose();
			return;
		}
		query = queryObj;

		// The document gets the length filter before setText, so the query's existing notes also
		// pass through it.
		PlainDocument notesDoc = new PlainDocument();
		notesDoc.setDocumentFilter(GUIUtils.getDocLengthFilter());
		notesTA.setDocument(notesDoc);
		notesTA.setText(query.getNotes());
		notesTA.setLineWrap(true);
		notesTA.setWrapStyleWord(true);
		leafCB.setSelectedIndex(query.getLeafSelection());
		numLeavesTF.setText(String.valueOf(query.getNumLeaves()));
		tempDepthTF.setText(String.valueOf(query.getTempDepthThresh()));
		levelTF.setText(String.valueOf(query.getLevelThresh()));
		leavesTF.setText(CrimsonUtils.setToList(query.getLeaves()));
		sequenceCB.setSelectedIndex(query.getSequenceSelection());
		numPositionsTF.setText(String.valueOf(query.getNumPositions()));
		positionsTF.setText(CrimsonUtils.setToList(query.getPositions()));
		seedTF.setText(String.valueOf(query.getSeed()));
		fileTF.setText(file);
		intSeqCB.setSelected(incSequence);
		// A null run count shows as 1.
		runsS.setValue(runs == null ? new Integer(1) : runs);

		// the tree's partitions, with the query's own selected
		ArrayList ids = new ArrayList();
		// When the tree is not registered the partition list stays empty, and save will then set
		// the query's partitions to an empty set.
		Tree tree = ObjectHandles.getTree(query.getTreeID());
		if (tree != null) {
			for (Iterator i = tree.getPartitions().iterator(); i.hasNext(); ) {
				ids.add(((Partition)i.next()).getID());
			}
		}
		partitionsL.setListData(ids.toArray());
		for (int i = 0; i < ids.size(); i++) {
			// Selection is matched on the partition ID values that the query holds.
			if (query.getPartitions().contains(ids.get(i))) {
				partitionsL.addSelectionInterval(i, i);
			}
		}
		partitionsL.setVisibleRowCount(4);

		JPanel formP = new JPanel(new BorderLayout(5, 5));
		formP.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel labelP = new JPanel(new GridLayout(0, 1, 5, 5));
		JPanel fieldP = new JPanel(new GridLayout(0, 1, 5, 5));
		// The tree is shown as a plain label, so it cannot be changed here.
		addRow(labelP, fieldP, " Tree:", new JLabel(query.getTreeID()));
		addRow(labelP, fieldP, " Leaf Selection:", leafCB);
		addRow(labelP, fieldP, " Number of Leaves:", numLeavesTF);
		addRow(labelP, fieldP, " Temporal Depth:", tempDepthTF);
		addRow(labelP, fieldP, " Level:", levelTF);
		addRow(labelP, fieldP, " Manual Leaves (a:b:...):", leavesTF);
		addRow(labelP, fieldP, " Sequence Selection:", sequenceCB);
		addRow(labelP, fieldP, " Number of Positions:", numPositionsTF);
		addRow(labelP, fieldP, " Positions (1-3:7:...):", positionsTF);
		addRow(labelP, fieldP, " Seed (-1 for none):", seedTF);
		addRow(labelP, fieldP, " Output File:", fileTF);
		addRow(labelP, fieldP, " Number of Query Runs:", runsS);
		// The empty label keeps the two grids the same height, so the checkbox lines up with its
		// row.
		addRow(labelP, fieldP, "", intSeqCB);
		formP.add(labelP, BorderLayout.WEST);
		formP.add(fieldP, BorderLayout.CENTER);

		JPanel listsP = new JPanel(new GridLayout(1, 0, 5, 5));
		JScrollPane notesSP = new JScrollPane(notesTA);
		notesSP.setBorder(BorderFactory.createTitledBorder("Notes"));
		listsP.add(notesSP);
		JScrollPane partitionsSP = new JScrollPane(partitionsL);
		partitionsSP.setBorder(BorderFactory.createTitledBorder("Partitions (none for all)"));
		listsP.add(partitionsSP);
		formP.add(listsP, BorderLayout.SOUTH);

		JButton saveB = new JButton("Save");
		saveB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (save()) {
					dispose();
				}
			}
		});
		JButton runB = new JButton("Run");
		runB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// When save fails (a bad number) nothing runs and the window stays open for
				// correction.
				if (save()) {
					// The output file, internal-sequence flag and run count are used only for this
					// run; save does not store them in the query.
					QueryUtils.runQuery(query.getID(), fileTF.getText(), intSeqCB.isSelected(),
							((Integer)runsS.getValue()).intValue());
					dispose();
				}
			}
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonP = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonP.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 20));
		buttonP.add(saveB);
		buttonP.add(runB);
		buttonP.add(cancelB);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JLabel(" Query: " + query.getID()), BorderLayout.NORTH);
		getContentPane().add(formP, BorderLayout.CENTER);
		getContentPane().add(buttonP, BorderLayout.SOUTH);
		pack();
		setVisible(true);
	}

	/**
	 * Applies the form to the query. A number that does not parse is reported and nothing is
	 * changed.
	 */
	private boolean save() {
		// Every number is parsed before any setter runs, so one bad field leaves the query
		// entirely unchanged.
		int numLeaves, level, numPositions;
		double tempDepth;
		long seed;
		try {
			// Surrounding spaces are allowed ("  12 " gives 12), but an empty field throws and
			// fails the whole save.
			numLeaves = Integer.parseInt(numLeavesTF.getText().trim());
			tempDepth = Double.parseDouble(tempDepthTF.getText().trim());
			level = Integer.parseInt(levelTF.getText().trim());
			numPositions = Integer.parseInt(numPositionsTF.getText().trim());
			seed = Long.parseLong(seedTF.getText().trim());
		} catch (NumberFormatException e) {
			CrimsonUtils.printError("Invalid number in query " + query.getID() + ": " + e.getMessage());
			return false;
		}

		query.setNotes(notesTA.getText());
		query.setLeafSelection(leafCB.getSelectedIndex());
		query.setNumLeaves(numLeaves);
		query.setTempDepthThresh(tempDepth);
		query.setLevelThresh(level);
		HashSet leaves = new HashSet();
		// For "a: b:c:" the split gives "a", " b" and "c" (trailing empties are dropped); trimming
		// gives {a, b, c}. IDs are not upper-cased here.
		String[] items = leavesTF.getText().split(":");
		for (int i = 0; i < items.length; i++) {
			if (!CrimsonUtils.isEmpty(items[i])) {
				leaves.add(items[i].trim());
			}
		}
		query.setLeaves(leaves);
		query.setSequenceSelection(sequenceCB.getSelectedIndex());
		query.setNumPositions(numPositions);
		// With no selection this is an empty set, which the list title presents as all partitions.
		query.setPartitions(new HashSet(Arrays.asList(partitionsL.getSelectedValues())));
		// Clearing first makes the text replace the query's positions rather than add to them.
		query.setPositions(new HashSet());
		query.addPositions(positionsTF.getText());
		query.setSeed(seed);

		// Refreshes the shared query table so it shows the new values.
		ObjectHandles.getQueryTableModel().fireTableDataChanged();
		return true;
	}

	/**
	 * Each call adds one cell to each grid, so label and field stay paired only while every row is
	 * added through here in the same order.
	 */
	private static void addRow(JPanel labelP, JPanel fieldP, String label, Component field) {
		labelP.add(new JLabel(label));
		fieldP.add(field);
	}
}
