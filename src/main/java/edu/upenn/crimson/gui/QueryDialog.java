/*
 * Modal dialog that collects the settings for running one query: an output file, whether to
 * include the internal sequence, and how many times to run it. The constructor looks the query up
 * by ID, sets up and shows the dialog itself, and blocks until the dialog is closed. Run passes
 * the collected values to QueryUtils.runQuery and then disposes the dialog, while Cancel or
 * closing the window only disposes it.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.ObjectHandles;
import edu.upenn.crimson.Query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

public class QueryDialog extends JDialog {
    QueryDialog    thisDialog;

    private Query query;

    private JTextField fileNameTF     = new JTextField(10);
    private JButton    fileBrowseB;
    private JCheckBox  fileIntSeqCB   = new JCheckBox("Include Internal Sequence");
    /**
     * Allows 1 to 100 runs in steps of 1, starting at 1.
     */
    private JSpinner   fileRepeatS    = new JSpinner( new SpinnerNumberModel(1,1,100,1) );

    private JButton runB;
    private JButton cancelB;

    //-----------------------------------------------------------------
    public QueryDialog(String queryID)
    {
        // Uses no file, no internal sequence and a single run as defaults.
        this(queryID, "", false, 1);
    }

    //-----------------------------------------------------------------
    public QueryDialog(String queryID, String file, boolean incSequence, int repeat)
    {
        // Modal with no owner frame, so setVisible(true) at the end of the constructor does not
        // return until the dialog is disposed.
        super( (Frame) null, "Run Query", true );

        thisDialog = this;

        query = ObjectHandles.getQuery(queryID);
        // Returning here means the dialog is never filled in or shown, so the caller gets back an
        // empty, invisible dialog.
        if( query == null ) {
            CrimsonUtils.printMsg("Unable to access query: " + queryID, CrimsonUtils.ERROR);
            return;
        }

        fileNameTF.setText(file);
        fileIntSeqCB.setSelected(incSequence);

        // Repeating applies only when the query has a leaf or sequence selection; when both are 0
        // the spinner is disabled and Run always passes 1, whatever value it holds.
        if( query.getLeafSelection() == 0 &&
            query.getSequenceSelection() == 0 )
        {
            fileRepeatS.setEnabled(false);
        } else {
            fileRepeatS.setValue( new Integer(repeat) );
        }

        //-----------------------------------------------------
        // setup main display
        //-----------------------------------------------------
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        addWindowListener( new WindowAdapter()
            {
                public void windowClosing(WindowEvent e) {
                    thisDialog.dispose();
                }
            }
        );

        //-----------------------------------------------------
        // create file name/repeat area
        //-----------------------------------------------------
        JPanel fileInfoP = new JPanel(new BorderLayout());
        fileInfoP.setBorder( BorderFactory.createEmptyBorder(5,5,5,5) );

        fileBrowseB = new JButton("Browse...");
        fileBrowseB.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                String name = fileNameTF.getText();

                // Suggests a name only when the field is blank: query "q1" with tree "t2" gives
                // "q1_t2", and a query with no tree ID gives just "q1".
                if( CrimsonUtils.isEmpty(name) && query != null ) {
                    name = query.getID();
                    if( !CrimsonUtils.isEmpty( query.getTreeID() ) )
                        name += "_" + query.getTreeID();
                }

                File file = GUIUtils.saveFileChooser("Select Output NEXUS File", name, null);
                // A cancelled chooser returns null, which clears the field, not keeping the
                // earlier path.
                fileNameTF.setText( file == null ? "" : file.getAbsolutePath() );
            }
        });

        // Zero rows with one column stacks the components vertically, one per row, with a 5-pixel
        // vertical gap.
        JPanel fileP = new JPanel(new GridLayout(0,1,0,5));
        Border etchedBorder  = BorderFactory.createEtchedBorder();
        Border loweredBorder = BorderFactory.createLoweredBevelBorder();
        fileP.setBorder( BorderFactory.createTitledBorder(
                            etchedBorder, "Output File" ));
        fileNameTF.setBorder(loweredBorder);
        fileP.add(fileNameTF);
        fileP.add(fileBrowseB);
        fileInfoP.add(fileP, BorderLayout.NORTH);

        JPanel fileRepeatP = new JPanel(new GridLayout(0,1,0,5));
        fileRepeatP.setBorder( BorderFactory.createTitledBorder(
                            etchedBorder, "Number of Query Runs" ));
        fileRepeatS.setBorder(loweredBorder);
        fileRepeatP.add(fileRepeatS);

        JPanel fileCtrlP = new JPanel(new GridLayout(0,1,0,5));
        fileCtrlP.add(fileIntSeqCB);
        fileCtrlP.add(fileRepeatP);
        fileInfoP.add(fileCtrlP, BorderLayout.SOUTH);

        //-----------------------------------------------------
        // create button area
        //-----------------------------------------------------
        JPanel buttonP = new JPanel(new GridLayout(1,0,5,5));
        buttonP.setBorder( BorderFactory.createEmptyBorder(0,20,20,20) );

        runB = new JButton("Run");
        runB.setEnabled(true);
        runB.addActionListener( new ActionListener() {
           public void actionPerformed(ActionEvent e)
           {
               // The file name is passed as typed, so it can be an empty string when the user
               // never picked a file.
               QueryUtils.runQuery(
                        query.getID(),
                        fileNameTF.getText(),
                        fileIntSeqCB.isSelected(),
                        ((fileRepeatS.isEnabled()) ?
                            ((Integer)fileRepeatS.getValue()).intValue() : 1 ));
               // Disposed after runQuery returns, which also ends the modal wait in the
               // constructor.
               thisDialog.dispose();
           }
        });
        buttonP.add(runB);

        cancelB = new JButton("Cancel");
        cancelB.setEnabled(true);
        cancelB.addActionListener( new ActionListener() {
           public void actionPerformed(ActionEvent e) {
               thisDialog.dispose();
           }
        });
        buttonP.add(cancelB);

        //-----------------------------------------------------
        // add areas
        //-----------------------------------------------------
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(fileInfoP, BorderLayout.NORTH);
        getContentPane().add(buttonP,   BorderLayout.SOUTH);

        pack();
        // Widens the packed dialog by 100 pixels and adds 30 to its height so the long check box
        // label and the titled borders have room.
        setSize(getSize().width + 100, getSize().height + 30);
        setVisible(true);
    }

}
