/*
 * Works with the PARTITIONS table. loadAll rebuilds Partition objects from its rows, delete
 * removes a partition's part_data rows and then its own row before reloading trees and partitions,
 * dbContains tests for an ID, and toString formats the table as text. IDs are uppercased before
 * each lookup to match the uppercase IDs NexusFile stores.
 */
package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Partition;

import java.util.ArrayList;
import java.util.Iterator;

public class Partitions
{
    // /////////////////////////////////////////////////////////////////////////////////
    // public
    // ////////////////////////////////////////////////////////////////////////////////
    
    public static void loadAll()
    {
        if( !Database.isOpen() ) 
        {
            CrimsonUtils.printError("Unable to build partition list, no open database.");
            return;
        }
        
        // The lists are cleared before the query, so a failed query leaves them empty.
        ObjectHandles.clearPartitionLists();
        
        CrimsonUtils.printMsg("Loading partition info...");
                
        String sql = "SELECT id, tree_id, model_id, notes, length FROM PARTITIONS";
        ArrayList results = Database.sqlToArray(sql);
        if( results == null ) 
        {
            CrimsonUtils.printError("Unable to build partition lists, error accessing PARTITIONS table.");
            return;
        }
        
        Iterator rows = results.iterator();
        while( rows.hasNext() )
        {
            // Each row is a list of column values in SELECT order: id, tree_id, model_id, notes,
            // length.
            ArrayList row = (ArrayList)rows.next();
            
            // String.valueOf turns a NULL column into the text "null", which is then passed to the
            // lookups below.
            String id = String.valueOf(row.get(0));
            String treeID = String.valueOf(row.get(1));
            String modelID = String.valueOf(row.get(2));
            String notes = String.valueOf(row.get(3));
            // A length that is not numeric throws NumberFormatException and stops the loop.
            int length = Integer.parseInt(String.valueOf(row.get(4)));
            
            new Partition(
                    id, 
                    ObjectHandles.getTree(treeID),
                    ObjectHandles.getModel(modelID),
                    length,
                    notes);
            
        }
    }

    /**
     * deletes a partition from PART_DATA and PARTITIONS tables, and 
     * reloads the lists from the database
     * @param id
     */
    public static boolean delete(String id) 
    {
        if( !Database.isOpen() ) 
        {
            CrimsonUtils.printError("Can not delete " + id + ", no open database.");
            return false;
        }
        
        // delete recorde from part_data
        if( !Database.execUpdate("DELETE FROM PART_DATA WHERE partition_id = " + NexusFile.doQuote(id.toUpperCase())))
        {
            CrimsonUtils.printError("Error deleting " + id + " from PART_DATA");
            return false;
        }
        
        if( !Database.delete("PARTITIONS", id) ) 
            return false;
        
        // reload the tree and partition lists
        Trees.loadAll();
        loadAll();
        
        return true;
    }
    
    
    public static boolean dbContains(String id)
    {
        ArrayList out = Database.sqlToArray("SELECT id FROM PARTITIONS WHERE id = " + NexusFile.doQuote(id.toUpperCase()));        
        // A null result from a failed query counts as not present.
        if( out != null && out.size() != 0 )
            return true;
        else
            return false;
    }

    // ///////////////////////////////////////////////////////////////////////////////
    // misc. functions
    // ///////////////////////////////////////////////////////////////////////////////
    
    @Override
    public String toString()
    {
        String sql = "SELECT ID, TREE_ID, MODEL_ID, NOTES, LENGTH FROM PARTITIONS";
        ArrayList results = Database.sqlToArray(sql);
        if( results == null ) 
        {
            CrimsonUtils.printError("Error printing PARTITION table.");
            return "";
        }
        
        StringBuffer out = new StringBuffer("");
        out.append("ID \t TREE_ID \t MODEL_ID \t NOTES \t LENGTH\n");
        
        Iterator rows = results.iterator();
        while( rows.hasNext() )
        {
            ArrayList row = (ArrayList)rows.next(); 
            // The first four columns are each followed by a tab separator and the fifth by a
            // newline; trim removes the final newline.
            for( int i = 0; i < 4; i++ )
                out.append(String.valueOf(row.get(i)) + " \t ");
            out.append(String.valueOf(row.get(4)) + "\n");
        }
        
        return out.toString().trim();
    }
}
