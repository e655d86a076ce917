/*
 * Moves text between Crimson and local files. It replays a script file through the console one
 * line at a time, writes strings to files, exports a stored query as a script of calls on _query,
 * and dumps species IDs or positions to fixed-name list files in the working directory.
 * exportQuery writes one statement per line, which is the unit loadPython hands to the console.
 * Each method returns early on null or empty input and reports I/O failures through
 * CrimsonUtils.printError instead of throwing.
 */
package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.Species;
import edu.upenn.crimson.gui.QueryUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.TreeSet;

/** This class implements methods to interact with files (aside
 *  of the normal FileInputStream and FileOutputStream classes).
 */
public class FileIO {
    /**
     * Runs each line of the file as its own console command, in file order. Nothing runs when the
     * name is empty or the file is missing.
     */
    public static void loadPython(String filename) {
        if (CrimsonUtils.isEmpty(filename)) return;
        File file = new File(filename);

        // Checking existence first gives a specific message for a missing file. A file that exists
        // but cannot be opened, such as a directory, still reaches the FileNotFoundException
        // handler below.
        if (!file.exists()) {
            CrimsonUtils.printError("File '" + filename + "' does not exists.");
            return;
        }

        // try-with-resources closes both readers even when a read fails partway. Lines already run
        // by then stay executed.
        try (FileReader fReader = new FileReader(file);
             BufferedReader bReader = new BufferedReader(fReader)) {
            String line;

            while ((line=bReader.readLine()) != null) CrimsonMain.console.exec(line);
        } catch (FileNotFoundException e) {
            CrimsonUtils.printError("File '" + filename + "' can not be opened.");
            CrimsonUtils.printError(e.getMessage());
        } catch (IOException e) {
            CrimsonUtils.printError("Error reading input file '" + filename + "'.");
            CrimsonUtils.printError(e.getMessage());
        }
    }

    /**
     * With append true the text goes after the existing contents, otherwise it replaces them. Null
     * or empty text returns before any file is created or truncated.
     */
    public static void writeString (String filename, boolean append, String out) {
        if (out == null || out.length() == 0) return;
        if (CrimsonUtils.isEmpty(filename)) return;

        File file = new File(filename);

        try {
            FileWriter fWriter = new FileWriter(file, append);
            BufferedWriter bWriter = new BufferedWriter(fWriter);

            bWriter.write(out);
            bWriter.flush();

            bWriter.close();
            fWriter.close();
        } catch (FileNotFoundException e) {
            CrimsonUtils.printError("File '" + filename + "' can not be opened.");
            CrimsonUtils.printError(e.getMessage());
        } catch (IOException e) {
            CrimsonUtils.printError("Error writting output file '" + filename + "'.");
            CrimsonUtils.printError(e.getMessage());
        }
    }

    /** Writes a query in a Python file format which can be later loaded
     *  into Crimson. The file is named after the Query ID, adding the
     *  .py extension.
     * 
     *  @param  id      The ID of the Query which should be exported to
     *                  a Python file.
     */
    public static String exportQuery (String id) {
        // For example, exportQuery("q1") writes q1.py and replaces any existing q1.py.
        return exportQuery(id, id, true);
    }

    /** Writes a query in a Python file format which can be later loaded
     *  into Crimson.
     * 
     *  @param  id          The ID of the Query which should be exported to
     *                      a Python file.
     *  @param  filename    The name of the file. If it does not end with
     *                      .py, it will get added.
     *  @param  overwrite   If set to true, exported files will overwrite
     *                      existing ones.
     */
    public static String exportQuery (String id, String filename, boolean overwrite) {
        // An empty id or an unknown query yields an empty string and writes nothing.
        if (CrimsonUtils.isEmpty(id)) return "";
        Query query = ObjectHandles.getQuery(id);

        if (query == null) {
            CrimsonUtils.printError("Unable to export unknown query: " + id);
            return "";
        }

        // Builds a Python script of calls on _query, which loadPython can replay. Text values go
        // escaped inside single-quoted Python literals, and numbers are written bare.
        String out = "";
        out += "_query = Query('" + QueryUtils.pyString(query.getTreeID()) + "', '"
            + QueryUtils.pyString(query.getID()) + "')\n";
        out += "_query.setNotes('" + QueryUtils.pyString(query.getNotes()) + "')\n";
        out += "_query.setLeafSelection(" + query.getLeafSelection() + ")\n";
        out += "_query.setNumLeaves(" + query.getNumLeaves() + ")\n";
        out += "_query.setTempDepthThresh(" + query.getTempDepthThresh() + ")\n";
        out += "_query.setLevelThresh(" + query.getLevelThresh() + ")\n";
        out += "_query.setSequenceSelection(" + query.getSequenceSelection() + ")\n";
        out += "_query.setNumPositions(" + query.getNumPositions() + ")\n";
        out += "_query.setSeed(" + query.getSeed() + ")\n";

        // Leaves, partitions and positions each produce one add call per element, in the
        // collection's iteration order. Every element is cast to String, so a non-String element
        // throws ClassCastException.
        for (Iterator i=query.getLeaves().iterator(); i.hasNext(); ) {
            out += "_query.addLeaf('" + QueryUtils.pyString((String)i.next()) + "')\n";
        }

        for (Iterator i=query.getPartitions().iterator(); i.hasNext(); ) {
            out += "_query.addPartition('" + QueryUtils.pyString((String)i.next()) + "')\n";
        }

        for (Iterator i=query.getPositions().iterator(); i.hasNext(); ) {
            out += "_query.addPosition('" + QueryUtils.pyString((String)i.next()) + "')\n";
        }

        // An empty filename makes the method return the script text instead of writing it. This is
        // the only path that returns the text.
        if (CrimsonUtils.isEmpty(filename)) return out;
        // For example, "q1" becomes "q1.py", while "q1.py" is left as is.
        if (!filename.endsWith(".py")) filename += ".py";

        File file = new File(filename);
        // With overwrite false, an existing file is reported and left untouched.
        if (file.exists() && !overwrite) {
            CrimsonUtils.printError("File '" + filename + "' already exists.");
            return "";
        }

        try {
            // Without an append flag, FileWriter truncates any existing file before writing.
            FileWriter fWriter = new FileWriter(file);
            BufferedWriter bWriter = new BufferedWriter(fWriter);

            bWriter.write(out);
            bWriter.flush();

            bWriter.close();
            fWriter.close();
        } catch (FileNotFoundException e) {
            CrimsonUtils.printError("File '" + filename + "' can not be opened.");
            CrimsonUtils.printError(e.getMessage());
        } catch (IOException e) {
            CrimsonUtils.printError("Error writting output file '" + filename + "'.");
            CrimsonUtils.printError(e.getMessage());
        }

        // After a file write is attempted, the method returns an empty string whether the write
        // succeeded or not.
        return "";
    }

    /**
     * Writes one species ID per line to leaf.list when onlyLeaves is true, otherwise to
     * species.list, replacing earlier contents. Every element must be a Species.
     */
    public static void printSpecies (Collection species, boolean onlyLeaves) {
        if (species == null || species.size() == 0) return;

        try {
            FileWriter fWriter;
            // Choosing the file first means the two modes never overwrite each other's output.
            if (onlyLeaves) fWriter = new FileWriter(new File("leaf.list"));
            else fWriter = new FileWriter(new File("species.list"));
            
            BufferedWriter bWriter = new BufferedWriter(fWriter);
            Species curSpecies;

            for (Iterator i=species.iterator(); i.hasNext(); ) {
                curSpecies = (Species)i.next();
                // In leaf mode, non-leaf species are skipped, so a non-empty collection with no
                // leaves still produces an empty leaf.list.
                if (onlyLeaves) {
                    if (curSpecies.isLeaf()) bWriter.write(curSpecies.getID() + "\n");
                } else bWriter.write(curSpecies.getID() + "\n");
            }

            bWriter.flush();

            bWriter.close();
            fWriter.close();
        } catch (FileNotFoundException e) {
            if (onlyLeaves) CrimsonUtils.printError("File 'leaf.list' can not be opened.");
            else CrimsonUtils.printError("File 'species.list' can not be opened.");
            CrimsonUtils.printError(e.getMessage());
        } catch (IOException e) {
            if (onlyLeaves) CrimsonUtils.printError("Error writting output file 'leaf.list'.");
            else CrimsonUtils.printError("Error writting output file 'species.list'.");
            CrimsonUtils.printError(e.getMessage());
        }
    }

    /**
     * Writes each position on its own line to position.list in the set's iteration order,
     * replacing earlier contents. Every element must be an Integer.
     */
    public static void printPositions (TreeSet positions) {
        // A null or empty set leaves any existing position.list unchanged.
        if (positions == null || positions.size() == 0) return;
        
        try {
            FileWriter fWriter = new FileWriter(new File("position.list"));
            BufferedWriter bWriter = new BufferedWriter(fWriter);
            
            for (Iterator i=positions.iterator(); i.hasNext(); )
                bWriter.write(((Integer)i.next()) + "\n");

            bWriter.flush();

            bWriter.close();
            fWriter.close();
        } catch (FileNotFoundException e) {
            CrimsonUtils.printError("File 'position.list' can not be opened.");
            CrimsonUtils.printError(e.getMessage());
        } catch (IOException e) {
            CrimsonUtils.printError("Error writting output file 'position.list'.");
            CrimsonUtils.printError(e.getMessage());
        }
    }
}
