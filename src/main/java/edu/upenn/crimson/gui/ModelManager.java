/*
 * Shows one shared "Model Manager" window that lists the models from the shared table model and
 * lets the user create, duplicate, refresh, view, edit or delete them. show() builds the window on
 * its first call and keeps it in a static field, so later calls redisplay the same instance and
 * redraw() can repaint it. Inside the window, the table's selection listener stores the selected
 * model in a field and turns the row-specific buttons on or off. The button actions read that
 * field and either send a command string to Root.runCommand or call the matching ModelUtils
 * helper, which may prompt the user before sending its own command.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.Model;
import edu.upenn.crimson.ModelTableModel;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.io.Database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ModelManager {
    /**
     * The single shared window, created lazily by show(); it stays null while no database is open,
     * because show() drops a frame built in that state.
     */
    private static PanelFrame panelFrame = null;

    //-----------------------------------------------------------------
    public static JFrame show()
    {
        // Built at most once; later calls skip construction and only make the existing frame
        // visible again, so the previous selection and notes are kept.
        if(panelFrame == null) {
            PanelFrame frame = new PanelFrame();
            // With no database open the constructor stops early; that empty frame is dropped,
            // so a later call builds the whole manager.
            if(!Database.isOpen()) { frame.dispose(); return null; }
            panelFrame = frame;
        }
        panelFrame.setVisible(true);

        // Returns null when no database is open, so callers must check the result before using the
        // frame.
        return panelFrame;
    }

    //-----------------------------------------------------------------
    public static void redraw()
    {
        // Repaints only a window that exists and is on screen; a hidden or never-built manager is
        // left alone.
        if( panelFrame != null && panelFrame.isShowing() )
            panelFrame.repaint();
    }

    //-----------------------------------------------------------------
    private static class PanelFrame extends JFrame {
        /**
         * Shows the shared model table; its selection drives the model field and the enabled state
         * of the row buttons.
         */
        private JTable          table; //table of models
        private ModelTableModel tableModel;

        /**
         * Kept in step with the table selection by the listener and null when no row is selected;
         * the copy, view, edit and delete actions return early on null.
         */
        private Model model = null; //temp holder for selected model object

        /**
         * Shows the selected model's notes and is cleared when the selection goes away.
         */
        private JLabel notesL = new JLabel("");

        private JButton newB;
        private JButton copyB;
        private JButton refreshB;
        private JButton viewB;
        private JButton editB;
        private JButton deleteB;
        private JButton closeB;

        private JLabel statusBar;

        /**
         * Lets the anonymous listeners below reach the frame, since inside them this refers to the
         * listener object.
         */
        PanelFrame thisFrame = this;

        //-----------------------------------------------------------------
        public PanelFrame()
        {
            super("Model Manager");
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            // Returns before any component is added, which leaves a bare frame; show() depends on
            // this check to throw that frame away.
            if( !Database.isOpen() ) {
                CrimsonUtils.printError("Must open a database before opening the model manager.");
                setVisible(false);
                return;
            }

            //------------------------------------------------------------------------------
            // build buttons
            //------------------------------------------------------------------------------
            Border emptyBorder     = BorderFactory.createEmptyBorder(5,5,5,5);
            Border loweredBorder   = BorderFactory.createLoweredBevelBorder();
            Border etchedBorder    = BorderFactory.createEtchedBorder();
            Border etchedPadBorder5 = BorderFactory.createCompoundBorder(
                           etchedBorder, emptyBorder );

            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);

            JToolBar toolBarR = new JToolBar();
            toolBarR.setFloatable(false);

            newB = new JButton( new ImageIcon("icons/new.png") );
            newB.setToolTipText("New");
            newB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("Create a new model"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            newB.addActionListener( new ActionListener() {
                // Creating a model goes through the command interpreter instead of calling model
                // code directly, so this button acts just like the typed newModel() command.
                public void actionPerformed(ActionEvent e) { Root.runCommand("newModel()"); }
            });

            copyB = new JButton( new ImageIcon("icons/copy.png") );
            copyB.setToolTipText("Duplicate");
            // Starts disabled like view, edit and delete; only the selection listener enables
            // them, once a row is selected.
            copyB.setEnabled(false);
            copyB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("Duplicate the selected model"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            copyB.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Guards against a click that arrives after the selection was cleared.
                    if( model == null ) return;
                    // Suggests an ID built from the source ID plus "_" (for a model "m1" the
                    // prefix is "m1_") and lets the user edit it; a cancelled dialog gives null
                    // and nothing is cloned.
                    String id = ModelUtils.getModelID(
                                    ObjectHandles.randomModelID(model.getID() + "_") );
                    if( id != null ) model.clone(id);
                }
            });

            //refresh model list
            refreshB = new JButton( new ImageIcon("icons/refresh.png") );
            refreshB.setToolTipText("Refresh tree list");
            refreshB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("Refresh the list of models"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            refreshB.addActionListener( new ActionListener() {
                // Reloads every model through the command interpreter; the table reads the shared
                // table model, so it shows whatever that reload puts there.
                public void actionPerformed(ActionEvent e)
                       { Root.runCommand("loadAllModels()"); }
            });

            viewB = new JButton( new ImageIcon("icons/view.png") );
            viewB.setToolTipText("View");
            viewB.setEnabled(false);
            viewB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("View the selected model."); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            viewB.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if( model == null ) return;
                    // Wraps the ID in double quotes inside the command text; for a model "m1" the
                    // command is viewModel("m1").
                    Root.runCommand("viewModel(\"" + model.getID() + "\")");
                }
            });

            editB = new JButton( new ImageIcon("icons/edit.png") );
            editB.setToolTipText("Edit");
            editB.setEnabled(false);
            editB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("Edit the selected model"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            editB.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if( model == null ) return;
                    // Goes through ModelUtils so the open-database check and the command are
                    // handled in one place.
                    ModelUtils.editModel(model.getID());
                }
            });

            deleteB = new JButton( new ImageIcon("icons/delete.png") );
            deleteB.setToolTipText("Delete Tree");
            deleteB.setEnabled(false);
            deleteB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("PERMANENTLY DELETE THE SELECTED MODEL"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            deleteB.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    if( model == null ) return;
                    // ModelUtils.deleteModel asks for confirmation before it sends the delete
                    // command, so one click does not remove the model right away.
                    ModelUtils.deleteModel(model.getID());
                }
            });

            closeB = new JButton( new ImageIcon("icons/close.png") );
            closeB.setToolTipText("Close");
            closeB.addMouseListener( new MouseAdapter() {
                public void mouseEntered(MouseEvent e) { statusBar.setText("Close the model manager"); }
                public void mouseExited(MouseEvent e)  { statusBar.setText(""); }
            });
            closeB.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    // Only hides the frame and does not dispose it, so show() can bring back the
                    // same instance with its state intact.
                    thisFrame.setVisible(false);
                }
            });

            //------------------------------------------------------------------------------
            // position buttons
            //------------------------------------------------------------------------------
            toolBar.addSeparator( new Dimension(15,0) );

            toolBar.add(newB);
            toolBar.addSeparator( new Dimension(30,25) );

            toolBar.add(copyB);
            toolBar.addSeparator( new Dimension(30,25) );

            toolBar.add(refreshB);
            toolBar.addSeparator( new Dimension(30,25) );

            toolBar.add(viewB);
            toolBar.addSeparator( new Dimension(30,25) );

            toolBar.add(editB);
            toolBar.addSeparator( new Dimension(15,0) );

            toolBarR.addSeparator( new Dimension(15,0) );
            toolBarR.add(deleteB);
            toolBarR.addSeparator( new Dimension(30,25) );

            toolBarR.add(closeB);
            toolBarR.addSeparator( new Dimension(15,0) );

            //------------------------------------------------------------------------------
            // build scrolling model list
            //------------------------------------------------------------------------------
            tableModel = ObjectHandles.getModelTableModel();
            table = new JTable( tableModel );
            // A 70-pixel viewport fits only a few rows; the extra height added after pack() below
            // gives the list more room.
            table.setPreferredScrollableViewportSize( new Dimension(500,70) );
            table.setColumnSelectionAllowed(false);
            table.setShowVerticalLines(false);
            table.setDragEnabled(false);

            JScrollPane tableSP = new JScrollPane( table );
            tableSP.setBorder(etchedBorder);

            //------------------------------------------------------------------------------
            // setup list / table selection model
            //------------------------------------------------------------------------------
            DefaultListSelectionModel dlsm = new DefaultListSelectionModel();
            // Installs a fresh selection model before setting its mode and listener, so the
            // single-selection rule and the listener apply to the table's actual selection.
            table.setSelectionModel(dlsm);
            // With single selection, getSelectedRow() below is the only selected row, so one model
            // is tracked at a time.
            dlsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            dlsm.addListSelectionListener( new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e)
                {
                   // Skips the burst of events sent while the user drags across rows and reacts
                   // only once the selection settles.
                   if( e.getValueIsAdjusting() ) return;

                   // Checks both counts so that an emptied table, for example after a refresh or
                   // delete, resets the state the same way a cleared selection does.
                   if( table.getRowCount() > 0 && table.getSelectedRowCount() > 0 ) {
                       // Passes the view row straight to the table model; no sorter or filter is
                       // installed, so view and model row indexes match.
                       model = tableModel.getRow(table.getSelectedRow());

                       // The leading space keeps the text off the label's lowered border.
                       notesL.setText(" " + model.getNotes());

                       copyB.setEnabled(true);
                       viewB.setEnabled(true);
                       editB.setEnabled(true);
                       deleteB.setEnabled(true);
                   }
                   else {
                       // Resetting to null is what makes the copy, view, edit and delete actions
                       // do nothing until a row is selected again.
                       model = null;
                       notesL.setText("");

                       copyB.setEnabled(false);
                       viewB.setEnabled(false);
                       editB.setEnabled(false);
                       deleteB.setEnabled(false);
                   }
                }
            });

            //------------------------------------------------------------------------------
            // build Notes panel
            //------------------------------------------------------------------------------
            JPanel notesP = new JPanel(new BorderLayout());
            notesP.setBorder(etchedPadBorder5);

            JLabel notesLabel = new JLabel("Notes: ");
            notesP.add(notesLabel, "West");

            notesL.setBorder(BorderFactory.createCompoundBorder(
                     BorderFactory.createEmptyBorder(0,0,0,5),loweredBorder));
            notesP.add(notesL, "Center");

            //------------------------------------------------------------------------------
            // build status bar
            //------------------------------------------------------------------------------
            JLabel statusBarSpacer = new JLabel(" ");
            // Starts with a single space so pack() gives the status label the height of one line
            // of text; the hover handlers then swap in the button descriptions.
            statusBar              = new JLabel(" ");
            JPanel statusBarP      = new JPanel(false);
            statusBarP.setBorder(loweredBorder);
            statusBarP.setLayout(new BorderLayout());
            statusBarP.add(statusBarSpacer, "West");
            statusBarP.add(statusBar, "Center");

            JPanel listP = new JPanel(new BorderLayout());
            listP.add(tableSP, "Center");
            listP.add(notesP, "South");

            //------------------------------------------------------------------------------
            // add everything to the frame
            //------------------------------------------------------------------------------
            Box box = Box.createHorizontalBox();
            box.add(toolBar);
            // Glue takes up the spare width, pushing the delete and close toolbar to the right
            // edge, away from the other buttons.
            box.add(Box.createHorizontalGlue());
            box.add(toolBarR);
            getContentPane().add(box, "North");

            getContentPane().add(listP, "Center");

            getContentPane().add(statusBarP, "South");

            pack();
            // Adds 100 pixels to the packed height so more table rows show than the preferred
            // viewport allows.
            setSize( getSize().width, getSize().height + 100 );
            // The frame shows itself as soon as it is built, so on the first call show()'s
            // setVisible(true) has no further effect.
            setVisible(true);
        }
    }
}
