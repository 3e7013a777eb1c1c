// Stands in for the user's application: a small Swing window for the agent to automate in tests.
package org.nordador.orqa.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;

public class SwingExampleApp
{
	/** Builds and shows the window on the event dispatch thread and returns it. */
	public static JFrame show() throws InterruptedException, InvocationTargetException
	{
		final AtomicReference<JFrame> frame = new AtomicReference<JFrame>();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override public void run()
			{
				frame.set(build());
				frame.get().setVisible(true);
			}});
		return frame.get();
	}

	private static JFrame build()
	{
		final JFrame frame = named(new JFrame("Swing Example"), "mainFrame");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = named(new JMenu("File"), "fileMenu");
		fileMenu.add(named(new JMenuItem("Open"), "openItem"));
		// Fills the progress bar in a second, as a task that takes time would
		final JProgressBar progressBar = named(new JProgressBar(0, 100), "progressBar");
		JMenuItem fillItem = named(new JMenuItem("Fill"), "fillItem");
		fillItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e)
			{
				new Timer(100, new ActionListener() {
					@Override public void actionPerformed(ActionEvent e)
					{
						progressBar.setValue(progressBar.getValue() + 10);
						if (progressBar.getValue() == progressBar.getMaximum())
							((Timer) e.getSource()).stop();
					}}).start();
			}});
		fileMenu.add(fillItem);
		JMenuItem exitItem = named(new JMenuItem("Exit"), "exitItem");
		exitItem.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { frame.dispose(); }});
		fileMenu.add(exitItem);
		menuBar.add(fileMenu);
		frame.setJMenuBar(menuBar);

		final JLabel label = named(new JLabel("Ready"), "label");
		JButton button = named(new JButton("Press"), "pressButton");
		button.addActionListener(new ActionListener() {
			@Override public void actionPerformed(ActionEvent e) { label.setText("Pressed"); }});

		JPanel top = named(new JPanel(new GridLayout(0, 2)), "topPanel");
		top.add(button);
		top.add(label);
		top.add(named(new JTextField(), "textField"));
		top.add(named(new JPasswordField(), "passwordField"));
		top.add(named(new JList<String>(new String[] { "Apple", "Banana", "Cherry" }), "list"));
		top.add(named(new JComboBox<String>(new String[] { "Red", "Green", "Blue" }), "comboBox"));
		top.add(progressBar);

		JTable table = named(new JTable(new Object[][] { { "Alice", 30, "London" }, { "Bob", 25, "Paris" }, { "Carol", 35, "Rome" } },
				new Object[] { "Name", "Age", "City" }), "table");
		DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root");
		for (String[] branch : new String[][] { { "Fruits", "Apple", "Pear" }, { "Vegetables", "Carrot" } })
		{
			DefaultMutableTreeNode branchNode = new DefaultMutableTreeNode(branch[0]);
			for (int i = 1; i < branch.length; i++)
				branchNode.add(new DefaultMutableTreeNode(branch[i]));
			root.add(branchNode);
		}
		JTree tree = named(new JTree(root), "tree");

		// Table and tree stay outside the tabbed pane, so both are always showing.
		JPanel center = named(new JPanel(new GridLayout(1, 2)), "centerPanel");
		center.add(new JScrollPane(table));
		center.add(new JScrollPane(tree));
		JTabbedPane tabs = named(new JTabbedPane(), "tabbedPane");
		tabs.addTab("First", named(new JLabel("First page"), "firstPage"));
		tabs.addTab("Second", named(new JLabel("Second page"), "secondPage"));

		frame.getContentPane().add(top, BorderLayout.NORTH);
		frame.getContentPane().add(center, BorderLayout.CENTER);
		frame.getContentPane().add(tabs, BorderLayout.SOUTH);
		frame.setSize(500, 450);
		return frame;
	}

	private static <C extends Component> C named(C component, String name)
	{
		component.setName(name);
		return component;
	}

	public static void main(String[] args) throws Exception
	{
		show();
	}
}
