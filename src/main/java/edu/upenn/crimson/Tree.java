package edu.upenn.crimson;

import edu.upenn.crimson.io.Database;
import edu.upenn.crimson.io.NexusFile;
import edu.upenn.crimson.io.Trees;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A phylogenetic tree: its stored statistics and notes, its partitions, and, once built from its
 * Newick string, its Species nodes. The sampling methods return new free (unregistered) trees
 * pruned to the chosen leaves, drawing from CrimsonUtils.random so a query seed repeats a run.
 */
public class Tree {

	private String id = "";
	private String notes = "";
	private String newick = null;
	private Species root = null;
	private ArrayList species = new ArrayList();
	private ArrayList partitions = new ArrayList();

	// statistics, stored in the TREES table
	private int numSpecies = 0;
	private int numLeaves = 0;
	private boolean binary = false;
	private boolean ultrametric = false;
	private int minLevel = 0;
	private int maxLevel = 0;
	private double minStemLength = 0;
	private double maxStemLength = 0;
	private double minTempDepth = 0;
	private double maxTempDepth = 0;

	/**
	 * A tree registered in ObjectHandles. The ID is trimmed and upper-cased.
	 */
	public Tree(String id) {
		this(id, true);
	}

	/**
	 * With register false the tree is free: it is kept in no list.
	 */
	public Tree(String id, boolean register) {
		this.id = id.trim().toUpperCase();
		if (register) {
			ObjectHandles.addTree(this);
		}
	}

	public String getID() {
		return id;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		setNotes(notes, true);
	}

	/**
	 * The in-memory notes change even when the TREES row is missing or the update fails.
	 */
	public void setNotes(String notes, boolean withSave) {
		this.notes = notes;
		if (!withSave) {
			return;
		}
		if (!Trees.dbContains(id)) {
			CrimsonUtils.printError("Tree (" + id + ") not in database, tree notes not updated.");
		} else if (!Database.execUpdate("UPDATE TREES SET notes = ? WHERE id = ?", notes, id)) {
			CrimsonUtils.printError("Error updating notes in tree " + id + ".");
		}
	}

	/**
	 * The Newick string, read from the TREES table when it is not held. "" when there is none.
	 */
	public String getNewick() {
		if (newick == null && Database.isOpen()) {
			ArrayList out = Database.sqlToArray("SELECT newick FROM TREES WHERE id = ?", id);
			if (out != null && out.size() > 0) {
				try {
					newick = Database.readClob(out.get(0));
				} catch (Exception e) {
					CrimsonUtils.printError("Error reading the newick string of tree " + id + ": " + e.getMessage());
				}
			}
		}
		return (newick == null) ? "" : newick;
	}

	public void setRoot(Species root) {
		this.root = root;
	}

	public Species getRoot() {
		return root;
	}

	/**
	 * Called by every Species constructed for this tree, so the list follows construction order.
	 */
	public void addSpecies(Species s) {
		species.add(s);
	}

	/**
	 * A partition is listed once, however often it is added.
	 */
	public void addPartition(Partition partition) {
		if (!partitions.contains(partition)) {
			partitions.add(partition);
		}
	}

	public ArrayList getPartitions() {
		return partitions;
	}

	public int getNumPartitions() {
		return partitions.size();
	}

	public boolean isBuilt() {
		return root != null;
	}

	/**
	 * Builds the Species structure from the Newick string.
	 */
	public void buildTree() {
		clearStructure();
		String text = getNewick();
		if (CrimsonUtils.isEmpty(text) || NexusFile.parseNewick(this, text) == null) {
			clearStructure();
			CrimsonUtils.printError("Unable to build tree " + id + " from its newick string.");
		}
	}

	/**
	 * Drops the Species structure and the held Newick string; the statistics stay.
	 */
	public void clearStructure() {
		root = null;
		species = new ArrayList();
		newick = null;
	}

	/**
	 * Sets the statistics as they were stored, without building the tree.
	 */
	public void setStats(int numSpecies, int numLeaves, boolean binary, boolean ultrametric,
			int minLevel, int maxLevel, double minStemLength, double maxStemLength,
			double minTempDepth, double maxTempDepth) {
		this.numSpecies = numSpecies;
		this.numLeaves = numLeaves;
		this.binary = binary;
		this.ultrametric = ultrametric;
		this.minLevel = minLevel;
		this.maxLevel = maxLevel;
		this.minStemLength = minStemLength;
		this.maxStemLength = maxStemLength;
		this.minTempDepth = minTempDepth;
		this.maxTempDepth = maxTempDepth;
	}

	/**
	 * Builds the tree if needed, sets the level and temporal depth of every node, then the
	 * statistics. Levels and temporal depths are taken over the leaves, stem lengths over every
	 * node but the root.
	 */
	public void computeStats() {
		if (!isBuilt()) {
			buildTree();
		}
		ArrayList nodes = getSpeciesList();
		setStats(nodes.size(), 0, true, true, 0, 0, 0, 0, 0, 0);
		boolean firstStem = true;
		for (int i = 0; i < nodes.size(); i++) {
			Species s = (Species)nodes.get(i);
			s.computeLevel();
			s.computeTempDepth();
			binary &= s.isBinary();
			if (!s.isRoot()) {
				minStemLength = firstStem ? s.getStemLength() : Math.min(minStemLength, s.getStemLength());
				maxStemLength = firstStem ? s.getStemLength() : Math.max(maxStemLength, s.getStemLength());
				firstStem = false;
			}
			if (s.isLeaf()) {
				boolean first = (numLeaves++ == 0);
				minLevel = first ? s.getLevel() : Math.min(minLevel, s.getLevel());
				maxLevel = first ? s.getLevel() : Math.max(maxLevel, s.getLevel());
				minTempDepth = first ? s.getTempDepth() : Math.min(minTempDepth, s.getTempDepth());
				maxTempDepth = first ? s.getTempDepth() : Math.max(maxTempDepth, s.getTempDepth());
			}
		}
		// every leaf at the same temporal depth, allowing for rounding in the sums
		ultrametric = (maxTempDepth - minTempDepth) <= 1e-6 * Math.max(1.0, Math.abs(maxTempDepth));
	}

	public int getNumSpecies() {
		return numSpecies;
	}

	public int getNumLeaves() {
		return numLeaves;
	}

	public boolean isBinary() {
		return binary;
	}

	public boolean isUltrametric() {
		return ultrametric;
	}

	public int getMinLevel() {
		return minLevel;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	public double getMinStemLength() {
		return minStemLength;
	}

	public double getMaxStemLength() {
		return maxStemLength;
	}

	public double getMinTempDepth() {
		return minTempDepth;
	}

	public double getMaxTempDepth() {
		return maxTempDepth;
	}

	/**
	 * Every node in tree order, root first.
	 */
	public ArrayList getSpeciesList() {
		return new ArrayList(species);
	}

	/**
	 * The leaves in tree order.
	 */
	public ArrayList getLeaves() {
		ArrayList leaves = new ArrayList();
		for (Iterator i = species.iterator(); i.hasNext(); ) {
			Species s = (Species)i.next();
			if (s.isLeaf()) {
				leaves.add(s);
			}
		}
		return leaves;
	}

	public String toNewick(boolean incInternal) {
		return toNewick(incInternal, true);
	}

	/**
	 * The tree in Newick form without the closing ';', labels unquoted as Species.printNexus
	 * writes them. Internal labels are written only with incInternal, branch lengths only with
	 * withLengths.
	 */
	public String toNewick(boolean incInternal, boolean withLengths) {
		if (root == null) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		appendNewick(root, out, incInternal, withLengths);
		return out.toString();
	}

	@Override
	public String toString() {
		String out = "";
		out += "Tree: " + id + "\n";
		out += "Partitions: " + getNumPartitions() + "\n";
		out += "Species: " + numSpecies + "\n";
		out += "Leaves: " + numLeaves + "\n";
		out += "Binary: " + (binary ? "yes" : "no") + "\n";
		out += "Ultrametric: " + (ultrametric ? "yes" : "no") + "\n";
		out += "Level: " + minLevel + " - " + maxLevel + "\n";
		out += "Stem Length: " + minStemLength + " - " + maxStemLength + "\n";
		out += "Temporal Depth: " + minTempDepth + " - " + maxTempDepth + "\n";
		if (!CrimsonUtils.isEmpty(notes)) {
			out += "Notes: " + notes + "\n";
		}
		return out;
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// sampling
	// /////////////////////////////////////////////////////////////////////////////////

	/**
	 * n distinct leaves chosen at random.
	 */
	public Tree randomSample(int n) {
		ArrayList leaves = builtLeaves();
		if (!canSample(n, leaves.size(), "leaves")) {
			return null;
		}
		return prune(choose(leaves, n));
	}

	public Tree uniformSampleByTempDepth(double tempDepth, int n) {
		return sampleGroups(groups(tempDepth, -1), n, false);
	}

	public Tree weightedSampleByTempDepth(double tempDepth, int n) {
		return sampleGroups(groups(tempDepth, -1), n, true);
	}

	public Tree uniformSampleByLevel(int level, int n) {
		return sampleGroups(groups(0, level), n, false);
	}

	public Tree weightedSampleByLevel(int level, int n) {
		return sampleGroups(groups(0, level), n, true);
	}

	/**
	 * The named leaves. An ID that names no leaf is an error.
	 */
	public Tree manualSampleByID(List ids) {
		ArrayList leaves = builtLeaves();
		HashMap byID = new HashMap();
		for (Iterator i = leaves.iterator(); i.hasNext(); ) {
			Species s = (Species)i.next();
			byID.put(s.getID(), s);
		}
		ArrayList chosen = new ArrayList();
		for (Iterator i = ids.iterator(); i.hasNext(); ) {
			String leafID = String.valueOf(i.next()).trim().toUpperCase();
			if (!byID.containsKey(leafID)) {
				CrimsonUtils.printError("Leaf '" + leafID + "' not found in tree " + id + ".");
				return null;
			}
			chosen.add(byID.get(leafID));
		}
		if (!canSample(chosen.size(), leaves.size(), "leaves")) {
			return null;
		}
		return prune(chosen);
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// private
	// /////////////////////////////////////////////////////////////////////////////////

	private ArrayList builtLeaves() {
		if (!isBuilt()) {
			computeStats();
		}
		return getLeaves();
	}

	private boolean canSample(int n, int available, String what) {
		if (n < 1 || n > available) {
			CrimsonUtils.printError("Can not sample " + n + " " + what + " from tree " + id
					+ ", which has " + available + ".");
			return false;
		}
		return true;
	}

	/**
	 * n distinct items drawn at random, in drawing order.
	 */
	private static ArrayList choose(List items, int n) {
		ArrayList pool = new ArrayList(items);
		ArrayList chosen = new ArrayList();
		for (int i = 0; i < n; i++) {
			chosen.add(pool.remove(CrimsonUtils.random.nextInt(pool.size())));
		}
		return chosen;
	}

	/**
	 * Groups the leaves by cutting the tree at a temporal depth, or at a level when level is not
	 * negative: a leaf's group is its highest ancestor at or below the cut, or the leaf itself
	 * when it is above the cut. Groups keep the order of their first leaf.
	 */
	private LinkedHashMap groups(double tempDepth, int level) {
		ArrayList leaves = builtLeaves();
		LinkedHashMap groups = new LinkedHashMap();
		for (Iterator i = leaves.iterator(); i.hasNext(); ) {
			Species leaf = (Species)i.next();
			Species group = leaf;
			for (Species a = leaf; a != null; a = a.getParent()) {
				if ((level < 0) ? a.getTempDepth() >= tempDepth : a.getLevel() >= level) {
					group = a;
				}
			}
			if (!groups.containsKey(group)) {
				groups.put(group, new ArrayList());
			}
			((ArrayList)groups.get(group)).add(leaf);
		}
		return groups;
	}

	/**
	 * Chooses n distinct groups, uniformly or with weight equal to their leaf count, then one
	 * random leaf from each.
	 */
	private Tree sampleGroups(LinkedHashMap groups, int n, boolean weighted) {
		if (!canSample(n, groups.size(), "groups")) {
			return null;
		}
		ArrayList pool = new ArrayList(groups.values());
		ArrayList chosen = new ArrayList();
		for (int i = 0; i < n; i++) {
			int pick = 0;
			if (weighted) {
				int total = 0;
				for (Iterator g = pool.iterator(); g.hasNext(); ) {
					total += ((ArrayList)g.next()).size();
				}
				int r = CrimsonUtils.random.nextInt(total);
				while (r >= ((ArrayList)pool.get(pick)).size()) {
					r -= ((ArrayList)pool.get(pick++)).size();
				}
			} else {
				pick = CrimsonUtils.random.nextInt(pool.size());
			}
			ArrayList group = (ArrayList)pool.remove(pick);
			chosen.add(group.get(CrimsonUtils.random.nextInt(group.size())));
		}
		return prune(chosen);
	}

	/**
	 * A free copy holding the chosen leaves and their ancestors, with one-child nodes collapsed
	 * and depths and levels recomputed.
	 */
	private Tree prune(List leaves) {
		Set keep = Collections.newSetFromMap(new IdentityHashMap());
		for (Iterator i = leaves.iterator(); i.hasNext(); ) {
			for (Species s = (Species)i.next(); s != null && keep.add(s); s = s.getParent()) {
				;
			}
		}
		Tree tree = new Tree(id, false);
		tree.setRoot(copy(root, keep, tree));

		ArrayList nodes = tree.getSpeciesList();
		for (int i = 0; i < nodes.size(); i++) {
			Species s = (Species)nodes.get(i);
			if (s.numChildren() == 1) {
				Species child = s.getChildren()[0];
				s.collapse();
				if (s == tree.getRoot()) {
					tree.setRoot(child);
				}
			}
		}
		tree.species = walk(tree.getRoot(), new ArrayList());
		tree.computeStats();
		return tree;
	}

	private static Species copy(Species s, Set keep, Tree tree) {
		Species c = s.copy(tree);
		for (int i = 0; i < s.numChildren(); i++) {
			if (keep.contains(s.getChildren()[i])) {
				c.addChild(copy(s.getChildren()[i], keep, tree));
			}
		}
		return c;
	}

	/**
	 * The nodes under s in tree order, s first.
	 */
	private static ArrayList walk(Species s, ArrayList out) {
		out.add(s);
		for (int i = 0; i < s.numChildren(); i++) {
			walk(s.getChildren()[i], out);
		}
		return out;
	}

	private static void appendNewick(Species s, StringBuffer out, boolean incInternal, boolean withLengths) {
		if (!s.isLeaf()) {
			out.append("(");
			for (int i = 0; i < s.numChildren(); i++) {
				out.append(i > 0 ? "," : "");
				appendNewick(s.getChildren()[i], out, incInternal, withLengths);
			}
			out.append(")");
		}
		if (s.isLeaf() || incInternal) {
			out.append(s.getID());
		}
		if (withLengths) {
			out.append(":").append(s.getStemLength());
		}
	}
}
