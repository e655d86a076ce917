/*
 * Keeps an ordered list of Query objects and shows them in a Swing JTable as five text columns.
 * Every add or remove calls fireTableDataChanged, so the whole table repaints. The index -1 is a
 * sentinel: it means append when adding and all rows when removing.
 */
package edu.upenn.crimson;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class QueryTableModel extends AbstractTableModel {

    private ArrayList queries = new ArrayList();
    private String[] columnNames = {"Query ID", "Tree", "Leaf Selection", "Seq Selection", "Saved"};

    public void addRow(Query query) {
	addRowAt(query, -1);
    }
    
    /**
     * A row of -1 appends; any other value inserts before that index and shifts later rows down.
     */
    public void addRowAt(Query query, int row) {
	if (row == -1)
	    queries.add(query);
	else
	    queries.add(row, query);
	
	fireTableDataChanged();
    }

    public Query getRow(int row) {
	if (queries.isEmpty())
	    return null;
	else
	    return (Query)queries.get(row);
    }
   
    public void removeRow(int row) {
	removeRows(row, row);
    }
    
    public void removeRows(int[] rows) {
	removeRows(rows[0], rows[rows.length-1]);
    }

    /**
     * Removes from maxRow down to minRow so lower indices stay valid: for 2..4 it removes 4, then
     * 3, then 2. Calling it with (-1, -1) clears the list. An array of rows is treated as one
     * range from its first entry to its last.
     */
    public void removeRows(int minRow, int maxRow) {
	if (queries.isEmpty() && maxRow > -1) {
	    CrimsonUtils.printWarning("No queries in table.");
	    return;
	}

	if (minRow == maxRow) {
	    if (minRow == -1)
		queries.clear();
	    else
		queries.remove(minRow);
	}
	else {
	    while (maxRow >= minRow) {
		queries.remove(maxRow--);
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
	if (queries.isEmpty())
	    return 0;
	else
	    return queries.size();
    }
    public String getColumnName(int col) {
	return columnNames[col];
    }

    public Object getValueAt(int row, int col) {
	Query query = getRow(row);
	switch(col) {
	case 0:
	    return " " + query.getID();

	case 1:
	    return " " + query.getTreeID();

	case 2:
	    return " " + query.getLeafSelectionString();
	    
	case 3:
	    return " " + query.getSequenceSelectionString();
	    
	case 4:
	    return " " + (query.isSaved() ? "  yes" : "  no");
	    
	default:
	    return query.toString();
	}	
    }
}
