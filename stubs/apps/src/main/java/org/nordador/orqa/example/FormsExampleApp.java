// Stands in for an Oracle Forms application: one AWT frame holding one of each EWT stand-in widget
// (stubs/ewt), laid out at fixed places as Forms canvases are, for the agent to automate in tests.
package org.nordador.orqa.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;

import oracle.ewt.button.PushButton;
import oracle.ewt.lwAWT.LWCheckbox;
import oracle.ewt.lwAWT.LWDataSourceList;
import oracle.ewt.lwAWT.LWLabel;
import oracle.ewt.lwAWT.lwMenu.LWMenuItem;
import oracle.ewt.lwAWT.lwMenu.LWRadioButtonMenuItem;
import oracle.ewt.statusBar.StatusBar;
import oracle.ewt.statusBar.StatusBarComponentItem;
import oracle.ewt.statusBar.StatusBarTextItem;
import oracle.ewt.tabBar.TabBar;
import oracle.ewt.toolBar.ToolBar;
import oracle.ewt.toolBar.ToolBarButton;
import oracle.ewt.toolBar.ToolBarItem;
import oracle.forms.ui.DrawnPanel;
import oracle.forms.ui.ListView;
import oracle.forms.ui.VTextField;

public class FormsExampleApp
{
	/** Builds and shows the frame on the event dispatch thread and returns it. */
	public static Frame show() throws InterruptedException, InvocationTargetException
	{
		final AtomicReference<Frame> frame = new AtomicReference<Frame>();
		EventQueue.invokeAndWait(new Runnable() {
			@Override public void run()
			{
				frame.set(build());
				frame.get().setVisible(true);
			}});
		return frame.get();
	}

	private static Frame build()
	{
		final Frame frame = named(new Frame("Forms Example"), "formsFrame");
		frame.addWindowListener(new WindowAdapter() {
			@Override public void windowClosing(WindowEvent e) { frame.dispose(); }});

		ToolBar toolBar = named(new ToolBar(new ToolBarButton("Save", "Save the order", true), new ToolBarItem(8),
				new ToolBarButton(null, "Print", true), new ToolBarButton("Delete", "Delete the order", false)), "toolBar");
		toolBar.setPreferredSize(new Dimension(0, 28));
		StatusBar statusBar = named(new StatusBar(new StatusBarTextItem("Record 1 of 3"), new StatusBarTextItem("Mode: Enter"),
				new StatusBarComponentItem(named(new Label("Online"), "onlineLabel"))), "statusBar");
		statusBar.setPreferredSize(new Dimension(0, 22));

		DrawnPanel canvas = named(new DrawnPanel("Order Entry"), "orderCanvas");
		place(canvas, named(new LWLabel("Customer"), "customerLabel"), 10, 30, 80, 20);
		place(canvas, named(new VTextField("ACME Ltd", "Customer name"), "customerField"), 100, 28, 150, 24);
		place(canvas, named(new LWCheckbox("Priority", false), "priorityCheckbox"), 10, 60, 120, 20);
		place(canvas, named(new PushButton("Submit"), "submitButton"), 140, 58, 80, 24);
		place(canvas, named(new TabBar("Details", "Lines", "Notes"), "tabBar"), 10, 95, 240, 24);
		place(canvas, named(new LWDataSourceList("Pending", "Shipped", "Invoiced"), "statusList"), 10, 130, 120, 54);
		place(canvas, named(new ListView(new Object[] { "Item", "Qty", "Price" }, new int[] { 80, 40, 60 },
				new Object[][] { { "Bolt", 12, "0.20" }, { "Nut", 30, "0.05" }, { "Washer", 8, "0.02" } }), "linesView"),
				270, 30, 190, 80);
		place(canvas, named(new LWMenuItem("Open"), "openItem"), 270, 130, 100, 20);
		place(canvas, named(new LWRadioButtonMenuItem("Draft"), "draftItem"), 270, 150, 100, 20);

		frame.add(toolBar, BorderLayout.NORTH);
		frame.add(canvas, BorderLayout.CENTER);
		frame.add(statusBar, BorderLayout.SOUTH);
		frame.setSize(480, 300);
		return frame;
	}

	private static void place(DrawnPanel canvas, Component component, int x, int y, int width, int height)
	{
		component.setBounds(x, y, width, height);
		canvas.add(component);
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
