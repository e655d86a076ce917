/*
 * Root holds the Swing components shared across the GUI (message area, command history area,
 * progress bar) as statics and lazily builds a single RootFrame that lays them out under a menu
 * bar. Each menu choice either opens a helper dialog in another GUI class or passes a Python
 * command string to runCommand, which appends it to the history area and, by default, executes it
 * on CrimsonMain.console. The progress bar helpers and isVisible can be called before the frame
 * exists; they then touch only the bar or report false. The frame's constructor points
 * CrimsonUtils.guiMessages at the shared message area, and the "Enable Message Window" toggle
 * switches that reference between the area and null.
 */
package edu.upenn.crimson.gui;

import edu.upenn.crimson.CrimsonMain;
import edu.upenn.crimson.CrimsonUtils;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

/**
 * Main GUI for CRIMSON
 *
 */
public class Root {

	/**
	 * Created on the first call to show and reused afterwards; until then it stays null, which is
	 * why the progress bar helpers and isVisible test it before use.
	 */
	private static RootFrame rootFrame = null;
	/**
	 * The frame's own messages field refers to this same object, so text written here appears in
	 * the message panel once the frame is built.
	 */
	public static JTextArea messages = new JTextArea(20, 90);
	public static JProgressBar progressBar = new JProgressBar();
	/**
	 * Sets the initial state of the message toggle and is updated whenever the user flips that
	 * checkbox.
	 */
	public static boolean showMessages = true;

	/**
	 * Each command passed to runCommand is appended here on its own line, whether or not it is
	 * also executed.
	 */
	public static JTextArea history = new JTextArea(10, 90);
	/**
	 * Has no initializer here; the frame builds its status label into its own field.
	 */
	public static JLabel statusBar;

	/**
	 * Show the user interface.
	 * @return The root frame.
	 */
	public static JFrame show() {
		// Only the first call constructs the frame (whose constructor already makes it visible);
		// later calls reuse the same instance and just show it again.
		if (rootFrame == null) {
			rootFrame = new RootFrame();
		}
		rootFrame.setVisible(true);
		return rootFrame;
	}

	/**
	 * Add a python command to the history box and run it on the console.
	 * @param msg The python command to run.
	 */
	public static void runCommand(String msg) {
		// Defaults to executing the command as well as recording it.
		runCommand(msg, true);
	}
	
	/**
	 * Add a python command to the command history box and optionally
	 * send the command to the console.
	 * @param msg The command to add.
	 * @param toConsole Send to console or not.
	 */
	public static void runCommand(String msg, boolean toConsole) {
		// The command is recorded before it is handed to the console, so it appears in the history
		// even when toConsole is false.
		history.append(msg + "\n");
		if (toConsole) {
			// A bare print statement and the command are joined by a semicolon, so both run on the
			// console as a single line.
			CrimsonMain.console.exec("print; " + msg);
		}
	}

	/**
	 * Start the progress bar.
	 * @param msg The message to show in the progress bar.
	 */
	public static void startProgressBar(String msg) {
		// Indeterminate mode animates the bar without a percentage, and the painted string shows
		// msg in the bar, e.g. a message passed while a long command runs.
		progressBar.setString(msg);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(true);
		// Skipped when the frame has not been built yet, so the bar can be started before show is
		// called.
		if (rootFrame != null) {
			rootFrame.setCursor(Cursor.getPredefinedCursor(
					Cursor.WAIT_CURSOR));
		}
	}

	/**
	 * Stop the progress bar.
	 */
	public static void stopProgressBar() {
		progressBar.setString("");
		progressBar.setStringPainted(false);
		progressBar.setIndeterminate(false);
		if (rootFrame != null) {
			// Passing null to setCursor makes the frame inherit its parent's cursor again, undoing
			// the wait cursor set by startProgressBar.
			rootFrame.setCursor(null);
		}
	}

	/**
	 * Check if the root GUI is visible.
	 * @return Whether the root GUI is visible.
	 */
	public static boolean isVisible() {
		// False both before the frame is created and while it is hidden.
		if (rootFrame != null && rootFrame.isVisible()) {
			return true;
		}
		return false;
	}

	//
	// Declare and handle the menus
	//

	private static class RootFrame extends JFrame 
	implements ActionListener {

		//
		// Declare all the menu items
		//

		// File Menu
		private JMenuItem setDBType;
		/**
		 * The menu item fields are compared by identity in actionPerformed, so each must hold the
		 * instance returned by addMenuItem for its branch to fire.
		 */
		private JMenuItem openDB;
		private JMenuItem closeDB;
		private JMenuItem testDB;
		private JMenuItem quit;

		// Edit Menu
		private JMenuItem copyHistory;
		private JMenuItem clearHistory;
		private JMenuItem selectHistory;
		// Messages Edit Menu
		private JCheckBoxMenuItem toggleShowMessages;
		private JMenuItem clearMessages;

		// Tree Menu
		private JMenuItem loadTree;
		private JMenuItem appendTree;
		private JMenuItem exportTree;
		private JMenuItem statsTree;
		private JMenuItem newickTree;
		/**
		 * Stays null unless CrimsonMain.WALRUS is set, so the dispatch also checks that flag
		 * before opening the 3D viewer.
		 */
		private JMenuItem view3DTree;
		private JMenuItem refreshTree;
		private JMenuItem manageTree;
		private JMenuItem deleteTree;

		// Model Menu
		private JMenuItem newModel;
		private JMenuItem refreshModel;
		private JMenuItem viewModel;
		private JMenuItem manageModel;
		private JMenuItem deleteModel;

		// Query Menu
		private JMenuItem newQuery;
		private JMenuItem loadQuery;
		private JMenuItem loadAllQuery;
		private JMenuItem publishQuery;
		private JMenuItem importQuery;
		private JMenuItem exportQuery;
		private JMenuItem viewQuery;
		private JMenuItem manageQuery;
		private JMenuItem deleteQuery;

		// Help Menu
		private JMenuItem helpTopics;
		private JMenuItem viewAPI;
		private JMenuItem about;

		/**
		 * These fields take the current values of the Root statics when the frame is created;
		 * statusBar is then replaced inside the constructor by the label it builds, without
		 * changing the static.
		 */
		private JTextArea messages = Root.messages;
		private JTextArea history = Root.history;
		private JLabel statusBar = Root.statusBar;
		private JProgressBar progressBar = Root.progressBar;

		public RootFrame() {
			super("CRIMSON");
			// Route messages to the GUI message area
			CrimsonUtils.guiMessages = messages;
			// Closing the window ends the whole JVM rather than just hiding the frame.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

			//
			// Create and the handle the menu items
			//

			// Create file menu
			JMenu fileMenu = new JMenu("File");
			fileMenu.setMnemonic(KeyEvent.VK_F);
			// Items given a key code get both that mnemonic and an Alt+key accelerator from
			// addMenuItem; here that means Alt+S.
			setDBType = addMenuItem(setDBType, fileMenu, 
					"Set Database Type", KeyEvent.VK_S,
					new ImageIcon("icons/connect_m.png"));
			openDB = addMenuItem(openDB, fileMenu, 
					"Open Database...", KeyEvent.VK_O,
					new ImageIcon("icons/connect_m.png"));
			closeDB = addMenuItem(closeDB, fileMenu, 
					"Close Database", KeyEvent.VK_C,
					new ImageIcon("icons/disconnect_m.png"));
			fileMenu.addSeparator();
			// A key code of -1 makes addMenuItem skip both the mnemonic and the accelerator.
			testDB = addMenuItem(testDB, fileMenu, 
					"Test Database Connection", -1,
					new ImageIcon("icons/test_m.png"));
			fileMenu.addSeparator();
			quit = addMenuItem(quit, fileMenu, 
					"Quit", -1, new ImageIcon("icons/quit_m.png"));
			// Set after creation, so Quit gets the Q mnemonic but no Alt accelerator.
			quit.setMnemonic(KeyEvent.VK_Q);

			// Create edit menu
			JMenu editMenu = new JMenu("Edit");
			editMenu.setMnemonic(KeyEvent.VK_E);
			copyHistory = addMenuItem(copyHistory, editMenu,
					"Copy History", -1, 
					new ImageIcon("icons/copy_m.png"));
			// Ctrl+C copies whatever text is currently selected in the history area.
			copyHistory.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_C, ActionEvent.CTRL_MASK));
			clearHistory = addMenuItem(clearHistory, editMenu, 
					"Clear History", -1, 
					new ImageIcon("icons/clear_m.png"));
			clearHistory.setMnemonic(KeyEvent.VK_C);
			selectHistory = addMenuItem(selectHistory, editMenu,
					"Select All History", -1, new ImageIcon(""));
			selectHistory.setAccelerator(KeyStroke.getKeyStroke(
					KeyEvent.VK_A, ActionEvent.CTRL_MASK));

			// Create message menu
			editMenu.addSeparator();
			// Built directly rather than through addMenuItem because it needs the checkbox
			// subclass, so it registers the frame as its listener itself.
			toggleShowMessages = new JCheckBoxMenuItem(
			"Enable Message Window");
			toggleShowMessages.addActionListener(this);
			// Starts checked or unchecked to match Root.showMessages.
			toggleShowMessages.setSelected(Root.showMessages);
			editMenu.add(toggleShowMessages);
			clearMessages = addMenuItem(clearMessages, editMenu,
					"Clear Messages", -1, 
					new ImageIcon("icons/clear_m.png"));

			// Create tree menu
			JMenu treeMenu = new JMenu("Tree");
			treeMenu.setMnemonic(KeyEvent.VK_T);
			loadTree = addMenuItem(loadTree, treeMenu, 
					"Load...", KeyEvent.VK_L,
					new ImageIcon("icons/load_m.png"));
			appendTree = addMenuItem(appendTree, treeMenu, 
					"Append...", -1, 
					new ImageIcon("icons/append_m.png"));
			appendTree.setMnemonic(KeyEvent.VK_A);
			exportTree = addMenuItem(exportTree, treeMenu, 
					"Export Tree...", -1, 
					new ImageIcon("icons/export_m.png"));
			exportTree.setMnemonic(KeyEvent.VK_S);
			treeMenu.addSeparator();
			statsTree = addMenuItem(statsTree, treeMenu, 
					"Stats Tree...", -1, null);
			statsTree.setMnemonic(KeyEvent.VK_V);
			newickTree = addMenuItem(newickTree,
					treeMenu, "View Tree...", -1, null);
			newickTree.setMnemonic(KeyEvent.VK_N);
			// The 3D entry is added only when CrimsonMain.WALRUS is true; otherwise its field
			// stays null.
			if (CrimsonMain.WALRUS) {
				view3DTree = addMenuItem(view3DTree, treeMenu,
						"3D View Tree...", -1, 
						new ImageIcon("icons/view_m.png"));
				view3DTree.setMnemonic(KeyEvent.VK_3);
			}
			treeMenu.addSeparator();
			refreshTree = addMenuItem(refreshTree, treeMenu,
					"Refresh Tree List", -1, 
					new ImageIcon("icons/refresh_m.png"));
			refreshTree.setMnemonic(KeyEvent.VK_R);
			manageTree = addMenuItem(manageTree, treeMenu, 
					"Manage", -1, 
					new ImageIcon("icons/browse_m.png"));
			manageTree.setMnemonic(KeyEvent.VK_M);
			treeMenu.addSeparator();
			deleteTree = addMenuItem(deleteTree, treeMenu, 
					"Delete", -1, 
					new ImageIcon("icons/delete_m.png"));
			deleteTree.setMnemonic(KeyEvent.VK_D);
			
			// Create model menu
			JMenu modelMenu = new JMenu("Model");
			modelMenu.setMnemonic(KeyEvent.VK_M);
			newModel = addMenuItem(newModel, modelMenu, 
					"New...", -1, new ImageIcon("icons/new_m.png"));
			newModel.setMnemonic(KeyEvent.VK_N);
			modelMenu.addSeparator();
			refreshModel = addMenuItem(refreshModel, modelMenu, 
					"Refresh Model List", -1, 
					new ImageIcon("icons/refresh_m.png"));
			refreshModel.setMnemonic(KeyEvent.VK_R);
			viewModel = addMenuItem(viewModel, modelMenu, 
					"View", -1, new ImageIcon("icons/view_m.png"));
			viewModel.setMnemonic(KeyEvent.VK_V);
			manageModel = addMenuItem(manageModel, modelMenu, 
					"Manage", -1, 
					new ImageIcon("icons/browse_m.png"));
			manageModel.setMnemonic(KeyEvent.VK_M);
			modelMenu.addSeparator();
			deleteModel = addMenuItem(deleteModel, modelMenu, 
					"Delete", -1, 
					new ImageIcon("icons/delete_m.png"));
			deleteModel.setMnemonic(KeyEvent.VK_D);

			// Create query menu
			JMenu queryMenu = new JMenu("Query");
			queryMenu.setMnemonic(KeyEvent.VK_Q);
			newQuery = addMenuItem(newQuery, queryMenu, 
					"New...", -1, new ImageIcon("icons/new_m.png"));
			newQuery.setMnemonic(KeyEvent.VK_N);

			loadQuery = addMenuItem(loadQuery, queryMenu, 
					"Load From DB", -1, 
					new ImageIcon("icons/load_m.png"));
			loadQuery.setMnemonic(KeyEvent.VK_L);
			loadAllQuery = addMenuItem(loadAllQuery, queryMenu, 
					"Load All From DB", -1, 
					new ImageIcon("icons/refresh_m.png"));
			loadAllQuery.setMnemonic(KeyEvent.VK_A);
			publishQuery = addMenuItem(publishQuery, queryMenu, 
					"Publish To DB...", -1, 
					new ImageIcon("icons/publish_m.png"));
			publishQuery.setMnemonic(KeyEvent.VK_S);
			queryMenu.addSeparator();
			importQuery = addMenuItem(importQuery, queryMenu, 
					"Import...", -1, 
					new ImageIcon("icons/import_m.png"));
			importQuery.setMnemonic(KeyEvent.VK_L);
			exportQuery = addMenuItem(exportQuery, queryMenu, 
					"Export...", -1, 
					new ImageIcon("icons/export_m.png"));
			exportQuery.setMnemonic(KeyEvent.VK_E);
			queryMenu.addSeparator();
			viewQuery = addMenuItem(viewQuery, queryMenu, 
					"View", -1, new ImageIcon("icons/view_m.png"));
			viewQuery.setMnemonic(KeyEvent.VK_V);
			manageQuery = addMenuItem(manageQuery, queryMenu, 
					"Manage", -1, 
					new ImageIcon("icons/browse_m.png"));
			manageQuery.setMnemonic(KeyEvent.VK_M);
			queryMenu.addSeparator();
			deleteQuery = addMenuItem(deleteQuery, queryMenu, 
					"Delete", -1, 
					new ImageIcon("icons/delete_m.png"));
			deleteQuery.setMnemonic(KeyEvent.VK_D);

			// Create help menu
			JMenu helpMenu = new JMenu("Help");
			helpMenu.setMnemonic(KeyEvent.VK_H);
			helpTopics = addMenuItem(helpTopics, helpMenu, 
					"Script Commands", -1, 
					new ImageIcon("icons/help_m.png"));
			viewAPI = addMenuItem(viewAPI, helpMenu, 
					"API Documentation", -1, 
					new ImageIcon("icons/info_m.png"));
			helpMenu.addSeparator();
			about = addMenuItem(about, helpMenu,
					"About", -1, new ImageIcon("icons/info_m.png"));

			// Add menus to menu bar
			JMenuBar menuBar = new JMenuBar();
			menuBar.add(fileMenu);
			menuBar.add(editMenu);
			menuBar.add(treeMenu);
			menuBar.add(modelMenu);
			menuBar.add(queryMenu);
			// Push the help menu to right extreme
			menuBar.add(Box.createHorizontalGlue());
			menuBar.add(helpMenu);
			// The menu bar is installed on the root pane, above the content pane that holds the
			// panels.
			this.getRootPane().setJMenuBar(menuBar);

			//
			// Create the GUI panel 
			//

			// Message panel
			messages.setEditable(false);
			JScrollPane messagesSP = new JScrollPane(messages);
			messagesSP.setBorder(BorderFactory.createLoweredBevelBorder());
			JPanel messagesP = new JPanel(false);
			messagesP.setLayout(new BorderLayout());
			messagesP.add(new JLabel(" Messages:"), BorderLayout.NORTH);
			messagesP.add(messagesSP, BorderLayout.CENTER);

			// History panel
			history.setEditable(false);
			JScrollPane historySP = new JScrollPane(history);
			historySP.setBorder(BorderFactory.createLoweredBevelBorder());
			JPanel historyP = new JPanel(false);
			historyP.setLayout(new BorderLayout());
			historyP.add(new JLabel(" History:"), BorderLayout.NORTH);
			historyP.add(historySP, BorderLayout.CENTER);

			JPanel mainPane = new JPanel(false);
			mainPane.setLayout(new BorderLayout());

			// Put message and history in split pane
			JSplitPane mainSplitP = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
					messagesP, historyP);
			mainSplitP.setOneTouchExpandable(true);
			// The two minimum heights (400 plus 200) add up to the split pane's preferred height
			// of 600, so at the packed size both panels start at their minimums.
			messagesP.setMinimumSize(new Dimension(700, 400));
			historyP.setMinimumSize(new Dimension(700, 200));
			mainSplitP.setPreferredSize(new Dimension(700, 600));
			// A weight of 0.75 gives the messages panel three quarters of any extra height:
			// growing the window by 100 pixels adds 75 to messages and 25 to history.
			mainSplitP.setResizeWeight(0.75);
			mainPane.add(mainSplitP, BorderLayout.CENTER);

			// Status bar panel
			statusBar = new JLabel(" ");
			// A blank label on the left pads the status text, the status label fills the center,
			// and the labelled progress bar sits on the right.
			JPanel statusBarP = new JPanel(false);
			statusBarP.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBarP.setLayout(new BorderLayout());
			statusBarP.add(new JLabel(" "), BorderLayout.WEST);
			statusBarP.add(statusBar, BorderLayout.CENTER);
			JPanel progressBarP = new JPanel(false);
			progressBarP.setLayout(new BorderLayout());
			progressBarP.add(new JLabel("Progress: "), BorderLayout.WEST);
			progressBarP.add(progressBar, BorderLayout.CENTER);
			statusBarP.add(progressBarP, BorderLayout.EAST);
			mainPane.add(statusBarP, BorderLayout.SOUTH);

			// Display the GUI panel
			this.getContentPane().add(mainPane);
			// pack sizes the frame from the preferred sizes above before it is shown.
			this.pack();
			this.setVisible(true);
		}

		/**
		 * Clears the status bar on every event, then picks a branch by the identity of the source
		 * item. Branches that only act on the text areas return early and skip the final scroll of
		 * the history area; every other branch, including the fallback, reaches that scroll.
		 */
		public void actionPerformed(ActionEvent e) {
			// Reset status bar
			statusBar.setText("");

			// JCheckBoxMenuItem extends JMenuItem, so the message toggle also passes this check.
			if (e.getSource() instanceof JMenuItem) {
				JMenuItem source = (JMenuItem)(e.getSource());

				if (source == setDBType) {
					GUIUtils.setDBType();
				} else if (source == openDB) {
					GUIUtils.openDatabase();
				} else if (source == closeDB) {
					// Sent as a script command rather than a direct call, so the action is both
					// recorded in the history and executed on the console.
					runCommand("closeDatabase()");
				} else if (source == testDB) {
					runCommand("testConnection()");
				} else if (source == quit) {
					// Exits immediately, without any confirmation or closing of the open database
					// by this code.
					System.exit(0);
				} else if (source == copyHistory) {
					history.copy();
					return;
				} else if (source == clearHistory) {
					// Selecting everything and replacing it with an empty string empties the area.
					history.selectAll();
					history.replaceSelection("");
					return;
				} else if (source == selectHistory) {
					history.selectAll();
					return;
				} else if (source == toggleShowMessages) {
					// When unchecked, guiMessages is set to null, so CrimsonUtils no longer holds
					// a reference to the message area; checking it again restores that reference.
					Root.showMessages = toggleShowMessages.isSelected();
					if (Root.showMessages) {
						CrimsonUtils.guiMessages = messages;
					} else {
						CrimsonUtils.guiMessages = null;
					}
					return;
				} else if (source == clearMessages) {
					messages.selectAll();
					messages.replaceSelection("");
					return;
				} else if (source == loadTree) {
					TreeUtils.loadTree();
				} else if (source == appendTree) {
					TreeUtils.appendTree("");
				} else if (source == exportTree) {
					TreeUtils.exportTree("");
				} else if (source == statsTree) {
					TreeUtils.statsTree("");
				} else if (source == newickTree) {
					TreeUtils.newickTree("");
				} else if (source == view3DTree && CrimsonMain.WALRUS) {
					TreeUtils.view3DTree("");
				} else if (source == refreshTree) {
					runCommand("loadAllTrees()");
				} else if (source == manageTree) {
					runCommand("treeManager()");
				} else if (source == deleteTree) {
					TreeUtils.deleteTree("");
				} else if (source == newModel) {
					runCommand("newModel()");
				} else if (source == refreshModel) {
					runCommand("loadAllModels()");
				} else if (source == viewModel) {
					runCommand("viewModel()");
				} else if (source == manageModel) {
					runCommand("modelManager()");
				} else if (source == deleteModel) {
					ModelUtils.deleteModel("");
				} else if (source == newQuery) {
					QueryUtils.newQuery();
				} else if (source == loadQuery) {
					QueryUtils.loadQuery();
				} else if (source == loadAllQuery) {
					runCommand("loadAllQueries()");
				} else if (source == publishQuery) {
					QueryUtils.publishQuery("");
				} else if (source == importQuery) {
					QueryUtils.importQuery();
				} else if (source == exportQuery) {
					QueryUtils.exportQuery("");
				} else if (source == viewQuery) {
					runCommand("viewQuery()");
				} else if (source == manageQuery) {
					runCommand("queryManager()");
				} else if (source == deleteQuery) {
					QueryUtils.deleteQuery("");
				} else if (source == helpTopics) {
					runCommand("help()");
				} else if (source == viewAPI) {
					try {
						// The URL constructor checks only the URL's syntax, so this catch handles
						// a malformed string, not a missing documentation file.
						URL url = new URL("file:documentation/index.html");
						new ViewHTML(url);
						// Passing false records viewAPI() in the history without executing it,
						// since the viewer was already opened directly.
						runCommand("viewAPI()", false);
					} catch (MalformedURLException urlException) {
						CrimsonUtils.printMsg("API documentation not found.",
								CrimsonUtils.ERROR);
					}
				} else if (source == about) {
					runCommand("about()");
				} else {
					// Reached by any menu item that has no branch above, and reported both in the
					// status bar and as a message.
					statusBar.setText("Menu item not yet available.");
					CrimsonUtils.printMsg("Menu item not yet available.");
				}

				// Keep the most recent content in view.
				history.setCaretPosition(history.getDocument().getLength());
			}
		}
		
		/**
		 * Creates a fresh item with an optional icon, optionally gives it a mnemonic plus the
		 * matching Alt accelerator, registers the frame as its listener and adds it to the menu;
		 * the caller stores the returned item. For example "Open Database..." with VK_O gets the O
		 * mnemonic and Alt+O.
		 */
		private JMenuItem addMenuItem(JMenuItem item, JMenu menu, String label,
				int mnemonic, ImageIcon image) {
			JMenuItem out;
			// A null icon produces a text-only item, as used for the stats and view tree entries.
			if (image == null) {
				out = new JMenuItem(label);
			} else {
				out = new JMenuItem(label, image);
			}
			// -1 marks "no shortcut"; any other value is used both as the mnemonic and as the key
			// of the Alt accelerator.
			if (mnemonic != -1) {
				out.setMnemonic(mnemonic);
				out.setAccelerator(KeyStroke.getKeyStroke(mnemonic, 
						ActionEvent.ALT_MASK));
			}
			out.addActionListener(this);
			menu.add(out);
			return out;
		}
	}
}
