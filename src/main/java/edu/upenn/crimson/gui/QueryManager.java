/*
 * Builds and keeps one Swing window for managing the queries of the open database: a toolbar of
 * query actions, a table of queries with their notes, and output-file settings used when a query
 * is run or edited. show() creates the window once and reuses it, and the constructor builds
 * nothing when no database is open. Selecting a table row stores that row's Query in the frame,
 * enables the per-query buttons and shows its notes; clearing the selection undoes all three. Each
 * button's action reads the stored query and hands its ID, and for run and edit also the file
 * path, internal-sequence flag and run count, to QueryUtils, Root or QueryEditor. Hovering a
 * button writes a hint to the status bar, and leaving it clears the hint.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;
import edu.upenn.crimson.QueryTableModel;
import edu.upenn.crimson.io.Database;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryManager {
    /**
     * Holds the one frame built while a database was open; it stays null until show() succeeds and
     * is never reset here, so after the window's close box (dispose) or the Close button (hide)
     * the next show() displays the same frame again.
     */
    private static PanelFrame panelFrame = null;
    
    /**
     * Returns the shared frame made visible, or null when no database is open; once a frame exists
     * it is shown again without checking the database.
     */
    public static JFrame show() {
        // only allow one instance of this frame
        if(panelFrame == null) {
            PanelFrame frame = new PanelFrame();
            // With no database open the constructor stops early; that empty frame is dropped,
            // so a later call builds the whole manager.
            if(!Database.isOpen()) { frame.dispose(); return null; }
            panelFrame = frame;
        }
        
        // A new frame already made itself visible at the end of its constructor; this call matters
        // for a frame that was hidden or disposed since.
        panelFrame.setVisible(true);
        
        return panelFrame;
    }
    
    /**
     * All layout and wiring happens in the constructor; the listeners read the fields below when
     * they fire, not when they are created.
     */
    private static class PanelFrame extends JFrame {
        
        private JTable table;
        private QueryTableModel tableModel;
        
        /**
         * The Query of the selected table row, set and cleared only by the selection listener;
         * each per-query action returns at once while it is null.
         */
        private Query query = null;
        /**
         * Tree ID of the selected query, or the empty string when nothing is selected.
         */
        private String treeID = "";
        
        /**
         * Shows the selected query's notes behind a leading space, or nothing.
         */
        private JLabel notesL = new JLabel("");
        
        /**
         * Output file path passed to run and edit; filled in by hand or by the Browse button.
         */
        private JTextField fileNameTF = new JTextField(10);
        private JButton fileBrowseB;
        private JCheckBox fileIntSeqCB = new JCheckBox("Include Internal Sequence");
        /**
         * Run count from 1 to 100 in steps of 1, starting at 1; its value is cast to Integer when
         * passed to run and edit.
         */
        private JSpinner fileRepeatS = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));
        
        private JButton newB, copyB, loadB, publishB, importB, exportB, viewB, editB, runB, deleteB, closeB;
        private JLabel statusBar;
        
        /**
         * Lets the anonymous listeners reach the frame, since this inside them means the listener
         * object.
         */
        PanelFrame thisFrame = this;
        
        public PanelFrame() {
            super("Query Manager");
            
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            
            // Without an open database the constructor stops here and no toolbar, table or panels
            // are built. show() then drops this frame.
            if(!Database.isOpen()) {
                CrimsonUtils.printError("Must open a database before opening the query manager.");
                
                setVisible(false);
                return;
            }
            
            // Shared borders: a 5-pixel pad, a lowered bevel for the input fields and notes label,
            // and an etched line, also combined with the pad for the notes and options panels.
            Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
            Border loweredBorder = BorderFactory.createLoweredBevelBorder();
            Border etchedBorder = BorderFactory.createEtchedBorder();
            Border etchedPadBorder5 = BorderFactory.createCompoundBorder(etchedBorder, emptyBorder);
            
            // The left toolbar holds the query actions and the right one holds Delete and Close;
            // neither can be dragged off the window.
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable(false);
            
            JToolBar toolBarR = new JToolBar();
            toolBarR.setFloatable(false);
            
            ////////
            // newQuery
            newB = new JButton(new ImageIcon("icons/new.png"));
            // Every button below follows one pattern: a tooltip, a hover listener that writes a
            // hint to the status bar and clears it on exit, and an action. Buttons that need a
            // selected query start disabled and are switched on by the table's selection listener.
            newB.setToolTipText("New");
            newB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    // statusBar is only created further down this constructor; the listener reads
                    // the field when the mouse enters, after construction has finished.
                    statusBar.setText("Create a new query");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            newB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Creating a query needs no selection, so this button is never disabled here.
                    QueryUtils.newQuery();
                }
                });
            
            ////////
            // loadQuery
            loadB = new JButton(new ImageIcon("icons/load.png"));
            loadB.setToolTipText("Load");
            loadB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Load specified query from the database.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            loadB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    QueryUtils.loadQuery();
                }
                });
            
            
            ////////
            // publishQuery
            publishB = new JButton(new ImageIcon("icons/publish.png"));
            publishB.setToolTipText("Publish");
            publishB.setEnabled(false);
            publishB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Save the selected query to the database.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            publishB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(query == null) return;
                    
                    QueryUtils.publishQuery(query.getID());
                }
                });
            
            ////////
            // importQuery
            importB = new JButton(new ImageIcon("icons/import.png"));
            importB.setToolTipText("Import");
            importB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Import a query from a text file.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            importB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    QueryUtils.importQuery();
                }
                });
            
            ////////
            // exportQuery
            exportB = new JButton(new ImageIcon("icons/export.png"));
            exportB.setToolTipText("Export");
            exportB.setEnabled(false);
            exportB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Export the selected query to a text file.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            exportB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(query == null) return;
                    QueryUtils.exportQuery(query.getID());
                }
                });
            
            ////////
            // viewQuery
            viewB = new JButton(new ImageIcon("icons/view.png"));
            viewB.setToolTipText("View");
            viewB.setEnabled(false);
            viewB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("View the selected query.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            viewB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(query == null) return;
                    
                    // Builds a command string from the ID and runs it through Root; for ID q1 the
                    // command is viewQuery("q1").
                    Root.runCommand("viewQuery(\"" + query.getID() + "\")");
                }
                });

            ////////
            // copyQuery
            copyB = new JButton(new ImageIcon("icons/copy.png"));
            copyB.setToolTipText("Duplicate");
            copyB.setEnabled(false);
            copyB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Duplicate the selected query");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            copyB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The suggestion handed to QueryUtils.getQueryID is built by ObjectHandles
                    // from the old ID plus an underscore, for query q1 from "q1_".
                    if(query == null) return;
                    
                    // create a new id based on the old one.
                    String id = QueryUtils.getQueryID(ObjectHandles.randomQueryID(query.getID() + "_"));
                    
                    // if the user successfully entered an id, proceed; else, don't
                    if(!CrimsonUtils.isEmpty(id))
                        query.clone(id);
                }
                });
            
            ////////
            // editQuery
            editB = new JButton(new ImageIcon("icons/edit.png"));
            editB.setToolTipText("Edit");
            editB.setEnabled(false);
            editB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Edit the selected query");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            editB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The edit is first recorded through Root.runCommand with a second argument of
                    // false, then the editor is opened directly with the current path,
                    // internal-sequence flag and run count.
                    if(query == null) return;
                    
                    // record the event
                    Root.runCommand("editQuery(\"" + query.getID() + "\")", false);
                    
                    // edit the query
                    new QueryEditor(query, fileNameTF.getText(), fileIntSeqCB.isSelected(), (Integer)fileRepeatS.getValue());
                }
                });
            
            ////////
            // runQuery
            runB = new JButton(new ImageIcon("icons/run.png"));
            // Unlike the other per-query buttons, Run starts enabled until the first selection
            // change sets its state; with no query its action does nothing.
            runB.setToolTipText("Run query");
            runB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Run the selected query");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            runB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(query == null) return;
                    
                    // run the query
                    QueryUtils.runQuery(query.getID(), fileNameTF.getText(), fileIntSeqCB.isSelected(), (Integer)fileRepeatS.getValue());
                }
                });
            
            ////////
            // deleteQuery
            deleteB = new JButton(new ImageIcon("icons/delete.png"));
            deleteB.setToolTipText("Delete Tree");
            deleteB.setEnabled(false);
            deleteB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("PERMANENTLY DELETE THE SELECTED QUERY");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            deleteB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(query == null) return;
                    
                    // delete the query
                    QueryUtils.deleteQuery(query.getID());
                }
                });
            
            ////////
            // close
            closeB = new JButton(new ImageIcon("icons/close.png"));
            closeB.setToolTipText("Close");
            closeB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Close the query manager");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            closeB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hides rather than disposes, so the frame keeps its field values for the next
                    // show().
                    thisFrame.setVisible(false);
                }
                });
            
            // The end separators are 15 pixels wide with no height; those between buttons are 30
            // by 25.
            toolBar.addSeparator(new Dimension(15, 0));
            toolBar.add(newB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(copyB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(loadB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(publishB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(importB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(exportB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(viewB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(editB);
            toolBar.addSeparator(new Dimension(30, 25));
            toolBar.add(runB);
            toolBar.addSeparator(new Dimension(15, 0));
            
            toolBarR.addSeparator(new Dimension(15, 0));
            toolBarR.add(deleteB);
            toolBarR.addSeparator(new Dimension(30, 25));
            toolBarR.add(closeB);
            toolBarR.addSeparator(new Dimension(15, 0));
            
            // The model comes from ObjectHandles rather than being built here, so the rows follow
            // whatever that shared model holds.
            tableModel = ObjectHandles.getQueryTableModel();
            table = new JTable(tableModel);
            // A preferred viewport of 500 by 70 pixels sets the table's starting size before
            // pack().
            table.setPreferredScrollableViewportSize(new Dimension(500, 70));
            table.setColumnSelectionAllowed(false); // row selection only
            table.setShowVerticalLines(false);
            table.setDragEnabled(false);
            
            JScrollPane tableSP = new JScrollPane(table);
            tableSP.setBorder(etchedBorder);
            
            // A fresh selection model in single-selection mode keeps at most one row, and so one
            // query, selected at a time.
            DefaultListSelectionModel dlsm = new DefaultListSelectionModel();
            table.setSelectionModel(dlsm);
            dlsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            dlsm.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the interim events while a selection is still changing and acts once
                    // it settles.
                    if(e.getValueIsAdjusting()) return;
                    
                    // Both counts are checked so an emptied table or a cleared selection falls to
                    // the else branch. No row sorter is installed, so the selected view row is the
                    // same index passed to the model's getRow.
                    if(table.getRowCount() > 0 && table.getSelectedRowCount() > 0) {
                        query = tableModel.getRow(table.getSelectedRow());
                        treeID = query.getTreeID();
                        
                        notesL.setText(" " + query.getNotes());
                        publishB.setEnabled(true);
                        exportB.setEnabled(true);
                        copyB.setEnabled(true);
                        viewB.setEnabled(true);
                        editB.setEnabled(true);
                        deleteB.setEnabled(true);
                        runB.setEnabled(true);
                    } else {
                        // Clearing the query and disabling every per-query button keeps the
                        // actions from using a row that is no longer selected.
                        query = null;
                        treeID = "";
                        
                        notesL.setText("");
                        publishB.setEnabled(false);
                        exportB.setEnabled(false);
                        copyB.setEnabled(false);
                        viewB.setEnabled(false);
                        editB.setEnabled(false);
                        deleteB.setEnabled(false);
                        runB.setEnabled(false);
                    }
                }});
            
            
            // Notes strip: a fixed label on the left and the selected query's notes filling the
            // rest of the width.
            JPanel notesP = new JPanel(new BorderLayout());
            notesP.setBorder(etchedPadBorder5);
            notesP.add(new JLabel("Notes: "), BorderLayout.WEST);
            notesL.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5), loweredBorder));
            notesP.add(notesL, BorderLayout.CENTER);
            
            
            JPanel fileInfoP = new JPanel(new BorderLayout());
            fileInfoP.setBorder(emptyBorder);
            
            fileBrowseB = new JButton("Browse...");
            fileBrowseB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Browse the operating system for a file to store the query.");
                }
                public void mouseExited(MouseEvent e) {
                    statusBar.setText("");
                }
                });
            
            
            fileBrowseB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    
                    // A typed name is kept as the chooser's suggestion; only an empty field is
                    // replaced by one built from the selected query, e.g. query q1 with tree t2
                    // gives q1_t2, or just q1 when the tree ID is empty. With no query and an
                    // empty field the suggestion stays empty.
                    String name = fileNameTF.getText();
                    if(CrimsonUtils.isEmpty(name) && query != null) {
                        name = query.getID();
                        if(!CrimsonUtils.isEmpty(query.getTreeID()))
                            name += "_" + query.getTreeID();
                    }
                    File file = GUIUtils.saveFileChooser("Select Output NEXUS File", name, null);
                    
                    // Whatever the chooser returns replaces the field's text, even if the field
                    // was filled in by hand before, and Cancel leaves it empty.
                    fileNameTF.setText(file == null ? "" : file.getAbsolutePath());
                }
                });
            // A one-column grid with 5-pixel row gaps puts the path field above its Browse button.
            JPanel fileP = new JPanel(new GridLayout(0, 1, 0, 5));
            fileP.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Output File"));
            fileNameTF.setBorder(loweredBorder);
            fileP.add(fileNameTF);
            fileP.add(fileBrowseB);
            fileInfoP.add(fileP, BorderLayout.NORTH);
            
            
            JPanel fileRepeatP = new JPanel(new GridLayout(0, 1, 0, 5));
            fileRepeatP.setBorder(BorderFactory.createTitledBorder(etchedBorder, "Number of Query Runs"));
            fileRepeatS.setBorder(loweredBorder);
            fileRepeatP.add(fileRepeatS);
            
            // The internal-sequence box stacks over the run-count panel, and the pair sits at the
            // bottom of the file panel.
            JPanel fileCtrlP = new JPanel(new GridLayout(0, 1, 0, 5));
            fileCtrlP.add(fileIntSeqCB);
            fileCtrlP.add(fileRepeatP);
            
            fileInfoP.add(fileCtrlP, BorderLayout.SOUTH);
            
            /*
             * Status Bar
             */
            
            JLabel statusBarSpacer = new JLabel(" ");
            // The spacer label on its left keeps the bar one line high even after hover exits set
            // this label to the empty string.
            statusBar = new JLabel(" ");
            
            // The false argument turns off double buffering for this panel.
            JPanel statusBarP = new JPanel(false);
            statusBarP.setBorder(loweredBorder);
            statusBarP.setLayout(new BorderLayout());
            statusBarP.add(statusBarSpacer, BorderLayout.WEST);
            statusBarP.add(statusBar, BorderLayout.CENTER);
            
            JPanel optionsP = new JPanel(new BorderLayout());
            optionsP.setBorder(etchedPadBorder5);
            optionsP.add(fileInfoP, BorderLayout.CENTER);
            
            // The table fills the centre, with the output options to its right and the notes
            // beneath.
            JPanel listP = new JPanel(new BorderLayout());
            listP.add(tableSP, BorderLayout.CENTER);
            listP.add(optionsP, BorderLayout.EAST);
            listP.add(notesP, BorderLayout.SOUTH);
            
            // tool bars
            Box box = Box.createHorizontalBox();
            // Glue between the two toolbars pushes Delete and Close to the right edge as the
            // window widens.
            box.add(toolBar);
            box.add(Box.createHorizontalGlue());
            box.add(toolBarR);
            
            getContentPane().add(box, BorderLayout.NORTH);
            getContentPane().add(listP, BorderLayout.CENTER);
            getContentPane().add(statusBarP, BorderLayout.SOUTH);
            
            // pack() sizes the window to its contents; the height then gets 100 extra pixels while
            // the width stays as packed.
            pack();
            setSize(getSize().width, getSize().height + 100);
            setVisible(true);
        }
    }
}
