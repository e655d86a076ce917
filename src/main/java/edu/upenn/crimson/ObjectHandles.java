/*
 * Keeps one program-wide, static registry of trees, partitions, models and queries, each in a map
 * keyed by ID. Trees, models and queries are also mirrored into Swing list or table models so the
 * interface can show them. Each add method rejects an ID already present, stores the object, then
 * appends it to that kind's list and table. Lookups uppercase the ID they are given, so callers
 * may pass any case. Partition and Query constructors register themselves through addPartition and
 * addQuery, and buildLists fills every pool from storage in dependency order.
 */
package edu.upenn.crimson;

import edu.upenn.crimson.io.Models;
import edu.upenn.crimson.io.Partitions;
import edu.upenn.crimson.io.Queries;
import edu.upenn.crimson.io.Trees;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

public class ObjectHandles {
	/**
	 * Maps tree ID to Tree. Lookups uppercase the key, so a tree is found only if its stored ID is
	 * uppercase.
	 */
	private static HashMap treePool = new HashMap();
	/**
	 * Tree IDs in the order they were added, for combo boxes; addTree and clearTreeLists keep it
	 * in step with treePool.
	 */
	private static DefaultComboBoxModel treeList = new DefaultComboBoxModel();
	/**
	 * One row per tree added through addTree.
	 */
	private static TreeTableModel treeTableModel = new TreeTableModel();
	
	/**
	 * Partitions have only this map, with no list or table mirror.
	 */
	private static HashMap partitionPool = new HashMap();
	
	/**
	 * Maps model ID to Model; modelList and modelTableModel mirror it for display.
	 */
	private static HashMap modelPool = new HashMap();
	private static DefaultComboBoxModel modelList = new DefaultComboBoxModel();
	private static ModelTableModel modelTableModel = new ModelTableModel();
	
	/**
	 * Queries have a table mirror but no combo-box list.
	 */
	private static HashMap queryPool = new HashMap();
	private static QueryTableModel queryTableModel = new QueryTableModel();
	
	
	/**
	 * Returns the live map, not a copy, so changes made through it skip the list and table models.
	 */
	public static HashMap getTreePool() {
		return treePool;
	}

	public static DefaultComboBoxModel getTreeList() {
		return treeList;
	}

	public static TreeTableModel getTreeTableModel() {
		return treeTableModel;
	}
	
	

	public static HashMap getPartitionPool() {
		return partitionPool;
	}
	

	public static HashMap getModelPool() {
		return modelPool;
	}

	public static DefaultComboBoxModel getModelList() {
		return modelList;
	}

	public static ModelTableModel getModelTableModel() {
		return modelTableModel;
	}
	

	public static HashMap getQueryPool() {
		return queryPool;
	}
	
	public static QueryTableModel getQueryTableModel() {
		return queryTableModel;
	}
	
	
	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ********************             MISC               ********************
	 * ************************************************************************	 
	 * ************************************************************************
	 */


	public static void clearLists() {
		// Each clear empties one kind on its own, so the order here does not matter.
		clearTreeLists();
		clearPartitionLists();
		clearModelLists();
		clearQueryLists();
	}

	/**
	 * Trees load before queries because a query can be built only when its tree ID is already in
	 * the tree pool, and models before partitions so each partition finds its model. The query
	 * lists are emptied first, since Queries.load only adds and a query loaded twice is renamed.
	 */
	public static void buildLists() {		
		Trees.loadAll();
		Models.loadAll();
		Partitions.loadAll();
		clearQueryLists();
		Queries.load("");
	}
	
	
	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ********************             TREE               ********************
	 * ************************************************************************	 
	 * ************************************************************************
	 */

	public static void clearTreeLists() { 
		// All three are cleared together so the pool, the combo list and the table never disagree.
		treePool.clear();
		treeList.removeAllElements();
		treeTableModel.removeAllRows();
	}
	
	public static void addTree(Tree tree) {
		// containsTree uppercases, so the duplicate test ignores case; the first tree with an ID
		// wins and later ones are reported and dropped.
		if (containsTree(tree.getID())) {
			CrimsonUtils.printError("Duplicate tree ID '" + tree.getID() + "' not added to treePool");
			return;
		}

		// The key is getID() exactly as returned; nothing is uppercased here.
		treePool.put(tree.getID(), tree);	
		treeList.addElement(tree.getID());
		treeTableModel.addRow(tree);
	}

	public static boolean containsTree(String id) {
		// An ID that CrimsonUtils.isEmpty treats as empty is never reported as present.
		if (CrimsonUtils.isEmpty(id)) {
			return false;
		}
		return treePool.containsKey(id.toUpperCase());
	}
	
	public static Tree getTree(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return null;
		}
		return (Tree)treePool.get(id.toUpperCase());
	}

	public static Set getTrees() {
		// A live key view: removals from the map show up in it.
		return treePool.keySet();
	}
	
	public static Iterator treeIterator() {
		// Follows HashMap order, not the order trees were added.
		return treePool.values().iterator();
	}

	/**
	 * Appends the absolute value of a random long to base and redraws until the ID is unused, then
	 * uppercases it. Example: base "t_" and draw 42 give "T_42". Math.abs(Long.MIN_VALUE) stays
	 * negative, so that one draw yields a '-' in the suffix.
	 */
	public static String randomTreeID(String base) {
		String id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		// containsTree uppercases, so this check matches the uppercased ID that is returned.
		while (containsTree(id)) {
			id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		}
		return id.toUpperCase();
	}
	
	
	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ********************          PARTITION             ********************
	 * ************************************************************************	 
	 * ************************************************************************
	 */

	public static void clearPartitionLists() { 
		partitionPool.clear();
	}

	public static void addPartition(Partition partition) {
		// Same rule as addTree: an ID already present, in any case, is reported and skipped.
		if (containsPartition(partition.getID())) {
			CrimsonUtils.printError("Duplicate partitition ID '" + partition.getID() + "' not added to partitionPool");
			return;
		}

		partitionPool.put(partition.getID(), partition);
	}

	public static boolean containsPartition(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return false;
		}
		return partitionPool.containsKey(id.toUpperCase());
	}

	public static Partition getPartition(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return null;
		}
		return (Partition)partitionPool.get(id.toUpperCase());
	}

	public static Set getPartitions() {
		return partitionPool.keySet();
	}

	public static Iterator partitionIterator() {
		return partitionPool.values().iterator();
	}
	
	
	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ********************           MODEL                ********************
	 * ************************************************************************	 
	 * ************************************************************************
	 */

	public static void clearModelLists() { 
		modelPool.clear();
		modelList.removeAllElements();
		modelTableModel.removeAllRows();
	}

	public static void addModel(Model model) {
		if (containsModel(model.getID())) {
			CrimsonUtils.printError("Duplicate model ID '" + model.getID() + "' not added to modelPool");
			return;
		}

		modelPool.put(model.getID(), model);	
		modelList.addElement(model.getID());
		modelTableModel.addRow(model);
	}
	
	/**
	 * Removes the model from the pool and the combo list. The table is then cleared and rebuilt
	 * from the models that remain, so its rows may come back in a different, HashMap order.
	 */
	public static void deleteModel(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return;
		} else if (!containsModel(id)) {
			return;
		}
		
		// The ID is uppercased before removal so it matches keys stored in uppercase.
		id = id.toUpperCase();
		modelPool.remove(id);
		// removeElement matches by equals, so only an entry whose string equals the uppercased ID
		// is removed.
		modelList.removeElement(id);
		modelTableModel.removeAllRows();

		// repopulate modelTableModel
		Iterator i = modelPool.values().iterator();
		while (i.hasNext()) {
			modelTableModel.addRow((Model)i.next());
		}
	}

	public static boolean containsModel(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return false;
		}
		// Every other model method, including deleteModel's guard, uses this case-insensitive
		// test.
		return modelPool.containsKey(id.toUpperCase());
	}

	public static Model getModel(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return null;
		}
		return (Model)modelPool.get(id.toUpperCase());
	}

	public static Set getModels() {
		return modelPool.keySet();
	}
	
	public static Iterator modelIterator() {
		return modelPool.values().iterator();
	}
	
	/**
	 * Works like randomTreeID, checking against the model pool.
	 */
	public static String randomModelID(String base) {
		String id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		while (containsModel(id)) {
			id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		}
		return id.toUpperCase();
	}

	
	/*
	 * ************************************************************************
	 * ************************************************************************
	 * ********************            QUERY               ********************
	 * ************************************************************************	 
	 * ************************************************************************
	 */

	public static void clearQueryLists() { 
		queryPool.clear();
		queryTableModel.removeAllRows();
	}

	/**
	 * A duplicate ID is reported and skipped, so the rejected query never gets a table row.
	 */
	public static void addQuery(Query query) {
		if (containsQuery(query.getID())) {
			CrimsonUtils.printError("Duplicate query ID '" + query.getID() + "' not added to queryPool");
			return;
		}

		queryPool.put(query.getID(), query);	
		queryTableModel.addRow(query);
	}

	/**
	 * Removes the query from the pool, then rebuilds the whole table from the queries that remain.
	 */
	public static void deleteQuery(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return;
		} else if (!containsQuery(id)) {
			return;
		} 

		// Uppercased so it matches the key that containsQuery has just found.
		queryPool.remove(id.toUpperCase());
		queryTableModel.removeAllRows();

		// repopulate queryTableModel
		Iterator i = queryPool.values().iterator();
		while (i.hasNext()) {
			queryTableModel.addRow((Query)i.next());
		}
	}

	public static boolean containsQuery(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return false;
		}
		return queryPool.containsKey(id.toUpperCase());
	}

	public static Query getQuery(String id) {
		if (CrimsonUtils.isEmpty(id)) {
			return null;
		}
		return (Query)queryPool.get(id.toUpperCase());
	}

	public static Set getQueries() {
		return queryPool.keySet();
	}

	public static Iterator queryIterator() {
		return queryPool.values().iterator();
	}
	
	/**
	 * Works like randomTreeID against the query pool. Query's constructor and clone use it to give
	 * new or clashing queries a fresh ID.
	 */
	public static String randomQueryID(String base) {
		String id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		while (containsQuery(id)) {
			id = base + Long.toString(Math.abs(CrimsonUtils.random.nextLong()));
		}
		return id.toUpperCase();
	}
}
