/*
 * Represents the header of one table column, holding the column object and its index, with no
 * children. When the table has items, its bounds follow the first row's cell in that column.
 * Otherwise they are built from column widths and grid lines. The index attribute is handled here
 * and all other attributes are passed to the inherited lookup.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;

public class AutomatableTableHeaderCell extends AutomatableTable
{
	public static final String XNODE_NAME = "Header";
	private final Object column;
	private final int columnIndex;

	public AutomatableTableHeaderCell(Object table, AutomatableSwtComponent parent, Object column, int columnIndex)
	{
		super(table, parent);
		this.column = column;
		this.columnIndex = columnIndex;
	}

	@Override
	public List<AutomatableSwtComponent> getChildren()
	{
		return new ArrayList<AutomatableSwtComponent>();
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>()
		{
			public Rectangle call() throws Exception
			{
				int height = (Integer)Reflection.safeCall(component, "getHeaderHeight");
				int itemCount = (Integer)Reflection.safeCall(component, "getItemCount");
				// With items present, x and width match the first row's cell, so the header lines
				// up with the body. Height is always the header height.
				if (itemCount > 0)
				{
					Object firstRow = Reflection.safeCall(component, "getItem", int.class, 0);
					Rectangle firstCellBounds = Swt.convertBounds(Reflection.safeCall(firstRow, "getBounds", int.class, columnIndex));
					return new Rectangle(firstCellBounds.x, 0, firstCellBounds.width, height);
				}
				else
				{
					// With no items, x sums the width plus one grid line of each earlier column,
					// and the width adds one grid line. For example, widths 50 and 80 with grid 1
					// give column 1 an x of 51 and a width of 81.
					int gridLineWidth = (Integer)Reflection.safeCall(component, "getGridLineWidth");
					int x = 0;
					for (int i = 0; i < columnIndex; ++i)
					{
						Object currentColumn = Reflection.safeCall(component, "getColumn", int.class, i);
						x += (Integer)Reflection.safeCall(currentColumn, "getWidth") + gridLineWidth;
					}
					int width = (Integer)Reflection.safeCall(column, "getWidth") + gridLineWidth;
					return new Rectangle(x, 0, width, height);
				}
			}
		});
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
	public String getAttributeValue(final String name) throws JavaAppException
	{
		return uiSafeExecute(new Callable<String>()
		{
			public String call() throws Exception
			{
				if (name.equals("index"))
				{
					// The index attribute is 1-based, matching the cells, so column 0 reports "1".
					return Integer.toString(columnIndex + 1);
				}
				return AutomatableTableHeaderCell.super.getAttributeValue(name);
			}
		});
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				return (String)Reflection.safeCall(column, "getText");
			}
		});
	}

	@Override
	public boolean equals(Object other)
	{
		if (super.equals(other) && other instanceof AutomatableTableHeaderCell)
		{
			// Beyond super.equals, a match needs the same column object, compared by identity; the
			// column index is not compared.
			return ((AutomatableTableHeaderCell)other).column == column;
		}
		return false;
	}

	@Override
	public boolean hasStringValue()
	{
		return true;
	}
}
