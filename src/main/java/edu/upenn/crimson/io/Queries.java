/*
 * Moves query definitions between the QUERIES table and in-memory Query objects, and runs a query.
 * A run samples leaves from the query's tree, picks alignment positions from its partitions, and
 * writes a NEXUS or PHYLIP file, with optional tree files beside it. load reads rows either from a
 * proxy text buffer or as row lists handed to Query. publish writes the scalar columns with UPDATE
 * or INSERT, then the three CLOB sets. Both run paths follow the same order: resolve query and
 * tree through ObjectHandles, seed the shared random generator, prune the tree, build
 * per-partition position sets, then fetch sequence rows in species chunks and write them.
 */
package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.Species;
import edu.upenn.crimson.Tree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * <p>Handles reading and wrting queries to and from the database.</p> 
 * 
 */
public class Queries {

    static final boolean DEBUG_OUTPUT = true;
    /**
     * Number of species IDs joined into one OR list per PART_DATA select in run and runPhylip.
     * With 120 species, three selects cover indices 0–49, 50–99 and 100–119.
     */
    static final int SPECIES_CHUNK = 50;
    
    
    /**
     * Reads queries from the database.
     * 
     * <p>If no id is given, all queries are loaded.</p>
     * 
     * @param id A query's name 
     */
    static public void load(String id) {
        String sql;
        
        // Without an open database nothing is read, and queries already loaded stay as they are.
        if (!Database.isOpen()) {
            CrimsonUtils.printError("Can't load query, no open database.");
            return;
        }
        
        CrimsonUtils.printMsg("Loading query info...");
        
        // Rows come back in this column order, so the Query readers below receive values
        // positioned by it; adding or moving a column shifts every later value.
        sql = "SELECT id, tree_id, notes, leaf_select, num_leaves, ";
        sql += "temp_depth_thresh, level_thresh, seq_select, num_pos, seed, ";
        sql += "leaves, partitions, positions FROM QUERIES";
        if (!CrimsonUtils.isEmpty(id)) {
            // The id is upper-cased before matching because publish stores ids upper-cased, so
            // "q1" finds the row "Q1".
            sql += " WHERE id = '" + escapeQuotes(id.toUpperCase()) + "'";
        }
        // Upper-casing the whole statement leaves the quoted id unchanged, since it was already
        // upper-cased; SQL keywords and names are case-insensitive.
        sql = sql.toUpperCase();
                
       // Only one of the two branches runs; the proxy path hands the parser one text buffer
       // instead of row lists.
       if (Database.isProxy()) { 
           // the proxy server builds the list and returns it in a 
           // string buffer, which is then parsed
           StringBuilder results = Database.ImportQuery(sql);
           // A null buffer means the read failed; no query is loaded.
           if (results == null) {
               CrimsonUtils.printError("Unable to build queries lists, " +
                       "error accessing QUERIES table.");
               return;
           }
           Query.dbLoadProxy(results);
       } else {
           // Each element of the result is one row, itself an ArrayList of column values.
           ArrayList results = Database.sqlToArray(sql);
           if (results == null) {
               CrimsonUtils.printError("Unable to build queries lists, " +
               "error accessing QUERIES table.");   
               return;
           }
           // Each row is passed to Query.dbLoad on its own. An empty result, such as an unknown
           // id, loads nothing and prints no error.
           Iterator rows = results.iterator();
           while (rows.hasNext()) {
               Query.dbLoad((ArrayList)rows.next());
           }
       }
    }

    /**
     * Writes a query to the database.
     * 
     * <p>If the query already exists in the database, it is overwritten.</p>
     * 
     * @param query
     */
    static public void publish( Query query ) {
        // The null check has to come before getID, which the delegation below calls.
        if (query == null) {
            CrimsonUtils.printError(
                    "Unable to publish 'null' query .");
            return;
        }
        // Publishing under the query's own id with overwrite on replaces any stored row of that
        // id.
        Queries.publish(query, query.getID(), true);
    }
           
    /**
     * Writes a query to the database.
     * 
     * @param query focal query
     * @param id alternate case ID
     * @param overwrite if true existing queries are overwritten with the given query
     */
    static public void publish( Query query, String id, boolean overwrite) {
        String sql;

        // Same null guard as the one-argument form, since callers may use this form directly.
        if (query == null) {
            CrimsonUtils.printError(
                    "Unable to publish 'null' query .");
            return;
        }
        
        if (!Database.isOpen()) {
            CrimsonUtils.printError("Can't publish query, no open database.");
            return ;
        }
        
        // An empty id falls back to the query's own id. A non-empty id stores the same query under
        // that other name.
        if (CrimsonUtils.isEmpty(id)) {
            id = query.getID();
        }

        // The existence test uses the upper-cased id, the same form the UPDATE matches on and the
        // INSERT stores.
        if (dbContains(id)) { // update
            // With overwrite off, an existing row stops the publish before anything is written.
            if (!overwrite) {
                CrimsonUtils.printError("Query already exists in database.");
                return ;
            }
            // The UPDATE leaves id and the three CLOB columns alone; the CLOB columns are
            // rewritten after this statement runs.
            sql = "UPDATE QUERIES SET";
            sql += " notes = '" + escapeQuotes(query.getNotes()) + "'";
            sql += " , tree_id = '" + escapeQuotes(query.getTreeID()) + "'";
            // Numeric fields are appended in their Java text form without quotes.
            sql += " , leaf_select = " + query.getLeafSelection();
            sql += " , num_leaves = " + query.getNumLeaves();
            sql += " , temp_depth_thresh = " + query.getTempDepthThresh();
            sql += " , level_thresh = " + query.getLevelThresh(); 
            sql += " , seq_select = " + query.getSequenceSelection();
            sql += " , num_pos = " + query.getNumPositions();
            sql += " , seed = " + query.getSeed();
            // Matches the same upper-cased form that the INSERT stores.
            sql += " WHERE id = '" + escapeQuotes(id.toUpperCase()) +"' ";
                    
        } else { // insert
            // The INSERT leaves out the CLOB columns, so the row exists before writeClobSet fills
            // leaves, partitions and positions.
            sql = "INSERT INTO QUERIES ";
            sql += "(id, tree_id, notes, leaf_select, num_leaves, ";
            sql += "temp_depth_thresh, level_thresh";
            sql += ", seq_select, num_pos, seed) VALUES ('" 
                + escapeQuotes(id.toUpperCase()) + "'";
            sql += ", '" + escapeQuotes(query.getTreeID()) + "'";
            sql += ", '" + escapeQuotes(query.getNotes()) + "'";
            sql += ", "  + query.getLeafSelection();
            sql += ", "  + query.getNumLeaves();
            sql += ", "  + query.getTempDepthThresh();
            sql += ", "  + query.getLevelThresh();
            sql += ", "  + query.getSequenceSelection();
            sql += ", "  + query.getNumPositions();
            sql += ", "  + query.getSeed() + ")";
        }
                
        // If the scalar statement fails, no CLOB set is touched.
        if (!Database.execUpdate(sql)) {
            CrimsonUtils.printError("Query NOT published.");
            return ;
        }
        
        // The CLOB sets are written one at a time, keyed by the id as given. A failure stops at
        // that set, earlier writes stay in place, and the query is not marked saved.
        if (!Database.writeClobSet("QUERIES", id, 
                "leaves", query.getLeaves())) {
            CrimsonUtils.printError(
            "Can't update leaves. Query NOT published.");
            return ;
        }
        
        if (!Database.writeClobSet("QUERIES", id, 
                "partitions", query.getPartitions())) {
            CrimsonUtils.printError(
            "Can't update partitions. Query NOT published.");
            return ;
        }
        
        if (!Database.writeClobSet("QUERIES", id, 
                "positions", query.getPositions())) {
            CrimsonUtils.printError(
            "Can't update positions. Query NOT published.");
            return ;
        }
        
        // The saved flag is set only after the scalar row and all three sets have been written.
        query.setSaved(true);
        CrimsonUtils.printMsg("Query published.");
    }

    /**
     * Retrieves a list of the compact IDs of all queries in the current database.
     * @return A {@link ArrayList} list of IDs or null on error.
     */
    static public ArrayList dbList() {
        // Returns null rather than an empty list when no database is open, so callers can tell the
        // two cases apart.
        if (!Database.isOpen()) {
            CrimsonUtils.printError("No database open.");
            return null;
        }
        // No ORDER BY, so ids come back in whatever order the database gives.
        String sql = "SELECT id FROM QUERIES";
        return Database.sqlToArray(sql);

    }

    /**
     * Tests for the existence of a query within current database.
     * @param id ID of the query to check
     * @return True if the query exists
     */
    static public boolean dbContains(String id) {
        ArrayList out;
        // There is no open-database check here; the id is upper-cased to match how publish stores
        // it.
        out = Database.sqlToArray("SELECT id FROM QUERIES WHERE id = '" 
                + escapeQuotes(id.toUpperCase()) + "'");
        // A failed read (null) counts as absent. publish then takes the INSERT branch.
        if (out== null || out.size() == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Doubles single quotes so a value can stand inside an SQL string literal.
     * @param value value to place within quotes
     * @return the value with each single quote doubled
     */
    static private String escapeQuotes(Object value) {
        // String.valueOf turns null into the text "null". "O'Neil" becomes "O''Neil", which stays
        // one literal inside the surrounding quotes.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Removes a query from the current database.
     * @param id Compact ID of query to remove. 
     * @return True if successfull.
     */
    static public boolean delete(String id) {
        // The in-memory handle is removed whatever the database delete returned. The return value
        // reports only the database result.
        boolean val = Database.delete("QUERIES", id);
        ObjectHandles.deleteQuery(id);
        return val;
    }
    
    /**
     * <p>Repeatedly runs a query and generates a NEXUS file for each run.</p>
     * 
     * <p>The number of repetions is provided by numRun</p>
     * 
     * <p>Files are labelled using the following convention
     * outputFile_x where x is a zero based counter.</p>
     * 
     * @param queryID query compact ID 
     * @param filename base name of output NEXUS files.
     * @param incSequence include actual sequences, not just species labels 
     * @param numRuns number of runs to make
     */
    static public void run(
            String queryID, String filename, boolean incSequence, int numRuns) {
        
        // The filename is checked before any lookup, so a missing name fails before the seed test.
        if (CrimsonUtils.isEmpty(filename)) {
            CrimsonUtils.printError("No NEXUS file specified.");
            return;
        }
        
        // Only repeated runs go through the seed check; a single run may use a fixed seed.
        if (numRuns > 1) {
            // repeated runs are refused when the query has a fixed seed
            Query query = ObjectHandles.getQuery(queryID);
            if (query == null) {
                CrimsonUtils.printError("Query not found.");
                return;
            }
            // A seed of 0 or more is re-applied at the start of every inner run, so every
            // repetition would draw the same sample.
            if (query.getSeed() > -1) {
                CrimsonUtils.printError("Can not run query repetitions "
                        +  "when query seed is set.");
                return;
            }
            // With numRuns 3 and filename "out", files out_0, out_1 and out_2 are written. Each
            // has sequences as asked, the CRIMSON block, the tree inline and no notes. The
            // returned trees are dropped.
            for (int i=0; i<numRuns ;i++) {
                run(queryID, filename + "_" + i, incSequence, true, 1, false);
            }
        } else {
            // numRuns of 0 or below also lands here and still runs once.
            run(queryID, filename, incSequence, true, 1, false);    
        }
    }
    
    
    /**
     * Runs a query and generates a NEXUS file.
     * 
     * @param queryID query compact ID
     * @param filename output NEXUS file
     * @param incSequence include actual sequences, not just species labels 
     * @param incCrimson include structure data from the partitions
     * @param incTree include newick string for subtree: 0 = no tree, 1 = in NEXUS file, 2 = separate NEXUS tree file, 3 = Newick + temporal distances, 4 = Newick
     * @param incNotes include notes from query object
     * @return pruned tree
     */
    static public Tree run(String queryID, String filename, 
            boolean incSequence, boolean incCrimson, 
            int incTree, boolean incNotes) {
        
        // Every check below returns null after printing a message, and no file is created before
        // the writing step.
        if (!Database.isOpen()) {
            CrimsonUtils.printError(
            "Must open a database before running a query.");
            return null;
        }
        
        if (CrimsonUtils.isEmpty(filename)) {
            CrimsonUtils.printError("No NEXUS file specified.");
            return null;
        }
        File file = new File(filename);
        
        // The query comes from the in-memory handles, so it must have been loaded or created
        // first.
        Query query = ObjectHandles.getQuery(queryID);
        if (query == null) {
            CrimsonUtils.printError("Query not found.");
            return null;
        }
        
        if (CrimsonUtils.isEmpty(query.getTreeID())) {
            CrimsonUtils.printError("Tree not specified within query.");
            return null;
        }
        // The tree is also looked up in memory by the id stored on the query.
        Tree treeOrig = ObjectHandles.getTree(query.getTreeID());
        if (treeOrig == null) {
            CrimsonUtils.printError("Tree does not exist: " 
                    + query.getTreeID());
            return null;
        }
        
        // set seed, if one is provided
        if (query.getSeed() > -1) {
            // Re-seeding the shared CrimsonUtils.random makes the leaf and position sampling below
            // repeat for the same seed.
            CrimsonUtils.setRandomSeed(query.getSeed());
        }
       
        // prune tree
        Tree treeNew;
        // Codes 1–6 each build a new sampled tree and compute its stats. If a sampler returns
        // null, this method returns null without a message of its own.
        switch (query.getLeafSelection()) {
        case 1: // random
            treeNew = treeOrig.randomSample(query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 2: // uniform by temporal depth
            treeNew = treeOrig.uniformSampleByTempDepth(
                    query.getTempDepthThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 3: // weighted by temporal depth
            treeNew = treeOrig.weightedSampleByTempDepth(
                    query.getTempDepthThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 4: // uniform by level
            treeNew = treeOrig.uniformSampleByLevel(
                    query.getLevelThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 5: // weighted by level
            treeNew = treeOrig.weightedSampleByLevel(
                    query.getLevelThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 6: // manual
            treeNew = treeOrig.manualSampleByID(
                    new ArrayList<String>(query.getLeaves()));
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        // Unknown codes, including 0, keep the whole tree. Its stats are computed only if it is
        // not yet built, and the same tree object is later returned.
        default: // prune nothing
            // make sure the tree is loaded
            if (!treeOrig.isBuilt()) {
                treeOrig.computeStats();
            }
            treeNew = treeOrig;
            break;
        }

        // A sample with no leaves would give an empty matrix, so the run stops here.
        if (treeNew.getNumSpecies() < 1) {
            CrimsonUtils.printError("Sampled tree has no leaves.");
            return null;
        }
        
        
        // prune sequences
        ArrayList sampledPositions = new ArrayList();
        // Collects one CharPartition line per partition, giving its character range in the output
        // matrix. It is written only when there is more than one partition.
        StringBuffer charPartition = new StringBuffer();
        ArrayList partitions;
        String nchar;
        // Sequence selection 5 or a structure-only query writes no characters. partitions stays
        // empty, so the file gets a TAXA block only.
        if ((query.getSequenceSelection() == 5)
                || query.isOnlyStruct()) {
            partitions = new ArrayList();
            nchar = "0";
        } else {
            // Copying keeps the query's own partition set unchanged if the list is replaced below.
            partitions = new ArrayList(query.getPartitions());
            
            // if no partitions are specified on the query include all
            if (partitions == null || partitions.size() == 0) {
                // With no partitions named, every partition whose tree_id is the query's tree is
                // used.
                partitions = Database.sqlToArray(
                    "SELECT id FROM PARTITIONS WHERE tree_id = '"
                    + treeOrig.getID() + "'");
                // A failed lookup gives an empty list, which leads to the TAXA-only output.
                if (partitions == null) {
                    partitions = new ArrayList();
                }
            }
            
            // Selection 3 expands the query's positions as codons and 4 as single positions. This
            // is done once, since it depends only on the query.
            TreeSet expandedPositions = null;
            if ((query.getSequenceSelection() == 3) ||
                 (query.getSequenceSelection() == 4)) {
                expandedPositions = 
                    expandPositions(query.getPositions(),
                            query.getSequenceSelection()==3);
                // null means the position list was empty or malformed; expandPositions has already
                // printed why.
                if (expandedPositions == null) {
                    return null;    
                }
            }
            
            // Running count of characters written across partitions so far. It gives each
            // CharPartition range its start and becomes NCHAR.
            int iLength = 0;
            // Gets one entry per partition in partition order for selections 1–4; a null entry
            // means write the whole sequence. Selection 0 adds nothing and leaves it empty, so
            // every sequence is written in full.
            sampledPositions = new ArrayList();
            
            // define random positions
            for (int iPartition = 0; iPartition < partitions.size(); iPartition++) {
                String partitionID = (String)partitions.get(iPartition);
                
                // make sure the partition exists
                if (!Partitions.dbContains(partitionID) 
                        || !ObjectHandles.containsPartition(partitionID)) {
                    CrimsonUtils.printError("Partition doesn't exists: " 
                            + partitionID);
                    return null;
                }

                int pLength = 
                    ObjectHandles.getPartition(partitionID).getLength();		

                // A zero or negative length would give empty or reversed ranges, so the run stops.
                if (pLength <= 0) {
                    CrimsonUtils.printError("Partition (" + partitionID 
                        + ") has invalid length: " + pLength);
                    return null;
                }
                
                // Manual selections use the expanded set instead of drawing positions at random.
                if ((query.getSequenceSelection() == 3)
                        || (query.getSequenceSelection() == 4)) {
                    // using a manually define set of positions
                    // only works for the first partition selected
                    if (partitions.size() > 1) {
                        CrimsonUtils.printError(
                            "Can't manually select positions when using " +
                            "more than one data partition.");
                        return null;
                    }
                    // Positions at or past the partition end are dropped with a warning. With
                    // length 100, {98, 99, 100} keeps 98 and 99.
                    TreeSet sampPos = new TreeSet();
                    Iterator iExpPos = expandedPositions.iterator();
                    while (iExpPos.hasNext()) {
                        Integer indx = (Integer)iExpPos.next();
                        if (indx.intValue() >= pLength) {
                            CrimsonUtils.printWarning(
                                    "Ignoring out of bounds position:"
                                    + indx);
                        } else {
                            sampPos.add(indx);
                        }
                    }
                    // No CharPartition entry is needed here: only one partition reaches this
                    // branch, and the SETS block needs more than one.
                    iLength = sampPos.size();
                    sampledPositions.add(sampPos);

                } else {
                    // all other sampling methods: use nt/codon number on query
                    
                    // select positions
                    if (query.getSequenceSelection() == 1) {
                        // Random codons. A null result, when the codons asked for cover the
                        // partition, is stored as well, so indices stay aligned with partitions.
                        sampledPositions.add(
                                getRandomPositions(pLength, 
                                        query.getNumPositions(), 
                                        true));
                    } else if (query.getSequenceSelection() == 2) {
                        // Random single positions. null is returned when the count asked for
                        // reaches the partition length, and the whole sequence is then written.
                        sampledPositions.add(
                                getRandomPositions(pLength, 
                                        query.getNumPositions(), 
                                        false));
                    }
                    
                    // Starts from the count on the query; it is replaced below for random codons
                    // and for selection 0.
                    int numPositions = query.getNumPositions();

                    // Random codons write every character of each drawn codon, fewer than three
                    // for a truncated last codon. With no set, when the codons asked for cover the
                    // partition, the whole sequence is written and the range is capped below.
                    if (query.getSequenceSelection() == 1) {
                        TreeSet codonPositions = (TreeSet)sampledPositions.get(iPartition);
                        // Drawing 10 codons from a partition of length 100 gives 30 characters. If
                        // the truncated last codon (one character) is among them, the set holds
                        // 28.
                        numPositions = (codonPositions == null)
                            ? numPositions * 3 : codonPositions.size();
                    }

                    // all positions selected
                    if (query.getSequenceSelection() == 0) {
                        // Selection 0 writes each partition whole, so its range is its full
                        // length.
                        numPositions = pLength;
                        
                    }
                    
                    // When more characters are asked for than the partition holds, the range is
                    // capped at the length. With pLength 90 and 120 asked, the range covers 90.
                    if (pLength <  numPositions) {                        
                        String msg = "Partition '" + partitionID 
                            + "' does not contain '";
                        msg += numPositions + "' positions as requested.";
                        CrimsonUtils.printWarning(msg);

                        // Each entry reads like "    'A':1-90" and a newline. The comma or closing
                        // semicolon comes after the newline, so the next entry starts after the
                        // comma.
                        charPartition.append("    " 
                                + NexusFile.quote(partitionID) + ":");
                        charPartition.append((iLength+1) + "-" 
                                + (iLength+pLength) + "\n");
                        // The last partition closes the list with a semicolon and the others add a
                        // comma.
                        charPartition.append((iPartition+1 < partitions.size()) 
                                ? "," : ";");

                        // Advancing by pLength keeps the next partition's range starting right
                        // after this one.
                        iLength += pLength;	
                    } else {
                        charPartition.append("    " 
                                +  NexusFile.quote(partitionID) + ":");
                        // With partitions of 30 and 40 characters, the ranges are 1-30 and 31-70.
                        charPartition.append((iLength+1) + "-" 
                                + (iLength+numPositions) + "\n");
                        charPartition.append((iPartition+1 < partitions.size()) 
                                ? "," : ";");

                        // The running count moves by the characters this partition contributes.
                        iLength += numPositions;			
                    }
                }
            }
            // NCHAR is the total of the per-partition counts, or the manual set size.
            nchar = String.valueOf(iLength);
        }

        // Try-with-resources closes both writers on every exit, including the early returns
        // inside. The output file is created before any sequence is read, so an early return
        // leaves a partial file.
        try (FileWriter fWriter = new FileWriter(file);
             BufferedWriter bWriter = new BufferedWriter(fWriter)) {

            // NEXUS files start with this keyword line.
            bWriter.write("#NEXUS\n\n");

            // The query's text form goes inside a bracketed NEXUS comment, so readers skip it.
            bWriter.write("[\nCRIMSON QUERY:\n");
            bWriter.write(query.toString());
            bWriter.write("]\n\n");

            // ordered list of species
            ArrayList species = (incSequence) ?
                    treeNew.getSpeciesList() : treeNew.getLeaves();
            // The species list is used when sequences are included, the leaves otherwise. Its
            // order sets the order of the chunked selects; rows within a chunk come in database
            // order, since there is no ORDER BY.
            int ntax = species.size();

            // write taxa and partition information
            if (partitions.size() > 0) {

                bWriter.write("BEGIN DATA;\n");
                // NTAX counts the chosen species and NCHAR comes from the position pass above.
                bWriter.write("  DIMENSIONS NTAX=" 
                        + ntax + " NCHAR=" + nchar +";\n");
                // Several partitions are written one block after another, which the INTERLEAVE
                // flag tells the reader.
                if (partitions.size() > 1) {
                    bWriter.write("  FORMAT DATATYPE=rna GAP=- INTERLEAVE;\n");
                } else {
                    bWriter.write("  FORMAT DATATYPE=rna GAP=-;\n");
                }
                bWriter.write("  MATRIX\n");
                for (int iPartition = 0; iPartition 
                        < partitions.size(); iPartition++) {
                    String partitionID = (String)partitions.get(iPartition);

                    // The bracketed partition name is a NEXUS comment labelling each interleaved
                    // block.
                    if (partitions.size() > 1) {
                        bWriter.write(" [" 
                                + partitionID.toUpperCase() + "]\n");
                    }
                    // Species are fetched SPECIES_CHUNK at a time, so each select stays bounded in
                    // size.
                    for (int iSpecies = 0; 
                            iSpecies < ntax; iSpecies += SPECIES_CHUNK) {
                        int endChunk = iSpecies + SPECIES_CHUNK;
                        if (endChunk > ntax) {
                            endChunk = ntax;
                        }

                        // A chunk of three builds "... and (species_id = 'a' or species_id = 'b'
                        // or species_id = 'c')". The first id opens the group and the rest are
                        // joined with or.
                        String sql = "SELECT species_id, sequence " +
                        "FROM PART_DATA WHERE partition_id = '" 
                        + escapeQuotes(partitionID) + "'";
                        sql += " and (species_id = '" + 
                        escapeQuotes(((Species)species.get(iSpecies)).getID()) 
                        + "'";

                        for (int iChunk = iSpecies + 1;
                        iChunk < endChunk; iChunk ++) {
                            sql += " or species_id = '" 
                                + escapeQuotes(((Species)species.get(iChunk)).getID()) 
                                + "'";
                        }
                        sql += ")";
                        
                        // A species with no row for this partition is skipped, with no placeholder
                        // row.
                        ArrayList results = Database.sqlToArray(sql);
                        if (results == null) {
                            CrimsonUtils.printError("NEXUS file incomplete. " +
                                "Unable to get partition data: " + sql);
                            // When a data query fails, the try closes the partial file and it is
                            // left on disk.
                            return null;
                        }
                        Iterator rows = results.iterator();
                        while (rows.hasNext()) {
                            ArrayList row = (ArrayList)rows.next();
                            // readClob can throw SQLException, which is caught at the end of the
                            // try.
                            String data = 
                                Database.readClob(row.get(1));
                            // When a position set exists, only those characters are kept, in
                            // ascending index order. "ACGUACGU" with {0, 2, 5} becomes "AGC".
                            if (sampledPositions.size()>0 
                                    && sampledPositions.get(iPartition)!=null) {
                                
                                StringBuffer sampledData = new StringBuffer();
                                TreeSet sampPos = 
                                    (TreeSet)sampledPositions.get(iPartition);
                                Iterator i  = sampPos.iterator();
                                while (i.hasNext()) {
                                    sampledData.append(
                                            data.charAt(((Integer)i.next()).intValue()));
                                }
                                data = sampledData.toString();
                            }

                            // Each row is two spaces, the species id, three spaces, then the
                            // characters.
                            bWriter.write("  "+String.valueOf(row.get(0))
                                    +"   "+data+"\n");
                        }
                    }
                    // A blank line separates one partition's block from the next.
                    bWriter.write("\n");
                }
                // The semicolon ends the MATRIX and END closes the DATA block.
                bWriter.write(";\nEND;\n\n");
                
                // The CRIMSON block repeats the DATA pass, reading the structure column instead of
                // the sequence column. The same position sets apply, so the two blocks line up.
                if (incCrimson) {
                // structure data
                    bWriter.write("BEGIN CRIMSON;\n");
                    bWriter.write("  MATRIX\n");
                    for (int iPartition = 0; iPartition 
                            < partitions.size(); iPartition++) {
                        String partitionID = (String)partitions.get(iPartition);

                        if (partitions.size() > 1) {
                            bWriter.write(" [" 
                                    + partitionID.toUpperCase() + "]\n");
                        }
                        for (int iSpecies = 0; 
                                iSpecies < ntax; iSpecies += SPECIES_CHUNK) {
                            int endChunk = iSpecies + SPECIES_CHUNK;
                            if (endChunk > ntax) {
                                endChunk = ntax;
                            }

                            // Same chunked select as the DATA block, but reading the structure
                            // column.
                            String sql = "SELECT species_id, structure " +
                            "FROM PART_DATA WHERE partition_id = '" 
                            + escapeQuotes(partitionID) + "'";
                            sql += " and (species_id = '" + 
                            escapeQuotes(((Species)species.get(iSpecies)).getID()) 
                            + "'";

                            for (int iChunk = iSpecies + 1;
                            iChunk < endChunk; iChunk ++) {
                                sql += " or species_id = '" 
                                    + escapeQuotes(((Species)species.get(iChunk)).getID()) 
                                    + "'";
                            }
                            sql += ")";
                            
                            ArrayList results = Database.sqlToArray(sql);
                            if (results == null) {
                                CrimsonUtils.printError("NEXUS file incomplete. " +
                                    "Unable to get partition data: " + sql);
                                // Like the DATA pass, a failed read here returns with the partial
                                // file left on disk.
                                return null;
                            }
                            Iterator rows = results.iterator();
                            while (rows.hasNext()) {
                                ArrayList row = (ArrayList)rows.next();
                                String data = 
                                    Database.readClob(row.get(1));
                                // A row with no structure writes its empty row as it is.
                                if (data.length() > 0 && sampledPositions.size()>0 
                                        && sampledPositions.get(iPartition)!=null) {
                                    
                                    StringBuffer sampledData = new StringBuffer();
                                    TreeSet sampPos = 
                                        (TreeSet)sampledPositions.get(iPartition);
                                    Iterator i  = sampPos.iterator();
                                    while (i.hasNext()) {
                                        sampledData.append(
                                                data.charAt(((Integer)i.next()).intValue()));
                                    }
                                    data = sampledData.toString();
                                }
    
                                // Same row layout as the DATA block.
                                bWriter.write("  "+String.valueOf(row.get(0))
                                        +"   "+data+"\n");
                            }
                        }
                        bWriter.write("\n");
                    }
                    // Closes the CRIMSON block the same way the DATA block was closed.
                    bWriter.write(";\nEND;\n\n");
                }

                // partitions
                if (partitions.size() > 1) {
                    bWriter.write("BEGIN SETS;\n");
                    bWriter.write("  CharPartition partition = \n");
                    bWriter.write(charPartition.toString());
                    bWriter.write("END;\n");
                }
            } else {
                // Without partitions, the taxa are only listed by id, with no characters.
                bWriter.write("BEGIN TAXA;\n");
                bWriter.write("  DIMENSIONS NTAX=" + ntax + ";\n");
                bWriter.write("  TAXLABELS\n");
                // Each element is cast to Species, whichever list was chosen above.
                for (int iSpecies = 0; iSpecies < ntax; iSpecies++) {
                    bWriter.write("    " 
                            + ((Species)species.get(iSpecies)).getID() + "\n");
                }
                bWriter.write(";\nEND;\n\n");
            }

            // write tree
            switch (incTree) {
            // Code 1 writes the tree inside this file, named by the quoted query id.
            case 1: // include in one file
                bWriter.write("BEGIN TREES;\n");
                bWriter.write("  TREE " +  NexusFile.quote(queryID) + " = " 
                    + treeNew.toNewick(incSequence) + ";\n");
                bWriter.write("END;\n\n");
                break;
                
            // Code 2 writes a separate NEXUS tree file, named by appending ".tree" to the full
            // path: "run.nex" gives "run.nex.tree".
            case 2: // seperate tree file
                // This writer sits outside the try-with-resources, so it is flushed and closed
                // explicitly below.
                FileWriter fWriter_t = new FileWriter(file + ".tree");
                BufferedWriter bWriter_t = new BufferedWriter(fWriter_t);
                bWriter_t.write("#NEXUS;\n\n");
                bWriter_t.write("BEGIN TREES;\n");
                bWriter_t.write("  TREE " +  NexusFile.quote(queryID) + " = " 
                        + treeNew.toNewick(incSequence) + ";\n");
                bWriter_t.write("END;\n\n");
                bWriter_t.flush();
                bWriter_t.close();	
                fWriter_t.close();
				break;
				
            // Code 4 falls through into the code 3 body. Both write a bare Newick string to the
            // path with ".newick" appended.
            case 4: // seperate newick file
            case 3: // seperate newick file, temporal distances
                   fWriter_t = new FileWriter(file + ".newick");
                   bWriter_t = new BufferedWriter(fWriter_t);
                   // Code 3 passes true as the second toNewick argument, giving temporal
                   // distances; code 4 passes false.
                   if (incTree == 3) {
                       // time units
                       bWriter_t.write(treeNew.toNewick(incSequence, true)
                               + ";\n");
                   } else {
                       bWriter_t.write(treeNew.toNewick(incSequence, false)
                               + ";\n");   
                   }
                   bWriter_t.flush();
                   bWriter_t.close();
                   fWriter_t.close();
                   break;

            // Code 0 and any other value write no tree.
            default: // no tree
                
            }
            
            // Notes go last, as raw text after every block.
            if (incNotes) {
                // add notes
                bWriter.write(query.getNotes() +"\n");
            }
        } catch (SQLException e) {
            // Raised by readClob while reading sequence or structure data.
            CrimsonUtils.printError("SQL error processing CLOB.");
            CrimsonUtils.printError(e.getMessage());
            return null;
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it has to be caught first to
            // get its own message.
            CrimsonUtils.printError("File \"" + filename 
                    + "\" can not be opened.");
            CrimsonUtils.printError(e.getMessage());
            return null;
        } catch (IOException e) {
            // Any other write failure. The output file may be left partly written.
            CrimsonUtils.printError("Error writting output file \"" 
                    + filename + "\".");
            CrimsonUtils.printError(e.getMessage());
            return null;
        }	    

        CrimsonUtils.printMsg("Query finished.");
        // The returned tree is the sampled copy or, for the no-pruning case, the original tree
        // object itself.
        return treeNew;
    }
    
    /**
     * Runs a query and generates a PHYLIP file.
     * 
     * @param queryID query compact ID
     * @param filename output PHYLIP file
     * @param incTree include newick string for subtree: 0 = no tree, 2 = separate NEXUS tree file, 3 = Newick + temporal distances, 4 = Newick
     * @return pruned tree
     */
    static public Tree runPhylip(
            String queryID, String filename, int incTree) {
        
        // Same checks, sampling and position pass as the NEXUS run. Only the output format
        // differs.
        if (!Database.isOpen()) {
            CrimsonUtils.printError(
            "Must open a database before running a query.");
            return null;
        }
        
        if (CrimsonUtils.isEmpty(filename)) {
            CrimsonUtils.printError("No PHYLIP file specified.");
            return null;
        }
        // Only the output path changes from the NEXUS version; the file is not created until the
        // write step.
        File file = new File(filename);
        
        Query query = ObjectHandles.getQuery(queryID);
        if (query == null) {
            CrimsonUtils.printError("Query not found.");
            return null;
        }
        
        if (CrimsonUtils.isEmpty(query.getTreeID())) {
            CrimsonUtils.printError("Tree not specified within query.");
            return null;
        }
        Tree treeOrig = ObjectHandles.getTree(query.getTreeID());
        if (treeOrig == null) {
            CrimsonUtils.printError("Tree does not exist: " 
                    + query.getTreeID());
            return null;
        }
        
        // set seed, if one is provided
        if (query.getSeed() > -1) {
            CrimsonUtils.setRandomSeed(query.getSeed());
        }
       
        // prune tree
        Tree treeNew;
        // Same leaf-selection codes as the NEXUS run.
        switch (query.getLeafSelection()) {
        case 1: // random
            treeNew = treeOrig.randomSample(query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 2: // uniform by temporal depth
            treeNew = treeOrig.uniformSampleByTempDepth(
                    query.getTempDepthThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 3: // weighted by temporal depth
            treeNew = treeOrig.weightedSampleByTempDepth(
                    query.getTempDepthThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 4: // uniform by level
            treeNew = treeOrig.uniformSampleByLevel(
                    query.getLevelThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 5: // weighted by level
            treeNew = treeOrig.weightedSampleByLevel(
                    query.getLevelThresh(), 
                    query.getNumLeaves());
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        case 6: // manual
            treeNew = treeOrig.manualSampleByID(
                    new ArrayList<String>(query.getLeaves()));
            if (treeNew == null) {
                return null;
            }
            treeNew.computeStats();
            break;
        default: // prune nothing
            // make sure the tree is loaded
            if (!treeOrig.isBuilt()) {
                treeOrig.computeStats();
            }
            treeNew = treeOrig;
            break;
        }

        // An empty sample would give a zero-taxa header, so the run stops.
        if (treeNew.getNumSpecies() < 1) {
            CrimsonUtils.printError("Sampled tree has no leaves.");
            return null;
        }
        
        
        // prune sequences
        ArrayList sampledPositions = new ArrayList();
        StringBuffer charPartition = new StringBuffer();
        ArrayList partitions;
        String nchar;
        // As in the NEXUS run, selection 5 or structure-only leaves no partitions. Here that means
        // the file gets no header and no rows.
        if ((query.getSequenceSelection() == 5)
                || query.isOnlyStruct()) {
            partitions = new ArrayList();
            nchar = "0";
        } else {
            // Copied so the query's own partition set is not changed.
            partitions = new ArrayList(query.getPartitions());
            
            // if no partitions are specified on the query include all
            if (partitions == null || partitions.size() == 0) {
                partitions = Database.sqlToArray(
                    "SELECT id FROM PARTITIONS WHERE tree_id = '"
                    + treeOrig.getID() + "'");
                if (partitions == null) {
                    partitions = new ArrayList();
                }
            }
            
            // Same manual position expansion as the NEXUS run.
            TreeSet expandedPositions = null;
            if ((query.getSequenceSelection() == 3) ||
                 (query.getSequenceSelection() == 4)) {
                expandedPositions = 
                    expandPositions(query.getPositions(),
                            query.getSequenceSelection()==3);
                if (expandedPositions == null) {
                    return null;    
                }
            }
            
            int iLength = 0;
            sampledPositions = new ArrayList();
            
            // define random positions
            for (int iPartition = 0; iPartition < partitions.size(); iPartition++) {
                String partitionID = (String)partitions.get(iPartition);
                
                // make sure the partition exists
                if (!Partitions.dbContains(partitionID) 
                        || !ObjectHandles.containsPartition(partitionID)) {
                    CrimsonUtils.printError("Partition doesn't exists: " 
                            + partitionID);
                    return null;
                }

                int pLength = 
                    ObjectHandles.getPartition(partitionID).getLength();		

                if (pLength <= 0) {
                    CrimsonUtils.printError("Partition (" + partitionID 
                        + ") has invalid length: " + pLength);
                    return null;
                }
                
                if ((query.getSequenceSelection() == 3)
                        || (query.getSequenceSelection() == 4)) {
                    // using a manually define set of positions
                    // only works for the first partition selected
                    if (partitions.size() > 1) {
                        CrimsonUtils.printError(
                            "Can't manually select positions when using " +
                            "more than one data partition.");
                        return null;
                    }
                    TreeSet sampPos = new TreeSet();
                    Iterator iExpPos = expandedPositions.iterator();
                    while (iExpPos.hasNext()) {
                        Integer indx = (Integer)iExpPos.next();
                        if (indx.intValue() >= pLength) {
                            CrimsonUtils.printWarning(
                                    "Ignoring out of bounds position:"
                                    + indx);
                        } else {
                            sampPos.add(indx);
                        }
                    }
                    iLength = sampPos.size();
                    sampledPositions.add(sampPos);

                } else {
                    // all other sampling methods: use nt/codon number on query
                    
                    // select positions
                    if (query.getSequenceSelection() == 1) {
                        sampledPositions.add(
                                getRandomPositions(pLength, 
                                        query.getNumPositions(), 
                                        true));
                    } else if (query.getSequenceSelection() == 2) {
                        sampledPositions.add(
                                getRandomPositions(pLength, 
                                        query.getNumPositions(), 
                                        false));
                    }
                    
                    int numPositions = query.getNumPositions();

                    // Random codons write every character of each drawn codon, fewer than three
                    // for a truncated last codon. With no set, when the codons asked for cover the
                    // partition, the whole sequence is written and the range is capped below.
                    if (query.getSequenceSelection() == 1) {
                        TreeSet codonPositions = (TreeSet)sampledPositions.get(iPartition);
                        numPositions = (codonPositions == null)
                            ? numPositions * 3 : codonPositions.size();
                    }

                    // all positions selected
                    if (query.getSequenceSelection() == 0) {
                        numPositions = pLength;
                        
                    }
                    
                    // The character count is computed the same way as for NEXUS, because it
                    // becomes the PHYLIP header's character count.
                    if (pLength <  numPositions) {                        
                        String msg = "Partition '" + partitionID 
                            + "' does not contain '";
                        msg += numPositions + "' positions as requested.";
                        CrimsonUtils.printWarning(msg);

                        charPartition.append("    " 
                                + NexusFile.quote(partitionID) + ":");
                        charPartition.append((iLength+1) + "-" 
                                + (iLength+pLength) + "\n");
                        charPartition.append((iPartition+1 < partitions.size()) 
                                ? "," : ";");

                        iLength += pLength;	
                    } else {
                        charPartition.append("    " 
                                +  NexusFile.quote(partitionID) + ":");
                        charPartition.append((iLength+1) + "-" 
                                + (iLength+numPositions) + "\n");
                        charPartition.append((iPartition+1 < partitions.size()) 
                                ? "," : ";");

                        iLength += numPositions;			
                    }
                }
            }
            // nchar here feeds the "ntax nchar" header line.
            nchar = String.valueOf(iLength);
        }

        // PHYLIP has no keyword header. An empty partition list writes nothing, leaving an empty
        // file.
        try (FileWriter fWriter = new FileWriter(file);
             BufferedWriter bWriter = new BufferedWriter(fWriter)) {

            // ordered list of species
            ArrayList species = treeNew.getLeaves();
            
            // PHYLIP always uses the tree's leaves; there is no sequence-inclusion switch here.
            int ntax = species.size();

            String label = "";
            int padL = 0;
            
            // write taxa and partition information
            if (partitions.size() > 0) {

                // Header line such as "12 300": taxon count, a space, then the total character
                // count.
                bWriter.write(ntax  +" "+nchar+"\n");
                // Each partition writes all species rows, then a blank line, so several partitions
                // appear as consecutive blocks.
                for (int iPartition = 0; iPartition 
                        < partitions.size(); iPartition++) {
                    String partitionID = (String)partitions.get(iPartition);

                    for (int iSpecies = 0; 
                            iSpecies < ntax; iSpecies += SPECIES_CHUNK) {
                        int endChunk = iSpecies + SPECIES_CHUNK;
                        if (endChunk > ntax) {
                            endChunk = ntax;
                        }

                        String sql = "SELECT species_id, sequence " +
                        "FROM PART_DATA WHERE partition_id = '" 
                        + escapeQuotes(partitionID) + "'";
                        sql += " and (species_id = '" + 
                        escapeQuotes(((Species)species.get(iSpecies)).getID()) 
                        + "'";

                        for (int iChunk = iSpecies + 1;
                        iChunk < endChunk; iChunk ++) {
                            sql += " or species_id = '" 
                                + escapeQuotes(((Species)species.get(iChunk)).getID()) 
                                + "'";
                        }
                        sql += ")";
                        
                        // A failed chunk read stops the run and leaves the partial file on disk.
                        ArrayList results = Database.sqlToArray(sql);
                        if (results == null) {
                            CrimsonUtils.printError("PHYLIP file incomplete. " +
                                "Unable to get partition data: " + sql);
                            return null;
                        }
                        Iterator rows = results.iterator();
                        while (rows.hasNext()) {
                            ArrayList row = (ArrayList)rows.next();
                            String data = 
                                Database.readClob(row.get(1));
                            // Position sets are applied exactly as in the NEXUS run.
                            if (sampledPositions.size()>0 
                                    && sampledPositions.get(iPartition)!=null) {
                                
                                StringBuffer sampledData = new StringBuffer();
                                TreeSet sampPos = 
                                    (TreeSet)sampledPositions.get(iPartition);
                                Iterator i  = sampPos.iterator();
                                while (i.hasNext()) {
                                    sampledData.append(
                                            data.charAt(((Integer)i.next()).intValue()));
                                }
                                data = sampledData.toString();
                            }
                            // PHYLIP labels are padded to 10 characters
                            label = String.valueOf(row.get(0));
                            // Labels over 10 characters abort the run; the file written so far
                            // stays on disk.
                            if (label.length() > 10) {
                                CrimsonUtils.printError("Species label (" 
                                        + row.get(0) 
                                        + ") to large for PHYLIP format.");
                                return null;
                            } else {
                                // "HUMAN" gets five spaces to fill 10 columns. The data then
                                // follows with no separator.
                                padL = 10 - label.length();
                                for (int i=0; i<padL; i++) {
                                    label += ' ';
                                }
                            }


                            // No species row is written for a label that failed the length check.
                            bWriter.write(label + data + "\n");
                        }
                    }
                    bWriter.write("\n");
                }
            }

            // write tree
            FileWriter fWriter_t;
            BufferedWriter bWriter_t;
            // There is no inline-tree code here, so 1 writes no tree, like 0.
            switch (incTree) {
            case 2: // seperate tree file
                // Same ".tree" naming as the NEXUS run, with leaf labels from toNewick(false).
                fWriter_t = new FileWriter(file + ".tree");
                bWriter_t = new BufferedWriter(fWriter_t);
                bWriter_t.write("#NEXUS;\n\n");
                bWriter_t.write("BEGIN TREES;\n");
                bWriter_t.write("  TREE " +  NexusFile.quote(queryID) + " = " 
                        + treeNew.toNewick(false) + ";\n");
                bWriter_t.write("END;\n\n");
                bWriter_t.flush();
                bWriter_t.close();	
                fWriter_t.close();
                break;

            // Falls through to the code 3 body, as in the NEXUS run.
            case 4: // seperate newick file
            case 3: // seperate newick file, temporal distances
                fWriter_t = new FileWriter(file + ".newick");
                bWriter_t = new BufferedWriter(fWriter_t);
                // As in the NEXUS run, code 3 passes true for temporal distances and code 4 passes
                // false.
                if (incTree == 3) {
                    // time units
                    bWriter_t.write(treeNew.toNewick(false, true)
                            + ";\n");
                } else {
                    bWriter_t.write(treeNew.toNewick(false, false)
                            + ";\n");   
                }
                bWriter_t.flush();
                bWriter_t.close();
                fWriter_t.close();
                break;

            default: // no tree

            }
        } catch (SQLException e) {
            CrimsonUtils.printError("SQL error processing CLOB.");
            CrimsonUtils.printError(e.getMessage());
            return null;
        } catch (FileNotFoundException e) {
            CrimsonUtils.printError("File \"" + filename 
                    + "\" can not be opened.");
            CrimsonUtils.printError(e.getMessage());
            return null;
        } catch (IOException e) {
            CrimsonUtils.printError("Error writting output file \"" 
                    + filename + "\".");
            CrimsonUtils.printError(e.getMessage());
            return null;
        }	    

        CrimsonUtils.printMsg("Query finished.");
        // As in the NEXUS run, the tree may be the original object when no pruning was asked for.
        return treeNew;
    }


    /**
     *Generates a set of random positions on the range (0, partitionLength-1).
     * 
     * @param partitionLength length (in positions) of the partition 
     * @param numSamples number of codons or positions to be sampled 
     * @param isCodons sample whole codons or individual positions
     * @return A set of sampled positions, or null if numSamples does not 
     *         fit in the partition
     */
    static private TreeSet getRandomPositions(
            int partitionLength, int numSamples, boolean isCodons) {
        // sampledPositions holds zero-based character indices. posSelected holds one-based codon
        // or position numbers, and is used only for printing.
        TreeSet sampledPositions = new TreeSet();
        TreeSet posSelected  = new TreeSet();
        
        if (isCodons) {
            // Asking for codons covering the whole partition or more returns null, meaning the
            // whole sequence. Length 30 with 10 codons gives 30 >= 30, so null.
            if (numSamples * 3 >= partitionLength) {
                return null;
            }
            // break partition up into codons
            int numCodons = partitionLength/3;
            int remainder = partitionLength%3;
            // if last codon is truncated, add an extra codon
            if (remainder > 0) {
               numCodons ++;
            }
           
            
            // Drawn codons are removed from this candidate list, so no codon is drawn twice.
            ArrayList tmpList = new ArrayList(numCodons);
            for (int i=0; i<numCodons; i++) {
                tmpList.add(new Integer(i));
            }
            int iRand, value;
            
            // randomly select positions
            int iEnd = numSamples * 3;
            // The loop runs until the set holds the target character count. Since numSamples*3 is
            // below the length, enough codons always remain.
            while (sampledPositions.size() < iEnd) {
                // Draws from the codons not yet taken, using the shared seeded generator.
                iRand = CrimsonUtils.random.nextInt(tmpList.size());
                value = ((Integer)tmpList.get(iRand)).intValue();
                posSelected.add(new Integer(value+1));
                // Only a truncated last codon takes this branch, and it contributes fewer than
                // three characters.
                if (remainder > 0 && value == numCodons - 1) {
                    // last, truncated codon 
                    sampledPositions.add(new Integer(value*3));
                    // With remainder 2 the last codon has two characters, so the target drops by
                    // one; with remainder 1 it drops by two.
                    if (remainder == 2) {
                        sampledPositions.add(new Integer(value*3+1));
                        iEnd --;
                    } else {
                        iEnd -= 2;
                    }
                    // Clearing the remainder makes later draws take the full-codon branch,
                    // although the truncated codon is removed from the list anyway.
                    remainder = 0;
                } else {
                    // A full codon adds its three consecutive indices: codon 4 adds 12, 13 and 14.
                    sampledPositions.add(new Integer(value*3));
                    sampledPositions.add(new Integer(value*3+1));
                    sampledPositions.add(new Integer(value*3+2));
                }
                tmpList.remove(iRand);
            }
        } else {
            // not a codon alignment
            if (numSamples >= partitionLength) {
                return null;
            }
            ArrayList tmpList = new ArrayList(partitionLength);
            for (int i=0; i<partitionLength; i++) {
                tmpList.add(new Integer(i));
            }
            int iRand, value;
            
            // randomly select positions
            for (int i=0; i<numSamples; i++) {
                // Each draw comes from the positions still left, so numSamples distinct indices
                // are produced.
                iRand = CrimsonUtils.random.nextInt(tmpList.size());
                
                value = ((Integer)tmpList.get(iRand)).intValue();
                // Printed positions are one-based: index 6 is reported as 7.
                posSelected.add(new Integer(value+1));

                sampledPositions.add(new Integer(value));
                
                tmpList.remove(iRand);
            }
        }
        // Prints the drawn codon or position numbers.
        FileIO.printPositions(posSelected);
        
        // TreeSet iteration is ascending, so characters are later pulled in alignment order.
        return sampledPositions;
    }

    /**
     * Creates a set of positions from a list of compact positions.
     * @param positionSet a list of position strings, single positions 
     *            or dashed ranges, starting at 1. 
     * @param isCodons are positions condon positions (1x = third pos)
     * @return A set of zero-based positions, or null on error.
     */
    public static TreeSet expandPositions(
            HashSet positionSet, boolean isCodons) {
        /*
         * For both Codons and NTs iStart is derived from (start - 1). 
         * However, iEnd must be computed differently depending on counting 
         * method used.
         */

        if (positionSet == null || positionSet.size() == 0) {
            CrimsonUtils.printError("Empty position list.");
            return null;
        }

        // sampledPositions gets zero-based character indices; posSelected gets the one-based
        // entries for printing.
        TreeSet sampledPositions = new TreeSet();
        TreeSet posSelected = new TreeSet();
        
        
        int iStart, iEnd;
        
        // The input set has no order, but results go into sorted sets, so overlapping entries
        // merge and the order does not matter.
        Iterator i = positionSet.iterator();
        while ((i.hasNext())) {
            String position = (String)i.next();
            
            if (position.contains("-")) {
                String[] range = position.split("-");
                // split drops trailing empty strings, so "3-" gives one piece and "1-2-3" gives
                // three. Both are refused.
                if (range.length != 2) {
                    CrimsonUtils.printError(
                            "Incorrect range in position list: " + position);
                    return null;
                }
                 
                if (isCodons) {
                   // As codons, "2-4" gives iStart 3 and iEnd 12, so indices 3–11 (codons 2, 3 and
                   // 4).
                   iStart = (Integer.parseInt(range[0])-1) * 3;
                   iEnd  = Integer.parseInt(range[1])  * 3; 
                   
                   int tmpI = Integer.parseInt(range[1]);
                   for (int cnt = Integer.parseInt(range[0]); cnt <= tmpI; cnt ++) {
                       posSelected.add(new Integer(cnt)); }
                } else {
                    // As single positions, "2-4" gives iStart 1 and iEnd 4, so indices 1, 2 and 3.
                    iStart =(Integer.parseInt(range[0])-1);
                    iEnd  = Integer.parseInt(range[1]); 
                    
                    int tmpI = Integer.parseInt(range[1]);
                    for (int cnt = Integer.parseInt(range[0]);cnt <= tmpI; cnt ++) {
                        posSelected.add(new Integer(cnt)); }
                }
                
                // A range starting at 0 or below is refused. Its numbers were already added to
                // posSelected, but nothing is returned.
                if (iStart < 0) {
                    CrimsonUtils.printError("Invalid position list. " +
                            "Positions start at 1.");
                    return null;
                }
                // A reversed range such as "5-3" adds no indices.
                for (int cnt = iStart; cnt < iEnd; cnt++) {
                    sampledPositions.add(new Integer(cnt));
                }
            } else {
                posSelected.add(new Integer(position));
                // A single position of 0 or below is refused like a range, since positions are
                // one-based.
                if (Integer.parseInt(position) < 1) {
                    CrimsonUtils.printError("Invalid position list. " +
                            "Positions start at 1.");
                    return null;
                }
                // Codon 2 gives iEnd 5, so indices 3, 4 and 5: one-based positions 4, 5 and 6.
                if (isCodons) {
                    iEnd =(Integer.parseInt(position) * 3) - 1;
                    for (int cnt=iEnd-2; cnt<= iEnd; cnt++) {
                        sampledPositions.add(new Integer(cnt));
                    }
                } else {
                    // A single position 7 becomes index 6.
                    sampledPositions.add(
                            new Integer(Integer.parseInt(position) - 1));
                }
            }
        }

        // The requested numbers are printed before the set is returned.
        FileIO.printPositions(posSelected);
        return sampledPositions;
    }
    
    /**
     * Generates a simple textual table of all queries in database.
     * @return String table of queries
     */
    @Override
    public String toString() {
        // Reads the table fresh each call, and returns an empty string when no database is open.
        if (!Database.isOpen()) {
            CrimsonUtils.printError("Can list queries, no open database.");
            return "";
        }
        // The column order here fixes the row indices read below, with NOTES last at index 8.
        String sql = "SELECT ID, LEAF_SELECT, NUM_LEAVES, " +
            "TEMP_DEPTH_THRESH, LEVEL_THRESH, SEQ_SELECT, NUM_POS, SEED, NOTES " +
            "FROM QUERIES";
        ArrayList results = Database.sqlToArray(sql);
        if (results == null) {
            CrimsonUtils.printError("Error printing QUERIES table.");
            return "";
        }
        StringBuffer out = new StringBuffer("");    
        out.append("ID \t LEAF_SELECT \t NUM_LEAVES \t TEMP_DEPTH_THRESH" +
                " \t LEVEL_THRESH \t SEQ_SELECT \t NUM_POS \t SEED \t NOTES\n");
        Iterator rows = results.iterator();
        while (rows.hasNext()) {
            ArrayList row = (ArrayList)rows.next();
            // The first eight columns end with a tab separator and the ninth, NOTES, ends the
            // line.
            for (int i=0; i<8; i++) {
                out.append(String.valueOf(row.get(i)) + " \t ");
            }
            out.append(String.valueOf(row.get(8)) + "\n");
        }
        // trim removes the final newline. An empty table gives just the header line.
        return out.toString().trim();
    }
    

}
