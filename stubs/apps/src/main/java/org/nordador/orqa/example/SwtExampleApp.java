// Stands in for the user's SWT application: one shell for the agent to automate in tests.
package org.nordador.orqa.example;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class SwtExampleApp
{
	static Shell build(Display display)
	{
		final Shell shell = new Shell(display);
		shell.setText("SWT Example");
		shell.setLayout(new GridLayout(2, false));

		Menu menuBar = new Menu(shell, SWT.BAR);
		MenuItem fileItem = new MenuItem(menuBar, SWT.CASCADE);
		fileItem.setText("File");
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(fileMenu);
		new MenuItem(fileMenu, SWT.PUSH).setText("Open");
		MenuItem exitItem = new MenuItem(fileMenu, SWT.PUSH);
		exitItem.setText("Exit");
		exitItem.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) { shell.dispose(); }});
		shell.setMenuBar(menuBar);

		ToolBar toolBar = new ToolBar(shell, SWT.FLAT);
		toolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new ToolItem(toolBar, SWT.PUSH).setText("New");
		new ToolItem(toolBar, SWT.CHECK).setText("Bold");

		Button button = new Button(shell, SWT.PUSH);
		button.setText("Press");
		final Label label = new Label(shell, SWT.NONE);
		label.setText("Ready");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		button.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) { label.setText("Pressed"); }});

		final Text text = new Text(shell, SWT.BORDER);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		text.addListener(SWT.DefaultSelection, new Listener() {
			@Override public void handleEvent(Event e) { label.setText("Entered " + text.getText()); }});
		Combo combo = new Combo(shell, SWT.READ_ONLY);
		combo.setItems("Red", "Green", "Blue");
		combo.select(0);

		final Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.addListener(SWT.Selection, new Listener() {
			@Override public void handleEvent(Event e) { label.setText("Selected " + table.getSelection()[0].getText()); }});
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String column : new String[] { "Name", "Age", "City" })
			new TableColumn(table, SWT.NONE).setText(column);
		for (String[] row : new String[][] { { "Alice", "30", "London" }, { "Bob", "25", "Paris" }, { "Carol", "35", "Rome" } })
			new TableItem(table, SWT.NONE).setText(row);
		for (TableColumn column : table.getColumns())
			column.pack();

		final Tree tree = new Tree(shell, SWT.BORDER);
		tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// A press on a table row and a release on a tree node name both in the label
		final String[] pressedRow = new String[1];
		table.addListener(SWT.MouseDown, new Listener() {
			@Override public void handleEvent(Event e) { TableItem row = table.getItem(new Point(e.x, e.y)); pressedRow[0] = row == null ? null : row.getText(); }});
		tree.addListener(SWT.MouseUp, new Listener() {
			@Override public void handleEvent(Event e) { TreeItem node = tree.getItem(new Point(e.x, e.y)); if (pressedRow[0] != null && node != null) label.setText("Dragged " + pressedRow[0] + " to " + node.getText()); }});
		for (String[] branch : new String[][] { { "Fruits", "Apple", "Pear" }, { "Vegetables", "Carrot" } })
		{
			TreeItem branchItem = new TreeItem(tree, SWT.NONE);
			branchItem.setText(branch[0]);
			for (int i = 1; i < branch.length; i++)
				new TreeItem(branchItem, SWT.NONE).setText(branch[i]);
		}

		TabFolder tabs = new TabFolder(shell, SWT.NONE);
		tabs.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		for (String tab : new String[] { "First", "Second" })
		{
			TabItem tabItem = new TabItem(tabs, SWT.NONE);
			tabItem.setText(tab);
			Label page = new Label(tabs, SWT.NONE);
			page.setText(tab + " page");
			tabItem.setControl(page);
		}

		ProgressBar progressBar = new ProgressBar(shell, SWT.HORIZONTAL);
		progressBar.setSelection(40);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		shell.setSize(500, 450);
		return shell;
	}

	/** Runs the display loop on the calling thread until the shell is closed. */
	public static void main(String[] args)
	{
		Display display = new Display();
		Shell shell = build(display);
		shell.open();
		while (!shell.isDisposed())
		{
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
}
