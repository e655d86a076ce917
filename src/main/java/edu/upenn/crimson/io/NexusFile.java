/*
 * Reads Nexus files in three ways. loadNewick finds the first tree line and turns its Newick text
 * into an in-memory Tree with parseNewick. load stores a new tree and a new partition in the
 * database: the tree line goes into the trees table, and each MATRIX row of a DATA/CHARACTERS or
 * CRIMSON block goes into part_data. After that it rebuilds the ObjectHandles lists and returns
 * the handle for treeID. append does the same as load for the data blocks only, against a tree
 * already in memory. doQuote wraps IDs in single quotes, and load, append and Partitions use it to
 * build SQL literals.
 */
package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Species;
import edu.upenn.crimson.Tree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Reads Nexus format file, reads the newick string from a tree in the file, and creates a crimson
 * tree from this.
 */
public class NexusFile
{
	// /////////////////////////////////////////////////////////////////////////////////
	// public
	// /////////////////////////////////////////////////////////////////////////////////

	/**
	 * Reads a Nexus file and builds the tree from the string representation
	 *
	 * @param filename
	 * @return a crimson Tree object
	 */
	public static Tree loadNewick(String filename)
	{
		// An empty name returns null without a message, unlike the file checks below, which print
		// an error.
		if( CrimsonUtils.isEmpty(filename) )
			return null;

		File file = new File(filename);
		if( !file.exists() || !file.isFile() )
		{
			CrimsonUtils.printError("Invalid NEXUS file: " + filename);
			return null;
		}

		// try-with-resources closes the reader on every exit path, including the break after the
		// first tree.
		try( BufferedReader bReader = new BufferedReader(new FileReader(file)) )
		{
			String line = null;
			Tree tree = null;

			while( (line = bReader.readLine()) != null )
			{
				line = line.trim();

				// Only lines starting with exactly "tree" or "TREE" match, so a "Tree" line is
				// skipped. Everything after the first '=' is passed on, including a trailing ';',
				// which parseNewick treats as the end. With no '=', indexOf gives -1, start
				// becomes 0 and the whole line is parsed.
				if( line.startsWith("tree") || line.startsWith("TREE") )
				{
					int start = line.indexOf("=") + 1;
					line = line.substring(start);

					// If no tree line is found, tree stays null and null is returned.
					tree = parseNewick(new Tree(file.getName(), false), line);
					break;// just read first tree
				}
			}
			return tree;
		}
		catch( FileNotFoundException e )
		{
			CrimsonUtils.printError("File not found: " + e.getMessage());
			CrimsonUtils.printError(e.getMessage());
			return null;
		}
		catch( IOException e )
		{
			CrimsonUtils.printError("Error reading file: " + filename);
			CrimsonUtils.printError(e.getMessage());
			return null;
		}
	}

	/**
	 * Returns the index of the first delimiter (',', ')', '(', space, ';' or ':') after start, or
	 * the string's length when none follows, so substring(start, result) is the label. Scanning
	 * begins at start + 1, so the character at start always belongs to the label. For
	 * "(A:0.5,B);" and start 1 it returns 2, giving "A".
	 */
	private static int findLabelEnd(String newick, int start)
	{
		int end = start + 1;
		int lenNewick = newick.length();

		// Stops at the first delimiter, so a stem length such as "0.5" in ":0.5)" ends at the ')'.
		while( end < lenNewick )
		{
			char c = newick.charAt(end);
			if( c == ',' || c == ')' || c == '(' || c == ' ' || c == ';' || c == ':' )
				break;
			end++;
		}
		return end;
	}

	/**
	 * parses a newick string into a Tree object.
	 *
	 * @param tree the tree to constuct from the newick string
	 * @return the Tree (same one passed in)
	 */
	public static Tree parseNewick(Tree tree)
	{
		// Reparses the Newick text the tree already holds and replaces its current structure.
		return parseNewick(tree, tree.getNewick());
	}

	/**
	 * parses a newick string into a Tree object.
	 *
	 * @param tree
	 * @return the Tree (same one passed in)
	 */
	public static Tree parseNewick(Tree tree, String newick)
	{
		// Clearing the root first makes the first '(' become the new root, so old nodes are not
		// extended.
		tree.setRoot(null);

		Species curSpecies = null;
		Species curParent = null;
				
		// The whole string is parsed, and a ';' ends the tree where there is one, so the Newick
		// stored without its ';' parses as the TREE line it came from.
		int id = 0, lenNewick = newick.length();

		// Only the totals of '(' and ')' are compared here. An order such as ")(" passes this test
		// and is caught instead by the null check on ')' below, because curSpecies is still null
		// at position 0.
		int cnt = 0;
		for( int i = 0; i < lenNewick; i++ )
		{
			if( newick.charAt(i) == '(' )
				cnt++;
			else if( newick.charAt(i) == ')' )
				cnt--;
		}

		if( cnt != 0 )
		{
			CrimsonUtils.printError("Unbalanced parenthesis in the input tree string");
			return null;
		}

		// head walks the string one token at a time; headSave marks where the token read by
		// findLabelEnd began.
		int head = 0;
		int headSave = -1;

		while( head < lenNewick )
		{
			char c = newick.charAt(head);

			if( c == ' ' )
			{
				head++;
				continue;
			}

			// Each '(' creates an internal node named "T-" plus a running counter, so the first is
			// T-0. A label just after its closing ')' can rename it later.
			if( c == '(' )
			{// add species
				Species newSpecies = new Species("T-" + id++, tree);

				if( tree.getRoot() == null )
				{
					tree.setRoot(newSpecies);
					curParent = null;
				}
				else
				{
					// If the previous character is '(', as in "((", the new group is the first
					// child of the group just opened. Otherwise it follows a ',' and is added as a
					// sibling under curParent.
					if( newick.charAt(head - 1) == '(' )
						curSpecies.addChild(newSpecies);
					else
						curParent.addChild(newSpecies);
				}

				curSpecies = newSpecies;
				head++;
			}
			else if( c == ')' )
			{
				if( curSpecies == null )
				{
					CrimsonUtils.printError("Unbalanced nodes in tree.");
					return null;
				}
				// ')' closes a group: curSpecies moves up from the last child to the group node,
				// and curParent moves to that node's parent, so a following ',' adds siblings at
				// the right level.
				curSpecies = curSpecies.getParent();
				curParent = curSpecies.getParent();
				head++;
			}
			else if( c == ':' ) // set stem length
			{ 
				// The value runs from just after the colon to the next delimiter and is parsed as
				// a double. For example, ":0.5," sets a stem length of 0.5 on curSpecies. Text
				// that is not numeric throws NumberFormatException out of this method.
				headSave = head;
				head = findLabelEnd(newick, head + 1);
				curSpecies.setStemLength(Double.parseDouble(newick.substring(headSave + 1, head)));
			}
			else if( c == ';' )
			{
				// Anything after ';' is ignored.
				break;// done
			}
			else if( c == ',' )
			{
				head++;
				continue;
			}
			else if( head != 0 && newick.charAt(head - 1) == ')' )
			{
				// A label straight after ')' names the group just closed. For example, in
				// "(A,B)C;" the node T-0 gets the ID C.
				headSave = head;
				head = findLabelEnd(newick, head);
				curSpecies.setID(newick.substring(headSave, head));
			}
			else
			{ 
				// Any other text is a leaf label. Trace of "(A:0.5,B)C;": '(' makes root T-0; A is
				// added under T-0; ":0.5" sets A's stem; B is added under T-0; ')' moves
				// curSpecies back to T-0; C renames T-0.
				headSave = head;
				head = findLabelEnd(newick, head);
				Species newSpecies = new Species(newick.substring(headSave, head), tree);

				// After '(' the leaf is the first child, so curParent becomes the group node.
				// After ',' curParent already points to that group from the previous sibling.
				if( newick.charAt(headSave - 1) == '(' )
					curParent = curSpecies;

				curParent.addChild(newSpecies);
				curSpecies = newSpecies;
			}
		}

		return tree;
	}

	// //////////////////////////////////////////////////////////////////////////////
	// loads data from a partition
	// ////////////////////////////////////////////////////////////////////////////

	public static Tree load(String filename, String treeID, String partitionID)
	{
		// The checks run in order, and the first failure prints a message and returns null before
		// the file is read, so nothing is written unless all of them pass.
		if( CrimsonUtils.isEmpty(filename) )
			return null;

		File file = new File(filename);
		if( file == null || !file.exists() || !file.isFile() )
		{
			CrimsonUtils.printError("Invalid NEXUS file: " + filename);
			return null;
		}

		if( CrimsonUtils.isEmpty(treeID) )
		{
			CrimsonUtils.printError("No tree specified.");
			return null;
		}

		if( CrimsonUtils.isEmpty(partitionID) )
		{
			CrimsonUtils.printError("No partition specified.");
			return null;
		}

		if( !Database.isOpen() )
		{
			CrimsonUtils.printError("Must open a database before loading a tree.");
			return null;
		}

		// The tree ID must be new both in the database and among the in-memory handles.
		if( Trees.dbContains(treeID) || ObjectHandles.containsTree(treeID) )
		{
			CrimsonUtils.printError("Tree already exists. Must choose different tree ID: " + treeID);
			return null;
		}

		if( Partitions.dbContains(partitionID) || ObjectHandles.containsPartition(partitionID) )
		{
			CrimsonUtils
					.printError("Partition already exists. Must choose different partition ID:"
							+ partitionID);
			return null;
		}
		// The partition ID is uppercased only after the existence checks; dbContains uppercases it
		// itself. The tree ID is uppercased at each statement that stores it.
		partitionID = partitionID.toUpperCase();

		try( BufferedReader bReader = new BufferedReader(new FileReader(file)) )
		{
			String line = null;

			// Line state: blockType is set by header lines, readingData is true between a MATRIX
			// line and the ';' that ends it, and firstDataBlock turns false once the first matrix
			// ends.
			final int BLK_NONE = 0;
			final int BLK_DATA = 1;
			final int BLK_CRIMSON = 2;

			int blockType = BLK_NONE;
			boolean readingData = false;
			boolean createPartition = true;
			boolean firstDataBlock = true;
			boolean inComment = false;

			while( (line = bReader.readLine()) != null )
			{
				line = line.trim();

				// A bracket comment is skipped whole from a line starting with '[' to the line
				// holding its ']', such as the query block that query output files begin with.
				if( inComment || line.startsWith("[") )
				{
					// inComment stays true until a line containing ']' is reached, so "[ a ]" on
					// one line ends at once, while a comment spread over several lines skips every
					// line up to its ']'.
					inComment = !line.contains("]");
					continue;
				}
				if( CrimsonUtils.isEmpty(line) || line.startsWith("#") )
					continue;

				// check for end of DATA or CRIMSON block
				if( line.startsWith(";") )
				{
					// A line starting with ';' ends an open matrix; outside a matrix it is
					// skipped.
					if( readingData )
					{
						readingData = false;
						firstDataBlock = false;

						if( blockType == BLK_DATA )
						{
							CrimsonUtils.printMsg("Finished loading DATA block.");
						}
						else if( blockType == BLK_CRIMSON )
						{
							CrimsonUtils.printMsg("Finished loading CRIMSON block.");
						}
					}
					continue;
				}

				// read the data
				if( readingData )
				{
					// line is formatted as SpeciesID data [;]
					// species ID and data are separated by the first space or tab
					int index = line.indexOf(" ");
					// The tab is used only when the line has no space at all.
					if( index == -1 )
					{
						index = line.indexOf("\t");
						if( index == -1 )
						{
							CrimsonUtils
									.printError("Can't find a valid delimiter (' ') between species ID and data values: " + line);
							return null;
						}
					}

					String speciesID = line.substring(0, index).toUpperCase();
					line = line.substring(index + 1).trim();

					//create the part. Only entry in "partitions" table for this file
					if( firstDataBlock )
					{
						// The partition row is inserted once, on the first matrix row. Its length
						// is the length of the text after the species ID on that row, so "HUMAN
						// ACGU" gives 4.
						if( createPartition )
						{
							String sql = "INSERT INTO partitions (id, tree_id, length) ";
							sql += "VALUES (" + doQuote(partitionID) + ", " + doQuote(treeID.toUpperCase()) + ", "
									+ line.length() + ")";

							if( !Database.execUpdate(sql) )
							{
								CrimsonUtils.printError("Unable to add record to PARTITIONS table.");
								return null;
							}

							createPartition = false;
							CrimsonUtils.printMsg("Updated PARTITIONS table.");
						}

						// create an entry in the db for this species
						String sql = "INSERT INTO part_data (partition_id, species_id) VALUES ("
								+ doQuote(partitionID) + ", " + doQuote(speciesID) + ")";
						// part_data rows are created only in the first matrix. Later matrices,
						// such as a CRIMSON block after a DATA block, write into the rows of the
						// same species IDs.
						if( !Database.execUpdate(sql) )
						{
							CrimsonUtils.printError("Unable to create new record in PART_DATA table.");
							return null;
						}
					}// if firstDataBlock

					// A row ending in ';' also ends the matrix; the ';' is removed before the data
					// is stored.
					if( line.endsWith(";") )
					{
						readingData = false;
						firstDataBlock = false;
						line = line.substring(0, line.length() - 1);

						if( blockType == BLK_DATA )
						{
							CrimsonUtils.printMsg("Finished loading DATA block.");
						}
						else if( blockType == BLK_CRIMSON )
						{
							CrimsonUtils.printMsg("Finished loading CRIMSON block.");
						}
					}

					// add sequence (or structure)
					switch( blockType )
					{
						case BLK_DATA:
							if( !Database.writeDataClob(partitionID, speciesID, "sequence", line) )
							{
								CrimsonUtils
										.printError("Unable to add sequence data to PART_DATA table.");
								return null;
							}
							break;
						case BLK_CRIMSON:
							if( !Database.writeDataClob(partitionID, speciesID, "structure", line) )
							{
								CrimsonUtils
										.printError("Unable to add structure data to PART_DATA table.");
								return null;
							}
							break;
						default:
							CrimsonUtils.printError("Invalid Nexus file: " + filename);
							return null;
					}
					continue;
				}

				// The header tests run only outside a matrix, so matrix rows are never taken as
				// headers.
				if( line.toUpperCase().startsWith("TREE") )
				{
					int start = line.indexOf("=") + 1;
					line = line.substring(start).trim();
					if( line.endsWith(";") )
						line = line.substring(0, line.length() - 1);

					// Order matters here: the trees record and its NEWICK field are written first,
					// then a Tree is built from treeID, and its stats are written back with an
					// UPDATE.
					String sql = "INSERT INTO trees (id) VALUES (" + doQuote(treeID.toUpperCase()) + ")";
					if( !Database.execUpdate(sql) )
					{
						CrimsonUtils.printError("Unable to create record in TREES table.");
						return null;
					}

					if( !Database.writeClob("trees", treeID, "newick", line) )
					{
						CrimsonUtils.printError("Unable to update NEWICK field in TREES table.");
						return null;
					}

					// need to set tree stats
					Tree tree = new Tree(treeID);
					tree.computeStats();

					sql = "UPDATE trees SET ";
					sql += "  num_species = " + tree.getNumSpecies();
					sql += ", num_leaves = " + tree.getNumLeaves();
					sql += ", is_binary = " + (tree.isBinary() ? "1" : "0");
					sql += ", is_ultrametric = " + (tree.isUltrametric() ? "1" : "0");
					sql += ", min_level = " + tree.getMinLevel();
					sql += ", max_level = " + tree.getMaxLevel();
					sql += ", min_stem_length = " + tree.getMinStemLength();
					sql += ", max_stem_length = " + tree.getMaxStemLength();
					sql += ", min_temp_depth = " + tree.getMinTempDepth();
					sql += ", max_temp_depth = " + tree.getMaxTempDepth();
					sql += " where id = " + doQuote(treeID.toUpperCase());

					if( !Database.execUpdate(sql) )
					{
						CrimsonUtils.printError("Unable to set tree stats.");
						return null;
					}

					// now clear the tree structure
					tree.clearStructure();

					CrimsonUtils.printMsg("Updated TREES table.");
				}
				else if( line.toUpperCase().contains("DATA")
						|| line.toUpperCase().contains("CHARACTERS") )
				{
					CrimsonUtils.printMsg("Loading DATA block.");
					blockType = BLK_DATA;
				}
				else if( line.toUpperCase().contains("CRIMSON") )
				{
					CrimsonUtils.printMsg("Loading CRIMSON block.");
					blockType = BLK_CRIMSON;
				}
				else if( line.toUpperCase().contains("MATRIX") )
				{
					readingData = true;
				}
			}
		}
		catch( FileNotFoundException e )
		{
			CrimsonUtils.printError("File not found: " + e.getMessage());
			CrimsonUtils.printError(e.getMessage());
			return null;
		}
		catch( IOException e )
		{
			CrimsonUtils.printError("Error reading file: " + filename);
			CrimsonUtils.printError(e.getMessage());
			return null;
		}

		// Commit is called only when SQL.isOracle() is true.
		if( SQL.isOracle() )
			Database.commit();

		// The lists are rebuilt from the database, so the returned handle reflects the rows just
		// written.
		ObjectHandles.buildLists();

		return ObjectHandles.getTree(treeID);
	}

	// ////////////////////////////////////////////////////////////////////////////
	// Append data to a tree already loaded in the database
	// ///////////////////////////////////////////////////////////////////////////

	public static Tree append(String filename, String treeID, String partitionID)
	{
		// Follows the same line handling as load, but requires an existing tree and never writes
		// the trees table; the checks again run before any write.
		if( CrimsonUtils.isEmpty(filename) )
		{
			CrimsonUtils.printError("No NEXUS file specified.");
			return null;
		}

		File file = new File(filename);
		if( file == null || !file.exists() || !file.isFile() )
		{
			CrimsonUtils.printError("Invalid NEXUS file: " + filename);
			return null;
		}

		if( CrimsonUtils.isEmpty(treeID) )
		{
			CrimsonUtils.printError("No tree specified.");
			return null;
		}

		if( CrimsonUtils.isEmpty(partitionID) )
		{
			CrimsonUtils.printError("No partition specified.");
			return null;
		}

		if( !Database.isOpen() )
		{
			CrimsonUtils.printError("Must open a database before appending data to a tree.");
			return null;
		}

		// The tree's existence is checked only in ObjectHandles, not in the database.
		if( !ObjectHandles.containsTree(treeID) )
		{
			CrimsonUtils.printError("Tree doesn't exists. Must load the tree before can append partitions.");
			return null;
		}

		if( Partitions.dbContains(partitionID) || ObjectHandles.containsPartition(partitionID) )
		{
			CrimsonUtils.printError("Partition already exists. Must choose different partition ID.");
			return null;
		}
		partitionID = partitionID.toUpperCase();

		try( BufferedReader bReader = new BufferedReader(new FileReader(file)) )
		{
			String line = null;

			final int BLK_NONE = 0;
			final int BLK_DATA = 1;
			final int BLK_CRIMSON = 2;

			int blockType = BLK_NONE;
			boolean readingData = false;
			boolean createPartition = true;
			boolean firstDataBlock = true;
			boolean inComment = false;

			while( (line = bReader.readLine()) != null )
			{
				line = line.trim();

				if( inComment || line.startsWith("[") )
				{
					inComment = !line.contains("]");
					continue;
				}
				if( CrimsonUtils.isEmpty(line) || line.startsWith("#") )
					continue;

				// check for end of DATA or CRIMSON block
				if( line.startsWith(";") )
				{
					if( readingData )
					{
						readingData = false;
						firstDataBlock = false;

						if( blockType == BLK_DATA )
						{
							CrimsonUtils.printMsg("Finished loading DATA block.");
						}
						else if( blockType == BLK_CRIMSON )
						{
							CrimsonUtils.printMsg("Finished loading CRIMSON block.");
						}
					}
					continue;
				}

				// read the data
				if( readingData )
				{
					// line is formatted as SpeciesID data [;]
					int index = line.indexOf(" ");
					if( index == -1 )
					{
						index = line.indexOf("\t");
						if( index == -1 )
						{
							CrimsonUtils
									.printError("Can't find a valid delimiter (' ') between species ID and data values: " + line);
							return null;
						}
					}

					String speciesID = line.substring(0, index).toUpperCase();
					line = line.substring(index + 1).trim();

					//create the part. Only entry in "partitions" table for this file
					if( firstDataBlock )
					{
						if( createPartition )
						{
							String sql = "INSERT INTO partitions (id, tree_id, length) ";
							// The new partition row points at the existing tree's uppercased ID.
							sql += "VALUES (" + doQuote(partitionID) + ", " + doQuote(treeID.toUpperCase()) + ", "
									+ line.length() + ")";

							if( !Database.execUpdate(sql) )
							{
								CrimsonUtils.printError("Unable to add record to PARTITIONS table.");
								return null;
							}

							createPartition = false;
							CrimsonUtils.printMsg("Updated PARTITIONS table.");
						}

						// create an entry in the db for this species
						String sql = "INSERT INTO part_data (partition_id, species_id) VALUES ("
								+ doQuote(partitionID) + ", " + doQuote(speciesID) + ")";
						if( !Database.execUpdate(sql) )
						{
							CrimsonUtils.printError("Unable to create new record in PART_DATA table.");
							return null;
						}
					}// if firstDataBlock

					if( line.endsWith(";") )
					{
						readingData = false;
						firstDataBlock = false;
						line = line.substring(0, line.length() - 1);

						if( blockType == BLK_DATA )
						{
							CrimsonUtils.printMsg("Finished loading DATA block.");
						}
						else if( blockType == BLK_CRIMSON )
						{
							CrimsonUtils.printMsg("Finished loading CRIMSON block.");
						}
					}

					// add sequence (or structure)
					switch( blockType )
					{
						case BLK_DATA:
							if( !Database.writeDataClob(partitionID, speciesID, "sequence", line) )
							{
								CrimsonUtils
										.printError("Unable to add sequence data to PART_DATA table.");
								return null;
							}
							break;
						case BLK_CRIMSON:
							if( !Database.writeDataClob(partitionID, speciesID, "structure", line) )
							{
								CrimsonUtils
										.printError("Unable to add structure data to PART_DATA table.");
								return null;
							}
							break;
						default:
							CrimsonUtils.printError("Invalid Nexus file: " + filename);
							return null;
					}
					continue;
				}

				// Tree lines are skipped, so the stored tree record is left unchanged.
				if( line.toUpperCase().startsWith("TREE") )
				{
					// do nothing here -- this tree should already be loaded.
					continue;
				}
				else if( line.toUpperCase().contains("DATA")
						|| line.toUpperCase().contains("CHARACTERS") )
				{
					blockType = BLK_DATA;
				}
				else if( line.toUpperCase().contains("CRIMSON") )
				{
					blockType = BLK_CRIMSON;
				}
				else if( line.toUpperCase().contains("MATRIX") )
				{
					readingData = true;
				}
			}
		}
		catch( FileNotFoundException e )
		{
			CrimsonUtils.printError("File not found: " + e.getMessage());
			CrimsonUtils.printError(e.getMessage());
			return null;
		}
		catch( IOException e )
		{
			CrimsonUtils.printError("Error reading file: " + filename);
			CrimsonUtils.printError(e.getMessage());
			return null;
		}

		if( SQL.isOracle() )
			Database.commit();

		ObjectHandles.buildLists();

		return ObjectHandles.getTree(treeID);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Methods to quote Nexus format Strings
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Places a String in quotes, doubling any internal quotes
	 *
	 * @param text
	 * @return the quoted String
	 */
	public static String doQuote(String text)
	{
		// replaceAll takes a regex, but "'" has no special meaning there, so each single quote is
		// doubled. For example, it's becomes 'it''s'.
		String tmp = text.replaceAll("\'", "\'\'");

		StringBuffer sb = new StringBuffer(tmp.length() + 2);
		sb.append('\'');
		sb.append(tmp);
		sb.append('\'');

		return sb.toString();
	}

	/**
	 * Quotes a String if it needs quoting
	 *
	 * @param text
	 * @return the quoted String, or the String unchanged
	 */
	public static String quote(String text)
	{
		// Strings longer than one character are quoted when they contain any listed punctuation
		// character or whitespace. A one-character string is quoted only if it is '[', ']', a
		// single quote, an underscore or whitespace: "_" becomes '_', while "A" is returned as is.
		final int len = text.length();
		if( len > 1 )
		{
			if( multiCharStringNeedsQuotes(text) )
				return doQuote(text);
		}
		else if( shortStringNeedsQuotes(text) )
			return doQuote(text);

		return text;
	}

	/**
	 * array version of quote()
	 */
	public static String[] quote(String[] text)
	{
		// Changes the given array in place and returns that same array.
		for( int i = 0; i < text.length; i++ )
			text[i] = quote(text[i]);

		return text;
	}

	// ///////////////////////////////////////////////////////////////////////////////
	// private
	// //////////////////////////////////////////////////////////////////////////////

	private static final String regexPat = ".*[\\(\\)\\{\\}\\[\\]\\/\\\\\\,\\;\\:\\=\\*\\'\\\"\\`\\+\\-\\<\\>\\_[\\s]].*";
	/**
	 * The pattern must match the whole string, and the leading and trailing .* make that true
	 * whenever one character from the class appears anywhere. The nested [\\s] adds whitespace to
	 * the class.
	 */
	private static final Pattern needsQuotesPattern = Pattern.compile(regexPat);

	private static boolean multiCharStringNeedsQuotes(String text)
	{
		return needsQuotesPattern.matcher(text).matches();
	}

	private static final Pattern shortStrNeedsQuotePattern = Pattern.compile("^[\\[\\]\\'\\_[\\s]]?$");

	private static boolean shortStringNeedsQuotes(String text)
	{
		return shortStrNeedsQuotePattern.matcher(text).matches();
	}

}
