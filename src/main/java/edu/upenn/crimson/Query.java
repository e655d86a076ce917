/*
 * Describes a selection over one tree: how leaves are chosen (code 0 to 6 with a depth or level
 * threshold), how sequence positions are chosen (code 0 to 5), explicit leaf, partition and
 * position sets, and a random seed. The constructor needs an open database and a registered tree,
 * picks a unique uppercase ID, and registers the query in ObjectHandles. Every setter and add
 * method clears the saved flag. dbLoad and dbLoadProxy rebuild queries from stored data and then
 * mark them saved. clone copies all settings into a new, registered, unsaved query.
 */
package edu.upenn.crimson;

import edu.upenn.crimson.io.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.StringTokenizer;

public class Query implements Cloneable {
	private String id = "";
	private String notes = "";
	private String treeID = "";
	// Leaf stuff
    private int leafSelection = 0;
	private int numLeaves = 0;
	/**
	 * Shown for codes 2 and 3; levelThresh is shown for codes 4 and 5.
	 */
	private double tempDepthThresh = 0;
	private int levelThresh = 0;
	/**
	 * The three sets stay null until first read or added to; the getters then create empty sets.
	 */
	private HashSet leaves = null;
	// Sequence Stuff
	private int sequenceSelection = 0;
	private int numPositions = 0;
	private HashSet partitions = null;
	/**
	 * Kept true exactly when sequenceSelection is 5 by setSequenceSelection and both loaders;
	 * setOnlyStruct(true) also forces code 5.
	 */
	private boolean onlyStruct = false;
	private HashSet positions = null;
	// Misc
	private long seed = -1;
	/**
	 * Set true only by the loaders or setSaved; changes through the setters clear it.
	 */
	private boolean saved = false;
	
	
	public Query(String treeID) {
		// An empty ID makes the constructor generate one with base "Q_".
		this(treeID, "");
	}
	
	public Query(String treeID, String id) throws InvalidIDException {
		// this.id is still empty here, so an error from setTreeID names no query.
		if (!setTreeID(treeID)) {
			throw new InvalidIDException("Invalid tree ID.");
		}
		
		// id must not be null, since trim is called on it.
		id = id.trim().toUpperCase();
		if (CrimsonUtils.isEmpty(id)) {
			id = ObjectHandles.randomQueryID("Q_");
		} else if (ObjectHandles.containsQuery(id)) {
			// A taken ID is renamed, not rejected. Example: "MYQ" already present becomes "MYQ_"
			// plus random digits, uppercased.
			id = ObjectHandles.randomQueryID(id + "_");
		}
		this.id = id.toUpperCase();
		
		// Registration comes last, after the ID is final.
		ObjectHandles.addQuery(this);
	}

	
	public String getID() {
		return id.toUpperCase();
	}
	
	public void setNotes(String notes) {
		if (notes == null) {
			notes = "";
		}
		this.notes = notes;
		saved = false;
	}
	
	public String getNotes() {
		return notes;
	}
	
	public boolean setTreeID(String treeID) {
		if (CrimsonUtils.isEmpty(treeID)) {
			CrimsonUtils.printError("Trying to set query treeID to an empty value.");
			return false;
		} else if (!Database.isOpen()) {
			CrimsonUtils.printError("Can't create queries when no active database.");
			return false;
		} else if (ObjectHandles.containsTree(treeID)) {
			this.treeID = treeID.toUpperCase();
			saved = false;
			return true;
		} else {
			CrimsonUtils.printError("Invalid tree '" + treeID + "'. Tree ID not set for query: " + id);
		    return false;
		}
	}
	
	public String getTreeID() {
		return treeID.toUpperCase();
	}

	public void setLeafSelection(int leafSelection) {
		// An out-of-range code keeps the old value but still clears saved; the numeric setters
		// below follow the same pattern.
		if (leafSelection < 0 || leafSelection > 6) {
			CrimsonUtils.printError("Invalid leaf selection method, in Query.");
		} else {
			this.leafSelection = leafSelection;
		}
		saved = false;
	}
	
	public int getLeafSelection() {
		return leafSelection;
	}

	public String getLeafSelectionString() {
		switch (leafSelection) {
		      case 0 :
		         return "All";
		      case 1 :
		         return "Random";
		      case 2 :
		         return "Temp Depth [uniform, " +  tempDepthThresh + "]";
		      case 3 :
		         return "Temp Depth [weig, " +  tempDepthThresh + "]";
		      case 4 :
		         return "Level [uniform, " +  levelThresh + "]";
		      case 5 :
		         return "Level [weig, " +  levelThresh + "]";
		      case 6 :
		         return "Manual";
		      default :
		      	 return "";
		   }
	}
	
	public void setNumLeaves(int numLeaves) {
		if (numLeaves < 0) {
			CrimsonUtils.printError("Invalid number of leaves, in Query.");
		} else {
			this.numLeaves = numLeaves;
		}
		saved = false;
	}
	
	public int getNumLeaves() {
		return numLeaves;
	}
	
	public void setTempDepthThresh(double tempDepthThresh) {
		if (tempDepthThresh < 0) {
			CrimsonUtils.printError("Invalid Temporal Depth, in Query.");
		} else {
			this.tempDepthThresh = tempDepthThresh;
		}
		saved = false;
	}
	
	public double getTempDepthThresh() {
		return tempDepthThresh;
	}

	
	public void setLevelThresh(int levelThresh) {
		if (levelThresh < 0) {
			CrimsonUtils.printError("Invalid Level, in Query.");
		} else {
			this.levelThresh = levelThresh;
		}
		saved = false;
	}
	
	public int getLevelThresh() {
		return levelThresh;
	}
	
	
	public void setLeaves(HashSet leaves) {
		// Stores the caller's set itself, so later changes made by the caller show through without
		// clearing saved.
		this.leaves = leaves;
		saved = false;
	}
	
	public HashSet getLeaves() {
		// Returns the live set; adding to it directly leaves saved unchanged.
		if (leaves == null) {
			leaves = new HashSet();
		}
		return leaves;
	}
	
	public void setSequenceSelection(int sequenceSelection) {
		if (sequenceSelection < 0 || sequenceSelection > 5) {
			CrimsonUtils.printError("Invalid sequence selection method, in Query.");
		} else {
			this.sequenceSelection = sequenceSelection;
			// Code 5 ("None") turns onlyStruct on, any other valid code turns it off, and an
			// invalid code changes neither.
			if (sequenceSelection == 5) {
				onlyStruct = true;
			} else {
				onlyStruct = false;
			}
		}
		saved = false;
	}
	
	public int getSequenceSelection() {
		return sequenceSelection;
	}
	
	public String getSequenceSelectionString() {
		switch (sequenceSelection) {
	      case 0 :
	         return "All";
	      case 1 :
	         return "Random Codon (" + numPositions + ")";
	      case 2 :
	         return "Random Base Pair (" + numPositions + ")";
	      case 3 :
	         return "Manual Codon";
	      case 4 :
	         return "Manual Base Pair";
	      case 5 :
	         return "None";
	      default :
	      	 return "";
	   }
	}
	
	public void setNumPositions(int numPositions) {
		if (numPositions < 0) {
			CrimsonUtils.printError("Invalid number of positions (bp/codon), in Query.");
		} else {
			this.numPositions = numPositions;
		}
		saved = false;
	}
	
	public int getNumPositions() {
		return numPositions;
	}
	
	public void setPartitions(HashSet partitions) {
		this.partitions = partitions;
		saved = false;
	}
	
	public HashSet getPartitions() {
		if (partitions == null) {
			partitions = new HashSet();
		}
		return partitions;
	}
	
	public void setOnlyStruct(boolean onlyStruct) {
		this.onlyStruct = onlyStruct;
		// Passing false leaves sequenceSelection as it is, so it can still be 5.
		if (onlyStruct) {
			sequenceSelection = 5;
		}
		saved = false;
	}
	
	public boolean isOnlyStruct() {
		return onlyStruct;
	}
	
	public void setPositions(HashSet positions) {
		this.positions = positions;
		saved = false;
	}
	
	public HashSet getPositions() {
		if (positions == null) {
			positions = new HashSet();
		}
		return positions;
	}	
	
	public void setSeed(long seed) {
		if (seed < -1) {
			CrimsonUtils.printError("Invalid random number seed, in Query.");
		} else {
			this.seed = seed;
		}
		saved = false;
	}
	
	public long getSeed() {
		return seed;
	}
	
	public void setSaved(boolean saved) {
		this.saved = saved;
	}
	
	public boolean isSaved() {
		return saved;
	}
	
	
	public void addLeaf(String item) {
		if (leaves == null) {
			leaves = new HashSet();
		}
		leaves.add(item);
		saved = false;
	}

	public void addPartition(String item) {
		if (partitions == null) {
			partitions = new HashSet();
		}
		// Partition IDs are uppercased; leaves and positions are stored as given.
		partitions.add(item.toUpperCase());
		saved = false;
	}
	
	public void addPosition(String item) {
		if (positions == null) {
			positions = new HashSet();
		}
		positions.add(item);
		saved = false;
	}
	
	public void addPositions(String items) {
		if (positions == null) {
			positions = new HashSet();
		}
		// Splits on ':' and trims each token. Example: "1:5: 9" adds "1", "5" and "9". Only a
		// token exactly "0" warns, and it is still added.
		StringTokenizer tokens = new StringTokenizer(items, ":");
		while(tokens.hasMoreTokens ()) {
			String token = tokens.nextToken().trim();
			if (token.compareTo("0") == 0) {
			    CrimsonUtils.printWarning( "Position range begins at 1, not 0. This query will not run.");	
			}
		    positions.add(token);
		}
		saved = false;
	}
	
	// ****************************
	// MISC STUFF 
	// ****************************
	
	@Override
	public Object clone() {
		// Example: a copy of "Q_5" gets an ID like "Q_5_" plus random digits.
		return clone(ObjectHandles.randomQueryID(id + "_"));
	}
	
	public Object clone(String id) {
		// Building through the constructor registers the copy and checks the tree again, so this
		// throws if the tree is gone or no database is open.
		Query queryItem = new Query(treeID, id);
		queryItem.leafSelection = leafSelection;
		queryItem.numLeaves = numLeaves;
		queryItem.tempDepthThresh = tempDepthThresh;
		queryItem.levelThresh = levelThresh;
		// The sets are copied, so adding to one query's leaves, partitions or positions leaves the
		// other query as it was.
		queryItem.leaves = (leaves == null) ? null : new HashSet(leaves);
		queryItem.sequenceSelection = sequenceSelection;
		queryItem.onlyStruct = onlyStruct;
		queryItem.numPositions = numPositions;
		queryItem.partitions = (partitions == null) ? null : new HashSet(partitions);
		queryItem.positions = (positions == null) ? null : new HashSet(positions);
		queryItem.seed = seed;
		queryItem.notes = notes;
		// A copy has not been stored, so it starts unsaved.
		queryItem.saved = false;
		
		return queryItem;
	}
		
	/*************************************************************** 
	* Loads queries from a proxy string of ';'-separated fields,
	* thirteen fields per query. The leaf, partition and position
	* lists are ','-separated within their fields.
	***************************************************************/
	public static void dbLoadProxy(StringBuilder queries) {
		int i = 0;
		// The last character is never scanned into a field; when the string ends in ';' it is that
		// final separator.
		int len = queries.length() - 1;
		Query query; 
		while (i < len) {
			int iStart = i;
			// Each field is read up to the next ';', and the i++ after it skips that separator.
			while (i < len && queries.charAt(i) != ';') { i++; } // id
			String queryID = queries.substring(iStart, i); i++;
		
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			// The second field is the tree ID. Building the query here registers it, so its tree
			// must already be loaded, and a clashing ID is renamed.
			query = new Query(queries.substring(iStart, i), queryID); i++;			
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; } // notes
			query.notes = queries.substring(iStart, i); i++;
				
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			// A malformed number throws out of the loop, leaving this query and any earlier ones
			// registered.
			query.leafSelection = Integer.parseInt(queries.substring(iStart, i)); i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.numLeaves = Integer.parseInt(queries.substring(iStart, i)); i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.tempDepthThresh = Double.parseDouble(queries.substring(iStart, i)); i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.levelThresh = Integer.parseInt(queries.substring(iStart, i)); i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.sequenceSelection = Integer.parseInt(queries.substring(iStart, i)); i++;
			// onlyStruct is not stored in the proxy string; it is derived from the code.
			query.onlyStruct = query.sequenceSelection == 5;

			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.numPositions = Integer.parseInt(queries.substring(iStart, i)); i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			query.seed = Long.parseLong(queries.substring(iStart, i)); i++;		
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			// An empty list field leaves its set null.
			if (i > iStart) {
			    // Fields are assigned directly, bypassing the setters, so partition IDs are not
			    // uppercased here.
			    query.leaves = new HashSet(Arrays.asList(queries.substring(iStart, i).split(",")));
			} i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			if (i > iStart) {
			    query.partitions = new HashSet(Arrays.asList(queries.substring(iStart, i).split(",")));
			} i++;
			
			iStart = i; 
			while (i < len && queries.charAt(i) != ';') { i++; }
			if (i > iStart) {
			    query.positions = new HashSet(Arrays.asList(queries.substring(iStart, i).split(","))); 
			} i++;	
			
			// The constructor's setTreeID cleared saved, so it is set back to true once every
			// field is read.
			query.saved = true;
		}
	} // end dbLoadProxy()
	
	
	public static Object dbLoad(ArrayList row) {
		// Row columns: 0 ID, 1 tree ID, 2 notes, 3 to 9 numeric settings, 10 to 12 the leaf,
		// partition and position CLOBs.
		Query query = new Query(String.valueOf(row.get(1)), String.valueOf(row.get(0)));
		query.notes = String.valueOf(row.get(2));
		query.leafSelection = Integer.parseInt(String.valueOf(row.get(3)));
		query.numLeaves = Integer.parseInt(String.valueOf(row.get(4)));
		query.tempDepthThresh = Double.parseDouble(String.valueOf(row.get(5)));
		query.levelThresh = Integer.parseInt(String.valueOf(row.get(6)));
		query.sequenceSelection = Integer.parseInt(String.valueOf(row.get(7)));
		query.onlyStruct = query.sequenceSelection == 5;
		query.numPositions = Integer.parseInt(String.valueOf(row.get(8)));
		query.seed = Long.parseLong(String.valueOf(row.get(9)));
		
		try {
			// The setters clear saved, which is why saved is set true only after they succeed.
			query.setLeaves(Database.readClobSet(row.get(10)));
			query.setPartitions(Database.readClobSet(row.get(11)));
			query.setPositions(Database.readClobSet(row.get(12)));
		} catch (Exception e) {
			CrimsonUtils.printError("Error loading Query CLOBs.");
			CrimsonUtils.printError(e.getMessage());
			// The constructor has already registered the query, so it is dropped again.
			ObjectHandles.deleteQuery(query.getID());
			return null;
		} 
		
		query.saved = true;

		return query;
	} // end dbLoad()
	
	
	@Override
	public String toString() {
		// One " Name: value" line per field; a null set prints as "null".
		String out = "";
		out += " ID: " + id + "\n";
		out += " Tree ID: " + treeID + "\n";
		out += " Leaf Selection: " + getLeafSelectionString() + "\n";
		out += " Number Leaves: " + Integer.toString(numLeaves) + "\n";
		out += " Temporal Depth Thresh: " + Double.toString(tempDepthThresh) + "\n";
		out += " Level Thresh: " + Integer.toString(levelThresh) + "\n";
		out += " Leaves: " + leaves + "\n";
		out += " Sequence Selection: " + getSequenceSelectionString() + "\n";
		out += " Number Positions (bp/codon): " + Integer.toString(numPositions) + "\n";
		out += " Partitions: " + partitions + "\n";
		out += " Positions (bp/codon): " + positions + "\n";
		out += " Seed: " + Long.toString(seed) + "\n";
		out += " Notes: " + notes + "\n";
		out += " Saved: " + saved + "\n";
		
		return out;
	}
}
