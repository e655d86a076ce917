package edu.upenn.crimson;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for viewing/editing models.
 */
public class ModelTableModel extends AbstractTableModel {
	/**
	 * Holds Model objects in display order.
	 */
	private ArrayList models = new ArrayList<Object> ();

	// set the display names of the columns in the table view
	private String[] columnNames = { "Model Name", "Notes" };

	/**
	 * Append a model to the end of the table
	 *
	 * @param mod model to append
	 */
	public void addRow (Model mod) {
		addRowAt (mod, -1);
	}

	// add a row at a specific location, -1 to insert at end
	public void addRowAt (Model mod, int row) {
		// -1 appends. Any other index inserts there and shifts later rows down, and an
		// out-of-range index throws.
		if(row == -1){
			models.add (mod);
		} else {
			models.add(row, mod);
		}
		fireTableDataChanged ();
	}

	public Model getRow (int row) {
		// An empty table gives null instead of throwing. A bad index on a non-empty table still
		// throws.
		if (models.isEmpty ()) {
			return null;
		}
		return (Model) models.get (row);
	}

	/**
	 * Remove a row from the table, -1 removes all rows. Higher row indexes are shifted down
	 *
	 * @param row row to remove
	 */
	public void removeRow (int row) {
		removeRows(row, row);
	}

	// remove all rows from the first to the last given row, all at once
	public void removeRows(int[] rows) {
		// Removes the whole span from the first to the last entry, including unlisted rows between
		// them. Example: {2, 5} removes 2, 3, 4 and 5. An empty array throws.
		removeRows(rows[0], rows[rows.length-1]);
	}

	// remove a range list of rows, in order
	public void removeRows(int min, int max) {
		if (models.isEmpty ()) {
			return;
		}
		if (min == max) {
			// A single -1 clears the table.
			if (min == -1) {
				models.clear ();
			} else {
				models.remove (min);
			}
		} else {
			// go backwards to avoid reordering
			while (max >= min) {
				// Removing from the top down keeps the lower indexes valid.
				models.remove (max--);
			}
		}
		fireTableDataChanged ();
	}

	public void removeAllRows () {
		removeRow (-1);
	}

	public int getColumnCount () {
		return columnNames.length;
	}

	/* Return the number of records in the table
	 *
	 */
	public int getRowCount () {
		if (models.isEmpty ()) {
			return 0;
		}
		return models.size ();
	}

	/*  Return the specified column name
	 *
	 */
	@Override
	public String getColumnName (int col) {
		return columnNames[col];
	}

	/* Return specified field value
	 *
	 */
	public Object getValueAt (int row, int col) {
		Model mod = getRow (row);

		// print out value based on column
		switch (col) {
			case 0:

				// The leading space pads the cell text.
				return " " + mod.getID ();
			case 1:
				return " " + mod.getNotes ();
			default:
				// Columns past the defined names fall back to the model's summary string.
				return mod.toString ();
		}
	}
}
