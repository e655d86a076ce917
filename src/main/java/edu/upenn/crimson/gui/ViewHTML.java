/*
 * Shows an HTML page in a read-only JEditorPane and loads each activated link into the same pane.
 * Load failures are printed and never thrown.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A window showing an HTML page; links open in the same window.
 */
public class ViewHTML extends JFrame {

	public ViewHTML(URL url) {
		// The title stays the starting URL even after links are followed.
		super(url.toString());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JEditorPane page = new JEditorPane();
		// JEditorPane fires hyperlink events only when it is not editable, so the link listener
		// depends on this line.
		page.setEditable(false);
		try {
			// If the first page fails, the window is disposed before it is ever shown.
			page.setPage(url);
		} catch (IOException e) {
			CrimsonUtils.printError("Unable to show " + url + ": " + e.getMessage());
			dispose();
			return;
		}
		page.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent e) {
				if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					try {
						// A link that fails to load leaves the current page in place.
						page.setPage(e.getURL());
					} catch (IOException ex) {
						CrimsonUtils.printError("Unable to show " + e.getURL() + ": " + ex.getMessage());
					}
				}
			}
		});

		JButton closeB = new JButton("Close");
		closeB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
		getContentPane().add(closeB, BorderLayout.SOUTH);
		// A fixed size, since pack would size to a page that may still be loading.
		setSize(700, 600);
		setVisible(true);
	}
}
