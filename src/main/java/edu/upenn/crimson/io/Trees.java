package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Tree;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static helpers over the TREES table.
 */
public class Trees
{
    /**
     * Registers one Tree per TREES row with its stored stats and notes. The Newick string is not
     * read or parsed here; a tree is built when it is first needed.
     */
    public static void loadAll()
    {
        if( !Database.isOpen() )
        {
            CrimsonUtils.printError("Unable to build tree lists, no open database.");
            return;
        }

        ObjectHandles.clearTreeLists();

        CrimsonUtils.printMsg("Loading tree info...");

        String sql = "SELECT id, notes, num_species, num_leaves, is_binary, is_ultrametric, "
                + "min_level, max_level, min_stem_length, max_stem_length, min_temp_depth, "
                + "max_temp_depth FROM TREES";
        ArrayList results = Database.sqlToArray(sql);
        if( results == null )
        {
            CrimsonUtils.printError("Unable to build tree lists, error accessing TREES table.");
            return;
        }

        Iterator rows = results.iterator();
        while( rows.hasNext() )
        {
            ArrayList row = (ArrayList)rows.next();

            Tree tree = new Tree(String.valueOf(row.get(0)));
            tree.setNotes(row.get(1) == null ? "" : String.valueOf(row.get(1)), false);
            tree.setStats(toInt(row.get(2)), toInt(row.get(3)), toInt(row.get(4)) == 1,
                    toInt(row.get(5)) == 1, toInt(row.get(6)), toInt(row.get(7)),
                    toDouble(row.get(8)), toDouble(row.get(9)), toDouble(row.get(10)),
                    toDouble(row.get(11)));
        }
    }

    public static boolean dbContains(String id)
    {
        ArrayList out = Database.sqlToArray("SELECT id FROM TREES WHERE id = ?", id.toUpperCase());
        return out != null && out.size() != 0;
    }

    /**
     * Deletes a tree with its partitions and their PART_DATA rows, then reloads the tree and
     * partition lists.
     */
    public static boolean delete(String id)
    {
        if( !Database.isOpen() )
        {
            CrimsonUtils.printError("Can not delete " + id + ", no open database.");
            return false;
        }
        id = id.toUpperCase();

        if( !Database.execUpdate("DELETE FROM PART_DATA WHERE partition_id IN "
                + "(SELECT id FROM PARTITIONS WHERE tree_id = ?)", id)
                || !Database.execUpdate("DELETE FROM PARTITIONS WHERE tree_id = ?", id) )
        {
            CrimsonUtils.printError("Error deleting the partitions of tree " + id);
            return false;
        }

        if( !Database.delete("TREES", id) )
            return false;

        loadAll();
        Partitions.loadAll();
        return true;
    }

    // A stats column that was never written is NULL and counts as 0.
    private static int toInt(Object value)
    {
        return value == null ? 0 : (int)Double.parseDouble(String.valueOf(value));
    }

    private static double toDouble(Object value)
    {
        return value == null ? 0 : Double.parseDouble(String.valueOf(value));
    }
}
