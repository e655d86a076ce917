/*
 * A node of a rooted species tree, holding a parent link, a growable child array, a stem length,
 * and derived values for level and temporal depth. Identity is the trimmed, upper-cased id, which
 * equals, hashCode and compareTo all use. Depth and level are filled top-down, either one node at
 * a time with computeTempDepth and computeLevel, which read the parent's values, or for a whole
 * subtree with setTempDepth_Level. collapse splices out single-child nodes, and printNexus and
 * printTree render a subtree as text.
 */
package edu.upenn.crimson;

import java.util.HashSet;
import java.util.Iterator;

public class Species implements Comparable {

    private String id = "";
    private int level = 0;
    private double stemLength = 0.0;
    private double tempDepth = 0.0;
    private Species parent = null;
    private Species[] children = null;
    private int childIndex = -1;

    public Species(int id, Tree tree) {
	this(String.valueOf(id), tree);
    }

    public Species(String id, Tree tree) {
	this(id, 0.0, 0, tree);
    }

    /**
     * The id is normalised, so " ab " and "AB" name the same species. When tree is not null, the
     * new node is registered with it.
     */
    public Species(String id, double stemLength, int level, Tree tree) {
	this.id = id.trim().toUpperCase();
	this.stemLength = stemLength;
	this.level = level;
	if (tree != null)
	    tree.addSpecies(this);
    }
    
    public void setID(String id) {
	this.id = id.trim().toUpperCase();
    }

    public String getID() {
	return id;
    }
    
    public void setStemLength(double stemLength) {
	this.stemLength = stemLength;
    }

    public double getStemLength() {
	return stemLength;
    }

    public void setTempDepth(double tempDepth) {
	this.tempDepth = tempDepth;
    }

    public double getTempDepth() {
	return tempDepth;
    }

    public void setLevel(int level) {
	this.level = level;
    }

    public int getLevel() {
	return level;
    }

    public void setParent(Species parent) {
	this.parent = parent;
    }

    public Species getParent() {
	return parent;
    }

    public Species[] getChildren() {
	return children;
    }

    /**
     * Reads the parent's current depth, so parents must be computed before their children. A root
     * gets 0 rather than its stem length.
     */
    public void computeTempDepth() {
	if (parent == null)
	    tempDepth = 0;
	else
	    tempDepth = parent.getTempDepth() + stemLength;
    }

    public void computeLevel() {
	if (parent == null)
	    level = 0;
	else
	    level = parent.getLevel() + 1;
    }

    /**
     * A recursive top-down pass. Called as (0.0, 0) on a root with stem 1.0 whose child has stem
     * 2.5, the root gets depth 1.0 and level 0, and the child gets depth 3.5 and level 1.
     */
    public void setTempDepth_Level(double parentLength, int level) {
	tempDepth = parentLength + stemLength;
	this.level = level;

	if (children != null) {
	    for (int i=0; i<children.length; i++)
		children[i].setTempDepth_Level(tempDepth, level+1);
	}
    }

    /**
     * Grows the array by one slot on each call and sets the child's parent link, so callers need
     * not call setParent.
     */
    public void addChild(Species child) {
	if (numChildren() == 0)
	    children = new Species[1];
	else {
	    Species[] tmp = new Species[children.length + 1];
	    System.arraycopy(children, 0, tmp, 0, children.length);
	    children = tmp;
	}
	children[children.length - 1] = child;
	child.parent = this;
    }

    /**
     * Copies every entry that is not the same object into an array one slot shorter, then clears
     * the child's parent link.
     */
    public void removeChild(Species child) {
	if (children == null)
	    return;
	else if (children.length == 1)
	    children = null;
	else {
	    Species[] tmp = new Species[children.length - 1];
	    int j = 0;
	    for (int i=0; i<children.length; i++) {
		if (children[i] != child)
		    tmp[j++] = children[i];
	    }
	    children = tmp;
	}
	child.parent = null;
    }

    public int numChildren() {
	if (children == null)
	    return 0;
	else
	    return children.length;
    }

    /**
     * Siblings go into a HashSet, so they are compared by id rather than by object.
     */
    public HashSet getSiblings() {
	HashSet siblings = new HashSet();

	if (parent == null)
	    return siblings;

	for (int i=0; i<parent.children.length; i++) {
	    Species sibling = parent.children[i];
	    if (sibling != this)
		siblings.add(sibling);
	}
	
	return siblings;
    }

    public boolean isLeaf() {
	if (children == null)
	    return true;
	else
	    return false;
    }

    public boolean isRoot() {
	if (parent == null)
	    return true;
	else
	    return false;
    }

    public boolean isBinary() {
	if (isLeaf() || numChildren() == 2)
	    return true;
	else
	    return false;
    }

    public int hashCode() {
	return id.hashCode();
    }
    
    public boolean equals(Object obj) {
	if (obj == null || !((Species)obj).getID().equals(id))
	    return false;
	else
	    return true;
    }

    public int compareTo(Object obj) {
	return id.compareTo(((Species)obj).id);
    }

    /**
     * Only the id and stem length carry over; the copy starts at level 0 with no parent or
     * children.
     */
    public Species copy(Tree tree) {
	return new Species(id, stemLength, 0, tree);
    }
    
    public String toStringFull() {
	String out = "";

	out += "ID: " + id + "\n";
	out += "Level: " + level + "\n";
	out += "Stem Length: " + stemLength + "\n";
	out += "Temporal Depth: " + tempDepth + "\n";
	
	if (parent != null) {
	    out += "Parent: " + parent.id + "\n";
	    out += "Siblings: ";
	    Iterator i = getSiblings().iterator();
	    while(i.hasNext()) {
		Species sibling = (Species)i.next();
		if (sibling.id != id)
		    out += sibling.id + ",";
	    }
	    out += "\n";
	}
	else {
	    out += "Parent: null \n";
	    out += "Siblings: none \n";
	}

	if (children != null) {
	    out += "Children: ";
	    for (int i=0; i<children.length; i++)
		out += children[i].id + ",";
	    out += "\n";
	}
	else
	    out += "Children: none \n";
	
	return out;
    }
    
    public String toString() {
	String out = "";

	out += id + "  [" + level + ", " + tempDepth + "]\n";
	return out;
    }

    /**
     * Only a node with exactly one child collapses. Under a parent, the child moves up and the two
     * stems are summed, so 2.0 plus 1.5 gives 3.5. At the root, the child gets stem 0 and no
     * parent. Returns true only when a splice happened.
     */
    public boolean collapse() {
	if (isLeaf()) {
	    return false;
	}

	if (numChildren() == 1) {
	    Species child = children[0];

	    if (parent == null) {
		child.setStemLength(0.0);
		child.setParent(null);
	    }
	    else {
		child.setStemLength(stemLength + child.getStemLength());
		parent.addChild(child);
		parent.removeChild(this);
	    }
	    
	    return true;
	}
	else
	    return false;
    }

    /**
     * Starts a cursor over the children: call this first, then hasNextChild and nextChild. A leaf
     * gets -1, so hasNextChild returns false without reading the null array.
     */
    public void resetChildIndex() {
	if (numChildren() > 0)
	    childIndex = 0;
	else
	    childIndex = -1;
    }

    public boolean firstChild() {
	if (childIndex == 0)
	    return true;
	else
	    return false;
    }

    public boolean hasNextChild() {
	if (childIndex > -1 && childIndex < children.length)
	    return true;
	else
	    return false;
    }
    
    public Species nextChild() {
	if (childIndex > -1 && childIndex < children.length) {
	    childIndex++;
	    return children[childIndex-1];
	}
	else
	    return null;
    }

    /**
     * Writes nested parenthesised text with the children first and then this node, for example
     * (A:1.0, B:2.0)C:0.5.
     */
    public String printNexus() {
	String out = "";

	if (!isLeaf()) {
	    out += "(";

	    out += children[0].printNexus();
	    for (int i=1; i<children.length; i++) {
		out += ", " + children[i].printNexus();
	    }

	    out += ")";
	}

	out += id + ":" + stemLength;

	return out;
    }
    
    public String printTree(String indent) {
	String out = "";
	
	out += level + " " + indent + id + ": " + tempDepth + " : " + stemLength + "\n";
	
	if (children != null) {
	    for (int i=0; i<children.length; i++) {
		out += children[i].printTree(indent + ".  ");
	    }
	}

	return out;
    }
}
