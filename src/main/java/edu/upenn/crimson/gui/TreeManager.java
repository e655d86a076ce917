/*
 * Builds and shows one reusable Swing window for managing the trees in the open database. The
 * window has a table of trees, a list of the selected tree's partitions, and buttons that act on
 * the current selection. show() builds the window once, keeps it in a static field, and shows it
 * again on later calls. Selecting a table row stores the Tree and its ID in frame fields and
 * enables the tree buttons. The partition list's selection likewise stores a Partition for the
 * partition controls. Actions either call TreeUtils or send command text to Root.runCommand, while
 * NotesPanel writes notes straight back to the Tree or Partition.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Partition;
import edu.upenn.crimson.Tree;
import edu.upenn.crimson.TreeTableModel;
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
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

/**
 *  Interface for the tree manager
 */
public class TreeManager
{
    /**
     * Single shared manager window. It stays null until a frame is built while a database is open,
     * and that frame is then reused by every later call.
     */
    private static PanelFrame panelFrame = null;
    /**
     *  Shows this interface
     */
    public static JFrame show() {
        // Builds the frame only on the first successful call. Later calls show the hidden frame
        // again, with its table and partition selection as they were left.
        if(panelFrame == null) {
            PanelFrame frame = new PanelFrame();
            // With no database open the constructor stops early; that empty frame is dropped,
            // so a later call builds the whole manager.
            if(!Database.isOpen()) { frame.dispose(); return null; }
            panelFrame = frame;
        }
        // A new frame has already made itself visible in its constructor; this line mainly brings
        // back a frame hidden by Close or by the window's close box.
        panelFrame.setVisible(true);
        return panelFrame;
    }

    /**
     *  Inner class that does all the work
     */
    private static class PanelFrame extends JFrame
    {
        // global components
        private JTable table;
        /**
         * Tree table model obtained from ObjectHandles; the selection listener turns a selected
         * row into a Tree through getRow.
         */
        private TreeTableModel tableModel;
        /**
         * Currently selected tree and its ID. The table listener resets them to null and "" when
         * the selection empties, and each tree action returns early while tree is null.
         */
        private Tree tree = null;
        private String treeID = "";
        /**
         * Currently selected partition of the selected tree. The partition list listener sets it,
         * and each partition action and the model combo check it for null first.
         */
        Partition partition = null;
        private JList partitionsL;
        private JTextField pLengthTF;
        private JComboBox pModelCB;
        private JButton pNotesB, pExportB, pDeleteB;
        private JButton loadB, appendB, exportB, statsB, newickB, viewB;
        private JButton refreshB, notesB, queryB, deleteB, closeB;
        private JLabel statusBar;
        /**
         * Reference to the outer frame for the anonymous listeners, where this would mean the
         * listener object instead.
         */
        PanelFrame thisFrame = this;

        /**
         *  Default Constructor
         */
        public PanelFrame()
        {
            super("Tree Manager");
            // The list and the field are created before the database check, so they exist even
            // when the constructor returns early.
            partitionsL = new JList();
            pLengthTF = new JTextField();
            // Closing only hides the frame, which lets show() bring back the same instance instead
            // of building a new one.
            setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
            
            // check to make sure a db is open
            if (!Database.isOpen()) {
                CrimsonUtils.printError("Must open a database before " +
                    "opening the tree manager.");
                // Leaves the frame unbuilt and hidden; show() then disposes it and returns null to
                // its caller.
                this.setVisible(false);
                return;
            }

            // global attributes
            Border    emptyBorder      = BorderFactory.createEmptyBorder(5,5,5,5);
            Border    loweredBorder    = BorderFactory.createLoweredBevelBorder();
            Border    etchedBorder     = BorderFactory.createEtchedBorder();
            Border    etchedPadBorder5 = BorderFactory.createCompoundBorder(etchedBorder, emptyBorder);

            // buttons
            JToolBar  toolbar = new JToolBar();                 // left toolbar
            // The tree actions go on this left toolbar. The right toolbar keeps Delete and Close
            // apart, pushed to the far edge by the glue added further down.
            toolbar.setFloatable(false);
            JToolBar  toolbarR = new JToolBar();                // right-aligned toolbar
            toolbarR.setFloatable(false);
            loadB   = new JButton(new ImageIcon("icons/load.png"));
            loadB.setToolTipText("Load");
            // Each button's hover listener writes a hint into statusBar and clears it on exit.
            // statusBar is only assigned later in this constructor, which works because mouse
            // events arrive only after the frame is shown.
            loadB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Load a new tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            loadB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Loading needs no selected tree, so this button is enabled from the start,
                    // unlike most of the others.
                    TreeUtils.loadTree();
                }
            });
            appendB = new JButton(new ImageIcon("icons/append.png"));
            appendB.setToolTipText("Append tree");
            // Buttons that need a selected tree start disabled; the table selection listener
            // further down turns them on and off together.
            appendB.setEnabled(false);
            appendB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Append data to the selected tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            appendB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Repeats the null check used by every tree action, so a click with no tree
                    // selected does nothing.
                    if(tree == null) return;
                    TreeUtils.appendTree(treeID);
                }
            });
            exportB  = new JButton(new ImageIcon("icons/export.png"));
            exportB.setToolTipText("Export tree");
            exportB.setEnabled(false);
            exportB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Export the selected tree to a NEXUS file");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            exportB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    TreeUtils.exportTree(treeID);
                }
            });
            statsB  = new JButton("Statistics");
            statsB.setToolTipText("Tree statistics");
            statsB.setEnabled(false);
            statsB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("View statistics for the selected tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            statsB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    TreeUtils.statsTree(treeID);
                }
            });
            newickB  = new JButton("Newick");
            newickB.setToolTipText("Newick string");
            newickB.setEnabled(false);
            newickB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("View the newick string defining the selected tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            newickB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    TreeUtils.newickTree(treeID);
                }
            });
            viewB = new JButton(new ImageIcon("icons/view.png"));
            viewB.setToolTipText("View tree in 3D");
            viewB.setEnabled(false);
            viewB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("3D view the selected tree in Walrus");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            viewB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    // The action is also gated on CrimsonMain.WALRUS, the same flag the selection
                    // listener checks before enabling this button.
                    if(CrimsonMain.WALRUS) TreeUtils.view3DTree(treeID);
                }
            });
            refreshB  = new JButton(new ImageIcon("icons/refresh.png"));
            refreshB.setToolTipText("Refresh tree list");
            refreshB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Refresh the list of trees");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            refreshB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Asks Root to run the command text loadAllTrees(); this handler does not
                    // touch the table or its model directly.
                    Root.runCommand("loadAllTrees()");
                }
            });
            notesB  = new JButton(new ImageIcon("icons/notes.png"));
            notesB.setToolTipText("Edit/view notes");
            notesB.setEnabled(false);
            notesB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Edit the notes for the selected tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            notesB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    // Opens a new, separate editor window on every click, bound to the Tree object
                    // that is selected at that moment.
                    new NotesPanel(tree);
                }
            });
            queryB  = new JButton(new ImageIcon("icons/search.png"));
            queryB.setToolTipText("Query");
            queryB.setEnabled(false);
            queryB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Query the selected tree");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            queryB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    // The ID is placed inside double quotes, so for tree ID t1 the command text
                    // becomes newQuery("t1").
                    Root.runCommand("newQuery(\"" + treeID + "\")");
                }
            });
            deleteB  = new JButton(new ImageIcon("icons/delete.png"));
            deleteB.setToolTipText("Delete Tree");
            deleteB.setEnabled(false);
            deleteB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("PERMANENTLY DELETE THE SELECTED TREE");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            deleteB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(tree == null) return;
                    // Only the selected ID is passed on; the deletion itself is left to
                    // TreeUtils.deleteTree.
                    TreeUtils.deleteTree(treeID);
                }
            });
            closeB  = new JButton(new ImageIcon("icons/close.png"));
            closeB.setToolTipText("Close");
            closeB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Close the tree manager");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            closeB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Hides rather than disposes, so the instance stored in panelFrame stays
                    // usable for the next show().
                    thisFrame.setVisible(false);
                }
            });
            // Separators 30 wide space the buttons apart, and the 15-wide ones pad both ends of
            // each toolbar.
            toolbar.addSeparator(new Dimension(15,0));
            toolbar.add(loadB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(appendB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(exportB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(statsB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(newickB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(viewB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(refreshB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(notesB);
            toolbar.addSeparator(new Dimension(30,25));
            toolbar.add(queryB);
            toolbar.addSeparator(new Dimension(15,0));
            toolbarR.addSeparator(new Dimension(15,0));
            toolbarR.add(deleteB);
            toolbarR.addSeparator(new Dimension(30,25));
            toolbarR.add(closeB);
            toolbarR.addSeparator(new Dimension(15,0));

            // table panel
            tableModel = ObjectHandles.getTreeTableModel();
            table = new JTable(tableModel);
            table.setPreferredScrollableViewportSize(new Dimension(500, 70));
            table.setColumnSelectionAllowed(false);
            table.setShowVerticalLines(false);
            table.setDragEnabled(false);
            JScrollPane tableSP = new JScrollPane(table);
            tableSP.setBorder(etchedBorder);
            // A separate single-selection model ensures at most one tree is current, so
            // getSelectedRow names exactly one row.
            DefaultListSelectionModel dlsm = new DefaultListSelectionModel();
            table.setSelectionModel(dlsm);
            dlsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            dlsm.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Skips the intermediate events fired while the user is still changing the
                    // selection, and reacts once to the final state.
                    if(e.getValueIsAdjusting()) return;

                    // Both counts are checked because the table can have no rows as well as no
                    // selection, and either case must clear the shared state.
                    if(table.getRowCount() > 0 &&
                            table.getSelectedRowCount() > 0) {
                        // The view row index is passed straight to the model; no row sorter is
                        // installed in this code, so view and model rows line up.
                        tree = tableModel.getRow(table.getSelectedRow());
                        treeID = tree.getID();
                        // Replacing the list data makes JList clear its selection. That fires the
                        // partition listener, which resets partition and its controls before any
                        // partition of the new tree is picked.
                        partitionsL.setListData(tree.getPartitions().toArray());
                        partitionsL.setEnabled(true);
                        appendB.setEnabled(true);
                        exportB.setEnabled(true);
                        statsB.setEnabled(true);
                        newickB.setEnabled(true);
                        // With a tree selected, the 3D view still stays disabled unless WALRUS is
                        // set.
                        if(CrimsonMain.WALRUS) viewB.setEnabled(true);
                        notesB.setEnabled(true);
                        deleteB.setEnabled(true);
                        queryB.setEnabled(true);
                    } else {
                        // Clearing the shared fields makes every tree action's null check return
                        // without doing anything.
                        tree = null;
                        treeID = "";
                        partitionsL.setListData(new Object[0]);
                        partitionsL.setEnabled(false);
                        appendB.setEnabled(false);
                        exportB.setEnabled(false);
                        statsB.setEnabled(false);
                        newickB.setEnabled(false);
                        viewB.setEnabled(false);
                        notesB.setEnabled(false);
                        deleteB.setEnabled(false);
                        queryB.setEnabled(false);
                    }
                }
            });

            // partition panel
            final JPanel partitionP = new JPanel(new BorderLayout());
            partitionP.setBorder(etchedPadBorder5);
            partitionP.add(new JLabel("Partitions (length, model): "),
                            BorderLayout.NORTH);
            // Disabled until a tree is selected; the table listener enables it together with the
            // tree buttons.
            partitionsL.setEnabled(false);
            DefaultListSelectionModel partitionLSM = new DefaultListSelectionModel();
            partitionsL.setSelectionModel(partitionLSM);
            // A fixed cell width keeps the east panel from resizing to fit the longest partition
            // entry.
            partitionsL.setFixedCellWidth(200);
            partitionLSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // This listener uses pModelCB and the partition buttons, which are only assigned
            // further down. It runs on later user events, by which time they exist.
            partitionLSM.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    if(e.getValueIsAdjusting()) return;

                    // partition is cleared before the combo box is reset, because resetting it
                    // fires the combo's action listener, which then returns early on the null
                    // partition.
                    if(partitionsL.isSelectionEmpty()) {
                        partition = null;
                        pModelCB.setSelectedIndex(-1);
                        pNotesB.setEnabled(false);
                        pExportB.setEnabled(false);
                        pDeleteB.setEnabled(false);
                        pModelCB.setEnabled(false);
                    } else {
                        // The list holds the objects from tree.getPartitions(), so the selected
                        // value is cast back to Partition.
                        partition = (Partition)partitionsL.getSelectedValue();
                        // The combo is set to the partition's model before the controls are
                        // enabled. The action event this fires finds the same model ID and sends
                        // no command, and a partition with no model ID clears the combo instead.
                        if(CrimsonUtils.isEmpty(partition.getModelID()))
                            pModelCB.setSelectedIndex(-1);
                        else
                            pModelCB.setSelectedItem(partition.getModelID());
                        pNotesB.setEnabled(true);
                        pExportB.setEnabled(true);
                        pDeleteB.setEnabled(true);
                        pModelCB.setEnabled(true);
                    }
                }
            });
            JScrollPane partitionSP = new JScrollPane(partitionsL);
            partitionP.add(partitionSP, BorderLayout.CENTER);

            JPanel partitionCtrlP = new JPanel(new BorderLayout());
            pExportB  = new JButton(new ImageIcon("icons/export.png"));
            pExportB.setToolTipText("Export partition");
            pExportB.setEnabled(false);
            pExportB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Save the selected partition as a NEXUS file");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            pExportB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(partition == null) return;
                    // IDs are placed inside double quotes; for tree t1 and partition p2 the
                    // command text is exportPartition("t1", "p2").
                    String cmd = "exportPartition(\"" + 
                        partition.getTreeID() + "\", \"";
                    cmd += partition.getID() + "\")";
                    Root.runCommand(cmd);
                }
            });
            partitionCtrlP.add(pExportB, BorderLayout.WEST);
            pNotesB = new JButton(new ImageIcon("icons/notes.png"));
            pNotesB.setToolTipText("Edit/view partition notes");
            pNotesB.setEnabled(false);
            pNotesB.addMouseListener(new java.awt.event.MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("Edit the notes for the selected partition");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            pNotesB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(partition == null) return;
                    // Opens a notes editor through the Partition constructor, which passes a null
                    // tree so the partition's notes are edited.
                    new NotesPanel(partition);
                }
            });
            partitionCtrlP.add(pNotesB, BorderLayout.CENTER);
            pDeleteB  = new JButton(new ImageIcon("icons/delete.png"));
            pDeleteB.setToolTipText("Delete");
            pDeleteB.setEnabled(false);
            pDeleteB.addMouseListener(new MouseAdapter() {
                public void mouseEntered(MouseEvent e) {
                    statusBar.setText("PERMANENTLY DELETE THE SELECTED PARTITION");
                }
                public void mouseExited(MouseEvent e) {statusBar.setText("");}
            });
            pDeleteB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(partition == null) return;

                    String msg = "Are you sure you want to remove this partition?\n";
                    msg += "Tree: " + partition.getTreeID() + "\n";
                    msg += "Partition: " + partition.getID();
                    Object[] options = { "Delete Partition", "Cancel" };
                    // options[1], Cancel, is the default button. The dialog returns the index of
                    // the chosen option, so Delete Partition gives 0, which equals YES_OPTION.
                    // Cancel gives 1 and closing the dialog gives CLOSED_OPTION, and both skip the
                    // delete.
                    int flag = JOptionPane.showOptionDialog(null, msg, "Delete Confirmation",
                        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, options, options[1] );

                    if(flag == JOptionPane.YES_OPTION) {
                        // Only the partition ID is sent, so for p2 the command text is
                        // deletePartition("p2").
                        msg = "deletePartition(\"" + partition.getID() + "\")";
                        Root.runCommand(msg);
                    }
                }
            });
            partitionCtrlP.add(pDeleteB, BorderLayout.EAST);
            // Entries come from ObjectHandles.getModelList(). The partition listener's
            // setSelectedItem selects an entry only if it equals the partition's model ID.
            pModelCB = new JComboBox(ObjectHandles.getModelList());
            pModelCB.setBorder(loweredBorder);
            pModelCB.setEnabled(false);
            pModelCB.setEditable(false);
            // Starts with no selection, which matches the disabled state while no partition is
            // chosen.
            pModelCB.setSelectedIndex(-1);
            pModelCB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(partition == null) return;
                    // Reads the new choice from the combo that fired the event.
                    String modelID = (String)((JComboBox)e.getSource()).getSelectedItem();
                    // A command is sent only for a non-empty choice that differs from the
                    // partition's current model. For partition p2 and model m1 the text is
                    // getPartition('p2').setModelID(getModel('m1')). Equal IDs, as when the
                    // partition listener syncs the combo, send nothing.
                    if(!CrimsonUtils.isEmpty(modelID) && 
                            partition.getModelID().compareTo(modelID) != 0) {
                        String cmd = "getPartition('";
                        cmd += partition.getID() + "')";
                        cmd += ".setModelID(getModel('" + modelID + "'))";
                        Root.runCommand(cmd);
                    }

                    // Repaints the whole frame so the list entries are drawn again after a model
                    // change.
                    thisFrame.repaint();
                }
            });
            partitionCtrlP.add(pModelCB, BorderLayout.SOUTH);
            partitionP.add(partitionCtrlP, BorderLayout.SOUTH);

            // status bar
            JLabel      statusBarSpacer = new JLabel(" ");
            statusBar   = new JLabel(" ");
            JPanel      statusBarP = new JPanel(false);
            statusBarP.setBorder(loweredBorder);
            statusBarP.setLayout(new BorderLayout());
            statusBarP.add(statusBarSpacer, BorderLayout.WEST);
            statusBarP.add(statusBar, BorderLayout.CENTER);

            // make list panel
            JPanel listP     = new JPanel(new BorderLayout());
            listP.add(tableSP, BorderLayout.CENTER);
            // The table fills the center, and the partition panel sits to its east at its
            // preferred width.
            listP.add(partitionP, BorderLayout.EAST);

            // horizontal box fills toolbars to top
            Box box = Box.createHorizontalBox();
            box.add(toolbar);
            box.add(Box.createHorizontalGlue());
            box.add(toolbarR);
            getContentPane().add(box, BorderLayout.NORTH);
            getContentPane().add(listP, BorderLayout.CENTER);
            getContentPane().add(statusBarP, BorderLayout.SOUTH);

            // Packs to the preferred sizes, then adds 100 pixels of height, since the table
            // viewport asks for only 70.
            pack();
            setSize(getSize().width, getSize().height + 100);
            // Only a frame built in full reaches this point; the early-return path leaves the
            // frame hidden.
            setVisible(true);
        }
    }

    /**
     *  Window for viewing and editing the notes of a tree or partition
     */
    static class NotesPanel extends JFrame
    {
        /**
         * Outer-frame reference for the button listeners, so they can dispose this window.
         */
        NotesPanel thisFrame;
        Tree npTree;
        /**
         * The IDs default to "" so the header labels read just "Tree: " or "Partition: " when no
         * ID applies.
         */
        String npTreeID = "";
        Partition npPartition;
        String npPartitionID = "";
        JTextArea npTextArea;

        public NotesPanel(Tree tree) {
            // Tree editor: passes a null partition, so the tree's notes are loaded and saved.
            this(tree, null);
        }

        public NotesPanel(Partition partition) {
            // Partition editor: passes a null tree, which makes the three-argument constructor use
            // the partition.
            this(null, partition);
        }

        /**
         *  Builds the editor for the given tree, or for the partition if the tree is null
         */
        public NotesPanel(Tree tree, Partition partition)
        {
            super("Notes Editor");
            thisFrame = this;
            // Disposing on close releases each editor, since every notes click builds a new
            // window.
            setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

            npTree = tree;
            npPartition = partition;

            Border    emptyBorder      = BorderFactory.createEmptyBorder(5,5,5,5);
            Border    loweredBorder    = BorderFactory.createLoweredBevelBorder();
            Border    etchedBorder     = BorderFactory.createEtchedBorder();
            Border    etchedPadBorder5 = BorderFactory.createCompoundBorder(etchedBorder, emptyBorder);
            Border    loweredPadBorder5= BorderFactory.createCompoundBorder(loweredBorder, emptyBorder);

            // button panel
            JPanel buttonP = new JPanel(new BorderLayout());
            JButton saveB = new JButton(new ImageIcon("icons/save.png"));
            saveB.setToolTipText("Save changes");
            // When both a tree and a partition are given, the tree wins, matching the text loaded
            // below. Notes are written straight to the object and the window then closes; Cancel
            // closes without writing anything.
            saveB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(npTree == null) {
                        if(npPartition == null) return;
                        npPartition.setNotes(npTextArea.getText());
                    } else {
                        npTree.setNotes(npTextArea.getText());
                    }
                    thisFrame.dispose();
                }
            });
            buttonP.add(saveB, BorderLayout.WEST);
            JButton cancelB = new JButton(new ImageIcon("icons/close.png"));
            cancelB.setToolTipText("Cancel");
            cancelB.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    thisFrame.dispose();
                }
            });
            buttonP.add(cancelB, BorderLayout.EAST);

            // notes text area panel
            PlainDocument npNotesDoc = new PlainDocument();
            // The filter from GUIUtils is attached before any text is set. setText goes through
            // the document, so the loaded notes pass through the filter as well.
            npNotesDoc.setDocumentFilter(GUIUtils.getDocLengthFilter());
            npTextArea = new JTextArea();
            npTextArea.setDocument(npNotesDoc);
            // If both are null, an error is printed and construction stops before layout, so the
            // window is never packed or shown.
            if(npTree == null) {
                if(npPartition == null) {
                    CrimsonUtils.printMsg("Can't view notes for null object.", CrimsonUtils.ERROR);
                    return;
                }
                npTextArea.setText(npPartition.getNotes());
                // For a partition, the header shows its tree's ID and its own ID. For a tree, the
                // partition ID stays "".
                npTreeID = npPartition.getTreeID();
                npPartitionID = npPartition.getID();
            } else {
                npTextArea.setText(npTree.getNotes());
                npTreeID = npTree.getID();
            }
            // Word wrapping at word boundaries keeps long notes inside the 400-pixel-wide area.
            npTextArea.setLineWrap(true);
            npTextArea.setWrapStyleWord(true);
            JScrollPane areaSP = new JScrollPane(npTextArea);
            areaSP.setBorder(loweredPadBorder5);
            // Always showing the vertical scroll bar keeps the text width steady as the notes grow
            // past the visible height.
            areaSP.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            areaSP.setPreferredSize(new Dimension(400, 200));

            JPanel infoP = new JPanel(new BorderLayout());
            infoP.setBorder(etchedPadBorder5);
            infoP.add(new JLabel("Tree: " + npTreeID), BorderLayout.WEST);
            infoP.add(new JLabel("Partition: " + npPartitionID),
                BorderLayout.EAST);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(infoP, BorderLayout.NORTH);
            getContentPane().add(areaSP, BorderLayout.CENTER);
            getContentPane().add(buttonP, BorderLayout.SOUTH);

            // Packs to the preferred size, then adds 75 pixels of width and 30 of height before
            // showing the editor.
            pack();
            setSize(getSize().width + 75, getSize().height + 30);
            setVisible(true);
        }
    }
}
