/*
 * Lists Tree objects for a Swing JTable in five columns: id, partition count, leaf count, and the
 * binary and ultrametric flags shown as yes or no. Rows work like a list where -1 means append
 * when adding and all rows when removing. Every change calls fireTableDataChanged.
 */
package edu.upenn.crimson;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class TreeTableModel extends AbstractTableModel {

    private ArrayList trees = new ArrayList();
    private String[] columnNames = {"Tree ID", "Partitions", "Num Leaves", "Binary", "Ultrametric"};

    public void addRow(Tree tree) {
	addRowAt(tree, -1);
    }
    
    public void addRowAt(Tree tree, int row) {
	if (row == -1)
	    trees.add(tree);
	else
	    trees.add(row, tree);
	
	fireTableDataChanged();
    }

    public Tree getRow(int row) {
	if (trees.isEmpty())
	    return null;
	else
	    return (Tree)trees.get(row);
    }
   
    public void removeRow(int row) {
	removeRows(row, row);
    }
    
    public void removeRows(int[] rows) {
	removeRows(rows[0], rows[rows.length-1]);
    }

    /**
     * Returns silently on an empty list. A range is removed from the top index down, so removing
     * 1..3 takes rows 3, 2, then 1 without shifting the rows still to be removed.
     */
    public void removeRows(int minRow, int maxRow) {
	if (trees.isEmpty())
	    return;

	if (minRow == maxRow) {
	    if (minRow == -1)
		trees.clear();
	    else
		trees.remove(minRow);
	}
	else {
	    while (maxRow >= minRow) {
		trees.remove(maxRow--);
	    }
	}
	
	fireTableDataChanged();
    }
    
    public void removeAllRows() {
	removeRow(-1);
    }

    public int getColumnCount() {
	return columnNames.length;
    }
    public int getRowCount() {
	if (trees.isEmpty())
	    return 0;
	else
	    return trees.size();
    }
    public String getColumnName(int col) {
	return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
	Tree tree = getRow(row);
	switch(col) {
	case 0:
	    return "  " + tree.getID();

	case 1:
	    return "  " + tree.getNumPartitions();

	case 2:
	    return "  " + tree.getNumLeaves();

	case 3:
	    return "  " + (tree.isBinary() ? "yes" : "no");

	case 4:
	    return "  " + (tree.isUltrametric() ? "yes" : "no");

	default:
	    return tree.toString();
	}	
    }
}
