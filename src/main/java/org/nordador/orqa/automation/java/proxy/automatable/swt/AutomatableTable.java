/*
 * Wraps a table widget, reached through reflection, as an automation node. Its children are any
 * composite children, a header node and one row node per table item. Its value is a list whose
 * first entry holds the header texts, followed by each row's value. Every widget access runs
 * inside a callable handed to uiSafeExecute. optimiseForTarget sets a per-thread row limit from a
 * reference string, getChildren obeys it, and resetOptimisation clears it. Click handling maps a
 * point to a column and row, then to a header cell, cell, header or row, and otherwise to the
 * table itself.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;

public class AutomatableTable extends AutomatableSwtComponent
{
	private static final String ROW_REFERENCE = "/Row";
	private static final String CELL_REFERENCE = "/Cell";

	// pattern for finding the maximum index of any row in a reference string to optimise table reading
	private static final Pattern ROW_PATTERN = Pattern.compile("/Row\\[([0-9]+)\\]");
	/**
	 * Per-thread cap on the number of item indexes getChildren walks. Null, meaning unset or
	 * removed, means no cap, and 0 means no row nodes at all.
	 */
	private static ThreadLocal<Integer> maxRowCount = new ThreadLocal<Integer>();

	public AutomatableTable(Object table, AutomatableSwtComponent parent)
	{
		super(table, parent);
	}

	/**
	 * For a reference mentioning /Row or /Cell, stores the largest n found in any "/Row[n]". For
	 * example, "/Row[3]/Cell[2]" and "/Row[7]" together store 7, so getChildren walks items 0 to
	 * 6. Any other reference stores 0.
	 */
	public static void optimiseForTarget(String target)
	{
		if (target.contains(ROW_REFERENCE) || target.contains(CELL_REFERENCE))
		{
			Matcher rowMatcher = ROW_PATTERN.matcher(target);
			// A reference holding /Cell but no "/Row[n]" stores nothing, so this thread keeps
			// whatever cap it had before. A digit run beyond int range makes Integer.valueOf throw
			// NumberFormatException.
			if (rowMatcher.find())
			{
				int rowIndex = Integer.valueOf(rowMatcher.group(1));
				while (rowMatcher.find())
				{
					rowIndex = Math.max(rowIndex, Integer.valueOf(rowMatcher.group(1)));
				}
				maxRowCount.set(rowIndex);
			}
		}
		else
		{
			maxRowCount.set(0);
		}
	}

	/**
	 * Removing the value puts this thread back to null, so later getChildren calls build a node
	 * for every table item.
	 */
	public static void resetOptimisation()
	{
		maxRowCount.remove();
	}

	@Override
	public List<AutomatableSwtComponent> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableSwtComponent>>()
		{
			public List<AutomatableSwtComponent> call() throws Exception
			{
				List<AutomatableSwtComponent> result = new ArrayList<AutomatableSwtComponent>();
				// Only composite tables add their own widget children, each wrapped by
				// automatableFromComponent, ahead of the header and rows.
				if (Swt.COMPOSITE_CLASS.isInstance(component))
				{
					Object children = Reflection.safeCall(component, "getChildren");
					if (children instanceof Object[])
					{
						for (Object child : (Object[])children)
						{
							result.add(automatableFromComponent(child));
						}
					}
				}
				// add table header
				result.add(new AutomatableTableHeader(component, AutomatableTable.this));

				Object[] items = getItems();
				for (int i = 0; i < items.length; ++i)
				{
					// The cap counts item indexes, not rows added, so an item that is not a
					// TableItem still uses up a slot. With a cap of 0 the loop stops at once.
					if ((maxRowCount.get() != null) && (i >= maxRowCount.get()))
					{
						break;
					}
					if (Swt.TABLE_ITEM_CLASS.isInstance(items[i]))
					{
						// add each table row
						result.add(new AutomatableTableRow(component, AutomatableTable.this, items[i], i));
					}
				}
				return result;
			}
		});
	}

	/**
	 * Unlike getChildren, this reads every item and ignores the row cap. A null column array gives
	 * an empty header list, which is still added as the first entry.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				List<List<Object>> results = new ArrayList<List<Object>>();

				List<Object> header = new ArrayList<Object>();
				Object[] columns = (Object[])Reflection.safeCall(component, "getColumns");
				if (columns != null)
				{
					for (Object column: columns)
					{
						header.add(Reflection.safeCall(column, "getText"));
					}
				}
				results.add(header);

				Object[] items = getItems();
				for (int i = 0; i < items.length; ++i)
				{
					if (Swt.TABLE_ITEM_CLASS.isInstance(items[i]))
					{
						// add each table row
						results.add((List<Object>) new AutomatableTableRow(component, AutomatableTable.this, items[i], i).getValue());
					}
				}

				return results;
			}
		});
	}

	@Override
	public AutomationTarget getKeyEventTarget() throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>()
		{
			public AutomationTarget call() throws Exception
			{
				Object[] selection = (Object[])Reflection.safeCall(component, "getSelection");
				// The first selected item, paired with getSelectionIndex, becomes the key target.
				// With no selection, or a null index, the table itself takes key events.
				if ((selection != null) && (selection.length > 0))
				{
					Integer selectedRowIndex = (Integer)Reflection.safeCall(component, "getSelectionIndex");
					Object selectedRow = selection[0];
					if (selectedRowIndex != null)
					{
						return new AutomationTarget(new AutomatableTableRow(component, AutomatableTable.this, selectedRow, selectedRowIndex));
					}
				}
				return new AutomationTarget(AutomatableTable.this);
			}
		});
	}

	/**
	 * Returns the first column whose right edge is at or beyond offset.x, so a point left of
	 * column 0 still maps to 0. With rows present, the first row's cell bounds give the edges.
	 * Otherwise widths are summed with one grid line between columns: widths 50 and 80 with grid 1
	 * end at 50 and 131, so x=100 gives 1 and x=140 gives -1.
	 */
	private int getColumnIndexForPoint(Point offset)
	{
		int itemCount = (Integer)Reflection.safeCall(component, "getItemCount");
		int columnCount = (Integer)Reflection.safeCall(component, "getColumnCount");
		if (itemCount > 0)
		{
			// get first row
			Object firstRow = Reflection.safeCall(component, "getItem", int.class, 0);
			// iterate through columns until we find the right one
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex)
			{
				Rectangle columnBounds = Swt.convertBounds(Reflection.safeCall(firstRow, "getBounds", int.class, columnIndex));
				if (offset.x <= columnBounds.x + columnBounds.width)
				{
					return columnIndex;
				}
			}
		}
		else
		{
			// no items to calculate, so calculate manually
			int gridLineWidth = (Integer)Reflection.safeCall(component, "getGridLineWidth");
			int currentColumnEnd = 0;
			for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex)
			{
				Object currentColumn = Reflection.safeCall(component, "getColumn", int.class, columnIndex);
				if (columnIndex > 0)
				{
					currentColumnEnd += gridLineWidth;
				}
				currentColumnEnd += (Integer)Reflection.safeCall(currentColumn, "getWidth");
				if (offset.x <= currentColumnEnd)
				{
					return columnIndex;
				}
			}
		}
		// point lies beyond the last column
		return -1;
	}

	@Override
	public AutomationTarget getClickEventTarget(final Point clickOffset) throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>()
		{
			public AutomationTarget call() throws Exception
			{
				Automatable targetAutomatable = null;
				try
				{
					int columnIndex = getColumnIndexForPoint(clickOffset);
					Object row = Reflection.safeCall(component, "getItem", Swt.POINT_CLASS, Swt.newPoint(clickOffset.x, clickOffset.y));

					// A point that hits no item counts as the header only if y is within the
					// header height plus one grid line. Below that, with no row, targetAutomatable
					// stays null and the table is used.
					if (row == null)
					{
						int headerHeight = (Integer)Reflection.safeCall(component, "getHeaderHeight");
						int gridLineWidth = (Integer)Reflection.safeCall(component, "getGridLineWidth");
						if (clickOffset.y <= headerHeight + gridLineWidth)
						{
							AutomatableTableHeader automatableHeader = new AutomatableTableHeader(component, AutomatableTable.this);
							// Column -1 means the point lies past the last column, so the whole
							// header or row is targeted instead of one cell.
							targetAutomatable = columnIndex != -1 ? automatableHeader.getChild(columnIndex) : automatableHeader;
						}
					}
					else
					{
						int rowIndex = getItemIndex(row);
						if (rowIndex != -1)
						{
							AutomatableTableRow automatableRow = new AutomatableTableRow(component, AutomatableTable.this, row, rowIndex);
							targetAutomatable = columnIndex != -1 ? automatableRow.getChild(columnIndex) : automatableRow;
						}
					}
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
				}
				if (targetAutomatable != null)
				{
					Rectangle targetAutomatableBounds = targetAutomatable.getComponentRelativeBounds();
					// The offset is converted into the target's own space. For example, a click at
					// (120,40) on a cell whose bounds start at (100,30) becomes (20,10).
					return new AutomationTarget(targetAutomatable, clickOffset.x - targetAutomatableBounds.x, clickOffset.y - targetAutomatableBounds.y);
				}
				return new AutomationTarget(AutomatableTable.this, clickOffset.x, clickOffset.y);
			}
		});
	}

	/**
	 * Only x and width carry meaning; y and height are always 0. With items and columns, the span
	 * runs from the first cell's left edge to the last cell's right edge in row 0. Otherwise x is
	 * 0 and the width is the summed column widths plus grid lines, which is 0 with no columns.
	 */
	Rectangle getRowWidthAndXOffset() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>()
		{
			public Rectangle call() throws Exception
			{
				int itemCount = (Integer)Reflection.safeCall(component, "getItemCount");
				int columnCount = (Integer)Reflection.safeCall(component, "getColumnCount");

				if (itemCount > 0 && columnCount > 0)
				{
					// get first row
					Object firstRow = Reflection.safeCall(component, "getItem", int.class, 0);
					Rectangle firstCol = Swt.convertBounds(Reflection.safeCall(firstRow, "getBounds", int.class, 0));
					Rectangle lastCol = Swt.convertBounds(Reflection.safeCall(firstRow, "getBounds", int.class, columnCount - 1));
					int width = lastCol.x + lastCol.width - firstCol.x;
					return new Rectangle(firstCol.x, 0, width, 0);
				}
				// no items, or no columns - work out our own width
				int width = 0;
				if (columnCount > 0)
				{
					int gridLineWidth = (Integer)Reflection.safeCall(component, "getGridLineWidth");
					for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex)
					{
						Object currentColumn = Reflection.safeCall(component, "getColumn", int.class, columnIndex);
						if (columnIndex > 0)
						{
							width += gridLineWidth;
						}
						width += (Integer)Reflection.safeCall(currentColumn, "getWidth");
					}
				}
				return new Rectangle(0, 0, width, 0);
			}
		});
	}

	/**
	 * Gives -1 for a null item, or when indexOf fails, in which case the error is logged.
	 */
	private int getItemIndex(Object tableItem)
	{
		int index = -1;
		try
		{
			if (tableItem != null)
			{
				index = (Integer)Reflection.safeCall(component, "indexOf", Swt.TABLE_ITEM_CLASS, tableItem);
			}
		}
		catch (Exception e)
		{
			RemoteLogger.error(e);
		}
		return index;
	}
}
