package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.JTableHeader;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * One column header: a "Header" node with 1-based index whose value is the column's header text.
 */
public class AutomatableTableHeaderCell extends AutomatableAwtComponent<JTableHeader>
{
	public static final String XNODE_NAME = "Header";

	/**
	 * Zero-based index in the column model's (view) order. The index attribute adds 1.
	 */
	private final int columnIndex;

	public AutomatableTableHeaderCell(JTableHeader component, AutomatableTableHeader parent, int columnIndex)
	{
		super(component, parent);
		this.columnIndex = columnIndex;
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren()
	{
		// Always a new empty list: a header cell is a leaf.
		return new ArrayList<AutomatableAwtComponent<?>>();
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override public Rectangle call() throws Exception
			{
				return component.getHeaderRect(columnIndex);
			}});
	}

	@Override
	public String getName()
	{
		return XNODE_NAME;
	}

	@Override
	public String[] getAttributeNames()
	{
		return XATTR_INDEX_POSITION_SIZE_COLORS;
	}

	@Override
	public String getAttributeValue(String name) throws JavaAppException
	{
		if (name.equals("index"))
			return Integer.toString(columnIndex + 1); // XPath indexing starts at 1
		return super.getAttributeValue(name);
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// The column is looked up by view index, so it follows columns that the user has
				// moved.
				Object header = component.getColumnModel().getColumn(columnIndex).getHeaderValue();
				return (header != null ? header.toString() : "");
			}});
	}

	@Override
	public boolean equals(Object obj)
	{
		// The cast relies on super.equals returning false for objects of another class. Two cells
		// of one header differ by their column.
		return super.equals(obj) && ((AutomatableTableHeaderCell)obj).columnIndex == columnIndex;
	}

	@Override
	public boolean hasStringValue()
	{
		return true;
	}
}
