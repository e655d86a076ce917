package edu.upenn.crimson.io;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.Model;
import edu.upenn.crimson.ObjectHandles;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/** This class serves as an interface between Model objects and their
 *  database representation.
 */
public class Models {

    /** Loads all models in the database.
     */
    public static void loadAll () {
        if (!Database.isOpen()) {
            CrimsonUtils.printError("Unable to build model lists, no open " +
                                    "database.");
            return;
        }

        // The lists are cleared before the query, so a failed query leaves them empty rather than
        // stale.
        ObjectHandles.clearModelLists();
        CrimsonUtils.printMsg("Loading model info...");
        
        String sql = "SELECT ID, NOTES, DETAILS FROM MODELS";
        ArrayList results = Database.sqlToArray(sql);
        
        if (results == null) {
            CrimsonUtils.printError("Unable to build model lists, error " + 
                                    "accessing MODELS table.");
            return;
        }

        
        try {
            ArrayList row;
            Model model;
            for (Iterator i=results.iterator(); i.hasNext(); ) {
                row = (ArrayList)i.next();
                // Columns follow the SELECT order ID, NOTES, DETAILS. String.valueOf turns a null
                // NOTES into the text "null".
                model = new Model(String.valueOf(row.get(0)), false);
                model.setNotes(String.valueOf(row.get(1)), false);
                model.setDetails(Database.readClob(row.get(2)), false);
            }
        } catch (SQLException e) {
            CrimsonUtils.printError("SQL error loading CLOB in MODELS.");
            CrimsonUtils.printError(e.getMessage());
        }
    }

    /** Writes a Model object into the database.
     * 
     *  @param  model   The model which will be saved into the
     *                  database.
     */
    public static void save (Model model) {
        if (model == null) {
            CrimsonUtils.printError("Unable to save 'null' model .");
            return;
        }

        if (!Database.isOpen()) {
            CrimsonUtils.printError("Can't save model, no open database.");
            return;
        }

        // IDs are stored upper-case, matching dbContains, so "abc" and "ABC" name the same row.
        String id = model.getID().toUpperCase();
        String sql;
        // Single quotes are doubled so the values stay inside their SQL literals
        String sqlId = id.replace("'", "''");
        String sqlNotes = String.valueOf(model.getNotes()).replace("'", "''");

        // Updates an existing row, otherwise inserts one.
        if (dbContains(id)) {
            sql = "UPDATE models SET";
            sql += " notes = '" + sqlNotes + "'";
            sql += "WHERE id = '" + sqlId + "' ";
        } else {
            sql = "INSERT INTO models ";
            sql += "(id, notes) VALUES ('" + sqlId + "', '";
            sql += sqlNotes + "')";
        }

        if (!Database.execUpdate(sql)) {
            CrimsonUtils.printError("Model NOT saved.");
            return;
        }

        // Details are written only after the row statement succeeds. If this step fails, the row
        // change is already in place.
        if (!Database.writeClob("MODELS", id, "details", model.getDetails())) {
            CrimsonUtils.printError("Can't update details. Model NOT saved.");
            return;
        }

        CrimsonUtils.printMsg("Model saved: " + id);
    }

    /** Deletes a model from the MODELS table and reloads the model
     *  lists.
     * 
     *  @param id The ID of the model to be removed.
     */
    public static boolean delete (String id) {
        // Lists are reloaded only when the delete succeeds.
        if (!Database.delete("MODELS", id)) return false;
        loadAll();
        return true;
    }

    /** Determines is a model exists in the MODELS database table.
     * 
     *  @param  id  The ID of the model.
     */
    public static boolean dbContains (String id) {
        // Uses the same upper-casing and quote doubling as save, so "o'neil" becomes the literal
        // 'O''NEIL'. A null id throws NullPointerException.
        ArrayList out = Database.sqlToArray("SELECT id FROM MODELS " + 
                                            "WHERE id = '" +
                                            id.toUpperCase().replace("'", "''") + "'");
        return out != null && out.size() != 0;
    }

    @Override
    public String toString() {
        // Reads the table on every call and uses no instance state.
        String sql = "SELECT ID, NOTES FROM MODELS";
        ArrayList results = Database.sqlToArray(sql);

        if (results == null) {
            CrimsonUtils.printError("Error printing MODELS table.");
            return "";
        }

        ArrayList row;
        StringBuffer out = new StringBuffer("");
        out.append("ID \t NOTES\n");
        
        for (Iterator i=results.iterator(); i.hasNext(); ) {
            row = (ArrayList)i.next();
            out.append(String.valueOf(row.get(0)) + " \t ");
            out.append(String.valueOf(row.get(1)) + "\n");
        }

        // The trim drops the last newline. With no rows, only "ID \t NOTES" is returned.
        return out.toString().trim();
    }
}
