/*
 * Wraps a JTableHeader as an automation node whose children are one AutomatableTableHeaderCell per
 * column in the column model. getValue gathers each header cell's value in column order. Clicks
 * are mapped to a header cell by walking column widths from the left edge.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

public class AutomatableTableHeader extends AutomatableAwtComponent<JTableHeader>
{
	public AutomatableTableHeader(JTableHeader component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override public List<AutomatableAwtComponent<?>> call() throws Exception
			{
				// Header cells are appended after the superclass's children. An error while
				// building them is logged, and the partial list is returned.
				List<AutomatableAwtComponent<?>> cells = AutomatableTableHeader.super.getChildren();
				try
				{
					int max = component.getColumnModel().getColumnCount();
					for (int i=0; i<max; i++)
						cells.add(new AutomatableTableHeaderCell(component, AutomatableTableHeader.this, i));
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
				}
				return cells;
			}});
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// The result is a list of header cell values in column-model order, which is the
				// on-screen order.
				List<AutomatableAwtComponent<?>> children = getChildren();
				List<Object> ret = new ArrayList<Object>();
				for (AutomatableAwtComponent<?> cell : children)
					ret.add(cell.getValue());
				return ret;
			}});
	}

	@Override
	public AutomationTarget getClickEventTarget(final Point offset) throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override public AutomationTarget call() throws Exception
			{
				int pos = 0;
				TableColumnModel colModel = component.getColumnModel();
				int max = colModel.getColumnCount();
				// Accumulates column widths to find the column under offset.x. With widths 50 and
				// 80, column 0 covers x 0 to 49 and column 1 covers x 50 to 129, so x=100 hits
				// column 1. This assumes the first column starts at x 0.
				for (int i=0; i<max; i++)
				{
					int curWidth = colModel.getColumn(i).getWidth();
					if (offset.x >= pos && offset.x < pos + curWidth)
					{
						AutomatableTableHeaderCell cell = new AutomatableTableHeaderCell(component, AutomatableTableHeader.this, i);
						Rectangle bounds = cell.getComponentRelativeBounds();
						// Converts to cell-local coordinates for the chosen header cell.
						Point cellPos = new Point(offset.x-bounds.x, offset.y-bounds.y);
						return new AutomationTarget(cell, cellPos.x, cellPos.y);
					}
					pos += curWidth;
				}
				// An offset left of 0 or past the total width of all columns targets the header
				// itself.
				return new AutomationTarget(AutomatableTableHeader.this);
			}});
	}
}
