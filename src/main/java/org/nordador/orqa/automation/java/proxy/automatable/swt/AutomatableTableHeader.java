/*
 * Builds the header row of a table. Its children are one header cell per column, in column order,
 * and its value is the list of those cells' values. Its bounds start at the top of the table, take
 * x and width from getRowWidthAndXOffset, and take their height from getHeaderHeight.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

public class AutomatableTableHeader extends AutomatableTable
{
	private static final String XNODE_NAME = "HeaderRow";

	public AutomatableTableHeader(Object table, AutomatableSwtComponent parent)
	{
		super(table, parent);
	}

	@Override
	public List<AutomatableSwtComponent> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableSwtComponent>>()
		{
			public List<AutomatableSwtComponent> call() throws Exception
			{
				List<AutomatableSwtComponent> children = new ArrayList<AutomatableSwtComponent>();
				// A failure while reading the columns is logged, and whatever cells were built by
				// then, possibly none, are returned.
				try
				{
					// add table columns
					Object[] columns = (Object[])Reflection.safeCall(component, "getColumns");
					if (columns != null)
					{
						for (int i = 0; i < columns.length; ++i)
						{
							children.add(new AutomatableTableHeaderCell(component, AutomatableTableHeader.this, columns[i], i));
						}
					}
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
				}
				return children;
			}
		});
	}

	/**
	 * Builds the header cell for one column without listing the others; getClickEventTarget uses
	 * this after a click resolves to a column.
	 */
	AutomatableTableHeaderCell getChild(final int columnIndex) throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomatableTableHeaderCell>()
		{
			public AutomatableTableHeaderCell call() throws Exception
			{
				Object column = Reflection.safeCall(component, "getColumn", int.class, columnIndex);
				return new AutomatableTableHeaderCell(component, AutomatableTableHeader.this, column, columnIndex);
			}
		});
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>()
		{
			public Rectangle call() throws Exception
			{
				// y is fixed at 0, so the header always sits at the top of the table's own space.
				Rectangle widthAndXOffset = getRowWidthAndXOffset();
				int height = (Integer)Reflection.safeCall(component, "getHeaderHeight");
				return new Rectangle(widthAndXOffset.x, 0, widthAndXOffset.width, height);
			}
		});
	}

	@Override
	public String getName()
	{
		return XNODE_NAME;
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				// Each column's value is its header text, so the result matches the header list at
				// the front of AutomatableTable.getValue.
				List<AutomatableSwtComponent> children = getChildren();
				List<Object> results = new ArrayList<Object>();
				for(AutomatableSwtComponent child: children)
				{
					results.add(child.getValue());
				}
				return results;
			}
		});
	}
}
