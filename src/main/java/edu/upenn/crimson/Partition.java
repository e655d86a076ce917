/*
 * Holds one partition record: an ID, the tree it belongs to, an optional model ID, a length and
 * notes. The constructor checks the ID, attaches the partition to its tree and registers it in
 * ObjectHandles, so a partition is findable as soon as it is built. setModelID and setNotes change
 * the field in memory and then write it to the partitions table. They write only if that table
 * already has the row, matching on both id and tree_id.
 */
package edu.upenn.crimson;

import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.Partitions;

public class Partition {
	private String id = "";
	private String treeID = "";
	private String modelID = "";
	private String notes = "";
	private int length = 0;

	
	public Partition(String id, Tree tree) {
		// Builds a partition with no model, zero length and empty notes.
		this(id, tree, null, 0, "");
	}
	
	public Partition(String id, Tree tree, Model model, int length, String notes) throws InvalidIDException {
		// Both checks throw before any field is set or anything is registered.
		if (CrimsonUtils.isEmpty(id)) {
			CrimsonUtils.printError("Invalid partition ID.");
			throw new InvalidIDException("Partition ID can not be empty.");
		} else if (ObjectHandles.containsPartition(id)) {
			CrimsonUtils.printError("Partition ID already exists, much specify a different ID:" + id);
			throw new InvalidIDException("Partition ID already exists.");
		}
		
		// Trimmed and uppercased so the uppercasing lookups in ObjectHandles can find it.
		this.id = id.trim().toUpperCase();		
		this.length = length;
		this.notes = notes;

		if (model != null) {
			modelID = model.getID();
		}
		
		if (tree != null) {
			treeID = tree.getID();
			// The tree is told of the partition before the partition is registered in
			// ObjectHandles.
			tree.addPartition(this);
		}
		ObjectHandles.addPartition(this);
	}
	
	public String getID() {
		return id;
	}
	
	public String getTreeID() {
		return treeID;
	}
	
	// This function ONLY updates the modelID, it does NOT change the actual control sites in a partition in the database.
	public void setModelID(Model model) {
		// A null model changes nothing and writes nothing.
		if (model == null) {
			return;
		}
		
		// The in-memory ID changes even when the database write below is skipped or fails.
		modelID = model.getID();
		
		// Update partition entry in database to include modelID
		String sql = "";
		if (!Partitions.dbContains(id)) {
			CrimsonUtils.printError("Partition (" + id + ") not in database, model ID not saved to database.");
			return;
		} else {
			// Values are escaped and uppercased; the row must match both partition ID and tree ID.
			sql = "UPDATE partitions SET model_id = '" + escapeQuotes(modelID.toUpperCase());
			sql += "' WHERE id = '" + escapeQuotes(id.toUpperCase()) + "' AND tree_id = '" + escapeQuotes(treeID.toUpperCase()) + "'";
			if (!Database.execUpdate(sql)) {
				CrimsonUtils.printError("Error updating model_id in partition " + id + ".");
			}
		}
	}
	
	public String getModelID() {
		return modelID;
	}
	
	public void setNotes(String notes) {
		this.notes = notes;
		
		// Update partition entry in database to include notes
		String sql = "";
		if (!Partitions.dbContains(id)) {
			CrimsonUtils.printError("Partition (" + id + ") not in database, partition notes not updated.");
			return;
		} else {
			// Notes are escaped but keep their case.
			sql = "UPDATE partitions SET notes = '" + escapeQuotes(notes);
			sql += "' WHERE id = '" + escapeQuotes(id.toUpperCase()) + "' AND tree_id = '" + escapeQuotes(treeID.toUpperCase()) + "'";		
			if (!Database.execUpdate(sql)) {
				CrimsonUtils.printError("Error updating notes in partition " + id + ".");
			}
		}
	}
	
	public String getNotes() {
		return notes;
	}
	
	// escape single quotes so a value stays inside its SQL string literal
	private static String escapeQuotes(String value) {
		// String.valueOf turns null into "null". Example: it's becomes it''s, so the quote stays
		// inside the literal.
		return String.valueOf(value).replace("'", "''");
	}
	
	public int getLength() {
		return length;
	}
	
	@Override
	public String toString() {
		// Example: ID "P1" with length 300 gives "P1 (300 bp)", or "P1 (300 bp, M1)" once model M1
		// is set.
		if (CrimsonUtils.isEmpty(modelID)) {
			return (id + " (" + length + " bp)");
		} else {
			return (id + " (" + length + " bp, " + modelID + ")");			
		}
	}
}
