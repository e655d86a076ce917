/*
 * Offers a fixed array of objects for a single choice in a modal dialog and returns the pick
 * through the caller's list, since the constructor does not return until the dialog is disposed. A
 * double click and OK both go through choose, so they follow the same rule.
 */
package edu.upenn.crimson.gui;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal list of objects. OK (or a double click) adds the chosen object to out; Cancel and closing
 * the window leave out empty.
 */
public class ObjectSelectorDialog extends JDialog {

	private JList list;
	/**
	 * The caller's list, used as the return channel; at most one object is added because choose
	 * disposes right after adding.
	 */
	private ArrayList out;

	public ObjectSelectorDialog(String title, Object[] objects, ArrayList out) {
		super((Frame)null, title, true);
		this.out = out;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		list = new JList(objects);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// Goes through choose, so it adds only when a row is selected.
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});
		JScrollPane listSP = new JScrollPane(list);
		listSP.setBorder(BorderFactory.createLoweredBevelBorder());

		JButton okB = new JButton("OK");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				choose();
			}
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonP = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonP.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		buttonP.add(okB);
		buttonP.add(cancelB);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(listSP, BorderLayout.CENTER);
		getContentPane().add(buttonP, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okB);
		pack();
		// Keeps the window at least 300 by 300 pixels even for a short or narrow list.
		setSize(Math.max(getSize().width, 300), Math.max(getSize().height, 300));
		setLocationRelativeTo(null);
		// Blocks here until OK, a double click, Cancel or the close box disposes the dialog.
		setVisible(true);
	}

	private void choose() {
		// With nothing selected, OK does nothing and the dialog stays open.
		if (list.getSelectedValue() != null) {
			out.add(list.getSelectedValue());
			dispose();
		}
	}
}
