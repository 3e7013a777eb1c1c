package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JTable;

import org.nordador.orqa.automation.java.common.JavaAppException;

/**
 * One table row: a "Row" node with 1-based index whose children are its cells, one per column.
 */
public class AutomatableTableRow extends AutomatableAwtComponent<JTable>
{
	public static final String XNODE_NAME = "Row";

	/**
	 * Zero-based view row index, used directly with getCellRect and the row selection calls.
	 */
	private final int rowIndex;

	public AutomatableTableRow(JTable component, AutomatableAwtComponent<?> parent, int rowIndex)
	{
		super(component, parent);
		this.rowIndex = rowIndex;
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override public List<AutomatableAwtComponent<?>> call() throws Exception
			{
				List<AutomatableAwtComponent<?>> cells = new ArrayList<AutomatableAwtComponent<?>>();
				// The column count is read on each call, so the cells follow added or removed
				// columns.
				for (int i=0; i<component.getColumnCount(); i++)
					cells.add(new AutomatableTableCell(component, AutomatableTableRow.this, rowIndex, i));
				return cells;
			}});
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override public Rectangle call() throws Exception
			{
				// The row spans the table's full width; its y and height come from its first cell.
				Rectangle cell = component.getCellRect(rowIndex, 0, true);
				// For example, a first cell at y 48 with height 16 in a table 300 wide gives (0,
				// 48, 300, 16). Spacing is included because includeSpacing is true.
				return new Rectangle(0, cell.y, component.getWidth(), cell.height);
			}});
	}

	@Override
	public void select(final boolean replace) throws JavaAppException
	{
		uiSafeExecute(new Callable<Object>() {
			@Override public Object call()
			{
				// replace makes this row the only selected one. Otherwise it is added to the rows
				// already selected.
				if (replace)
					component.setRowSelectionInterval(rowIndex, rowIndex);
				else
					component.addRowSelectionInterval(rowIndex, rowIndex);
				return null;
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
		return XATTR_INDEX_POSITION_SIZE;
	}

	@Override
	public String getAttributeValue(String name) throws JavaAppException
	{
		if (name.equals("index"))
			return Integer.toString(rowIndex + 1); // XPath indexing starts at 1
		return super.getAttributeValue(name);
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// One entry per column, in view order, each being that cell's value.
				List<Object> values = new ArrayList<Object>();
				for (AutomatableAwtComponent<?> cell : getChildren())
					values.add(cell.getValue());
				return values;
			}});
	}

	@Override
	public boolean equals(Object obj)
	{
		// The cast relies on super.equals returning false for other classes. Rows of one table
		// differ by index.
		return super.equals(obj) && ((AutomatableTableRow)obj).rowIndex == rowIndex;
	}
}
