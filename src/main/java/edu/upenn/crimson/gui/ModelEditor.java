/*
 * A window that edits one Model's notes and details in two text areas. Save writes both texts back
 * into the model, redraws ModelManager and closes the window; Cancel just closes it. The window
 * disposes itself on close. A null model prints an error and disposes the window before any widget
 * is built.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;
import edu.upenn.crimson.Model;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.text.PlainDocument;

public class ModelEditor extends JFrame {
	
	/**
	 * Lets the anonymous button listeners close this frame.
	 */
	private ModelEditor thisFrame;
	private Model model = null;
	JTextArea notesTA;
	JTextArea detailsTA;
	
	public ModelEditor(Model modelObj) {
		super("Model Editor");
		thisFrame = this;
		
		this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Disposal happens inside the constructor, so the caller still receives a frame object
		// that was never shown.
		if (modelObj == null) {
			CrimsonUtils.printMsg("Can not edit null model.", CrimsonUtils.ERROR);
			thisFrame.dispose();
			return;
		}
		
		model = modelObj;
		
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 5, 5);
                Border loweredBorder = BorderFactory.createLoweredBevelBorder();
                Border etchedBorder  = BorderFactory.createEtchedBorder();
                // Each panel border is an etched or lowered bevel with 5 pixels of padding inside.
                Border etchedPadBorder5 =  BorderFactory.createCompoundBorder(etchedBorder, emptyBorder);
		Border loweredPadBorder5 =  BorderFactory.createCompoundBorder(loweredBorder, emptyBorder);

		JPanel buttonP = new JPanel(new BorderLayout());
		
		JButton saveB = new JButton(new ImageIcon("icons/save.png"));
		saveB.setToolTipText("Save changes");
		saveB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (model == null) return;
					// Both texts are written back before ModelManager.redraw, so the redraw sees
					// the edited values.
					model.setNotes(notesTA.getText(), false);
					model.setDetails(detailsTA.getText(), true);
					ModelManager.redraw();
					thisFrame.dispose();
				}

			    });
		buttonP.add(saveB, "West");

		JButton cancelB = new JButton(new ImageIcon("icons/close.png"));
		cancelB.setToolTipText("Cancel");
		cancelB.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					thisFrame.dispose();
				}

			    });
		buttonP.add(cancelB, "East");

		JPanel notesP = new JPanel(new BorderLayout());

		notesP.setBorder(etchedPadBorder5);
		notesP.add(new JLabel("Notes (4000 char limit): "), "North");

		notesTA = new JTextArea();
		notesTA.setLineWrap(true);
		notesTA.setWrapStyleWord(true);

		// The length filter is attached before setText, and setText goes through the filter, so
		// stored notes longer than 4000 characters are cut to 4000 with a beep.
		PlainDocument notesDoc = new PlainDocument();
		notesDoc.setDocumentFilter(GUIUtils.getDocLengthFilter());
		notesTA.setDocument(notesDoc);
		notesTA.setText(model.getNotes());
		
		JScrollPane notesSP = new JScrollPane(notesTA);
		notesSP.setBorder(loweredPadBorder5);
		notesSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		notesSP.setPreferredSize(new Dimension(400, 200));
		notesP.add(notesSP, "Center");
		
		JPanel detailsP = new JPanel(new BorderLayout());
		
		detailsP.setBorder(etchedPadBorder5);
		detailsP.add(new JLabel("Details: "), "North");

		// Details have no length filter, unlike notes.
		detailsTA = new JTextArea(model.getDetails());
		detailsTA.setLineWrap(true);
		detailsTA.setWrapStyleWord(true);

		JScrollPane detailsSP = new JScrollPane(detailsTA);
		detailsSP.setBorder(loweredPadBorder5);
		detailsSP.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		detailsSP.setPreferredSize(new Dimension(400, 200));
		detailsP.add(detailsSP, "Center");

		JPanel infoP = new JPanel(new BorderLayout());
		infoP.setBorder(etchedPadBorder5);
		infoP.add(new JLabel("Model: "+model.getID()), "West");

		JPanel valuesP = new JPanel(new BorderLayout());
		valuesP.setBorder(etchedPadBorder5);
		// Notes sit at the top and details take the centre, so extra height goes to details.
		valuesP.add(notesP, "North");
		valuesP.add(detailsP, "Center");
		
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(infoP, "North");
		this.getContentPane().add(valuesP, "Center");
		this.getContentPane().add(buttonP, "South");

		// pack sizes the frame to the 400 by 200 preferred scroll panes; the frame is then made 75
		// pixels wider and 30 pixels taller before it is shown.
		pack();
		this.setSize(this.getSize().width+75, this.getSize().height+30);
		this.setVisible(true);
	}
}
