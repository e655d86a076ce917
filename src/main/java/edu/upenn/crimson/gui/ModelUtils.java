/*
 * Dialog helpers for model work that the GUI and command handlers share. The delete, view and edit
 * helpers each stop with an error message when no database is open. When given an empty ID they
 * ask the user to pick one through modelSelector() and stop if nothing is picked. Delete and edit
 * then send a quoted command to Root.runCommand, with delete asking for confirmation first, while
 * view shows the model's full text in a message box. getModelID lets the user edit a suggested ID
 * and returns null on cancel.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.Model;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.io.Database;

import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class ModelUtils {

    //-----------------------------------------------------------------
    public static String modelSelector()
    {
        // Filled in by the selector dialog, which is given every model in the pool; the list is
        // read once the constructor returns.
        ArrayList out = new ArrayList();
        Object[] objects = ObjectHandles.getModelPool().values().toArray();
        new ObjectSelectorDialog( "Model Selector", objects, out );

        String id = "";
        // Returns an empty string, not null, when nothing was chosen; callers test the result with
        // CrimsonUtils.isEmpty.
        if( out.size()>0 ) id = ((Model)out.get(0)).getID();

        return id;
    }

    //-----------------------------------------------------------------
    public static String getModelID(String id)
    {
        String[] labels = { " Model ID:" };
        ArrayList textFields = new ArrayList();
        JTextField idField = new JTextField(20);
        idField.setText(id);
        textFields.add(idField);
        new FieldEditDialog( "New Model", labels, textFields );
        // The code expects FieldEditDialog to append a Boolean to the list as its last element,
        // with false meaning the user cancelled.
        Boolean exitCode = (Boolean) textFields.get(textFields.size() - 1);
        if( !exitCode.booleanValue() ) return null;

        return idField.getText();
    }

    //-----------------------------------------------------------------
    public static void deleteModel(String id)
    {
        if( !Database.isOpen() ) {
            CrimsonUtils.printMsg("Must open a database before deleting a model.",CrimsonUtils.ERROR);
            return;
        }

        //get model
        if( CrimsonUtils.isEmpty(id) ) {
            id = ModelUtils.modelSelector();
            if( CrimsonUtils.isEmpty(id) ) return;
        }

        String msg = "Are you sure you want to remove this model?\n";
        msg += "Model: " + id;

        Object[] options = {"Delete Model", "Cancel"};
        // Passing custom option labels makes the returned index match the array, so 0 ("Delete
        // Model") equals YES_OPTION; "Cancel" is the default button, and closing the dialog gives
        // a value other than YES_OPTION.
        int flag = JOptionPane.showOptionDialog(null, msg,
                "Delete Confirmation", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

        if( flag == JOptionPane.YES_OPTION ) {
            Root.runCommand("deleteModel(\"" + id + "\")");
        }
    }

    //-----------------------------------------------------------------
    public static void viewModel(String id)
    {
        if( !Database.isOpen() ) {
            CrimsonUtils.printMsg("Must open a database before viewing a model.",CrimsonUtils.ERROR);
            return;
        }

        //get model
        if( CrimsonUtils.isEmpty(id) ) {
            id = ModelUtils.modelSelector();
            if( CrimsonUtils.isEmpty(id) ) return;
        }

        // An ID that names no loaded model ends the call quietly, with no error message.
        Model model = ObjectHandles.getModel(id);
        if( model == null ) return;

        JOptionPane.showMessageDialog(null, model.toStringFull(),
                "Model Viewer", JOptionPane.INFORMATION_MESSAGE);
    }

    //-----------------------------------------------------------------
    public static void editModel(String id)
    {
        if( !Database.isOpen() ) {
            CrimsonUtils.printMsg("Database not open.",CrimsonUtils.ERROR);
            return;
        }

        //get model
        if( CrimsonUtils.isEmpty(id) ) {
            id = ModelUtils.modelSelector();
            if( CrimsonUtils.isEmpty(id) ) return;
        }

        Root.runCommand("editModel(\"" + id + "\")");
    }

}
