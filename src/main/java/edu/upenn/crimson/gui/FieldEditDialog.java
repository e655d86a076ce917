/*
 * The constructor blocks until the dialog is closed, so the caller builds its own text fields,
 * passes them in, and after the call reads their edited text and takes the answer from the last
 * element of the same list. The list grows by one with each use, so for n fields the answer sits
 * at index n.
 */
package edu.upenn.crimson.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal form of the given fields beside their labels. When it closes, Boolean.TRUE (OK) or
 * Boolean.FALSE (Cancel or the window closed) is appended to the field list.
 */
public class FieldEditDialog extends JDialog {

	/**
	 * Only the OK handler sets this; Cancel and closing the window both leave it false.
	 */
	private boolean ok = false;

	public FieldEditDialog(String title, String[] labels, ArrayList textFields) {
		// A null owner frame and modal true make setVisible below block the calling thread.
		super((Frame)null, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JPanel labelP = new JPanel(new GridLayout(0, 1, 5, 5));
		JPanel fieldP = new JPanel(new GridLayout(0, 1, 5, 5));
		for (int i = 0; i < textFields.size(); i++) {
			// Missing labels become blank; labels past the number of fields are ignored.
			labelP.add(new JLabel(i < labels.length ? labels[i] : ""));
			// Every list element must be a Component, or this cast throws ClassCastException.
			fieldP.add((Component)textFields.get(i));
		}
		JPanel formP = new JPanel(new BorderLayout(5, 5));
		formP.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		formP.add(labelP, BorderLayout.WEST);
		formP.add(fieldP, BorderLayout.CENTER);

		JButton okB = new JButton("OK");
		okB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				ok = true;
				dispose();
			}
		});
		JButton cancelB = new JButton("Cancel");
		cancelB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttonP = new JPanel(new GridLayout(1, 0, 5, 5));
		buttonP.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		buttonP.add(okB);
		buttonP.add(cancelB);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(formP, BorderLayout.CENTER);
		getContentPane().add(buttonP, BorderLayout.SOUTH);
		// Enter in any field acts as OK.
		getRootPane().setDefaultButton(okB);
		pack();
		setLocationRelativeTo(null);
		// modal: returns once the dialog is disposed
		setVisible(true);
		// Reached only after dispose, because the dialog is modal.
		textFields.add(Boolean.valueOf(ok));
	}
}
