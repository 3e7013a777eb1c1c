/*
 * Exposes a Swing JTable to the automation tree as a node whose children are one
 * AutomatableTableRow per table row, and translates keyboard and mouse targets into the cell being
 * edited, selected or clicked. A per-thread row cap can be set first with optimiseForTarget from a
 * target path and cleared with resetOptimisation. getChildren then builds only as many rows as
 * that path can reach. Every method that reads the table runs its work inside uiSafeExecute.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumnModel;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

public class AutomatableTable extends AutomatableAwtComponent<JTable>
{
	/**
	 * Path fragments checked by optimiseForTarget: a target mentioning neither "/Row" nor the cell
	 * node name needs no rows at all.
	 */
	private static final String ROW_REFERENCE = "/Row";
	private static final String CELL_REFERENCE = "/" + AutomatableTableCell.XNODE_NAME;
	private static final Pattern ROW_PATTERN = Pattern.compile(ROW_REFERENCE + "\\[([0-9]+)\\]");
	/**
	 * Row cap for getChildren, kept per thread so that concurrent lookups on different threads do
	 * not limit each other; null means no cap.
	 */
	private static ThreadLocal<Integer> maxRowCount = new ThreadLocal<Integer>();

	public AutomatableTable(JTable component, AutomatableAwtComponent<?> parent)
	{
		super(component, parent);
	}
	
	/**
	 * Scans the target for every "/Row[n]" and stores the largest n, so rows 0 to n-1 are built.
	 * For example, "/Row[3]/Cell[2]" and a later "/Row[7]" give 7. A target naming no row or cell
	 * sets the cap to 0. A target naming a cell but no numbered row leaves the thread's cap as it
	 * was. A number too large for an int makes Integer.valueOf throw NumberFormatException.
	 */
	public static void optimiseForTarget(final String target)
	{
		if (!target.contains(ROW_REFERENCE) && !target.contains(CELL_REFERENCE))
			maxRowCount.set(0);
		else
		{
			Matcher rowMatcher = ROW_PATTERN.matcher(target);
			if (rowMatcher.find())
			{
				int maxRow = Integer.valueOf(rowMatcher.group(1));
				while (rowMatcher.find())
					maxRow = Math.max(maxRow, Integer.valueOf(rowMatcher.group(1)));
				maxRowCount.set(maxRow);
			}
		}
	}
	
	public static void resetOptimisation()
	{
		maxRowCount.remove();
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException
	{
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override public List<AutomatableAwtComponent<?>> call() throws Exception
			{
				// Rows are appended after whatever children the superclass reports. An exception
				// while building rows is logged, and the rows built so far are still returned.
				List<AutomatableAwtComponent<?>> rows = AutomatableTable.super.getChildren();
				try
				{
					int max = component.getRowCount();
					// With a cap of 7 on a 100-row table, only rows 0 to 6 are created. With a cap
					// of 0, no rows are created.
					if (maxRowCount.get() != null)
						max = Math.min(max, maxRowCount.get());
					for (int i=0; i<max; i++)
						rows.add(new AutomatableTableRow(component, AutomatableTable.this, i));
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
				}
				return rows;
			}});
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() {
			@Override public Object call() throws Exception
			{
				// The result is a header list of column names followed by one list per row, as
				// returned by each row's getValue. A 2x3 table gives 3 lists, and no row cap
				// applies here.
				List<List<Object>> result = new ArrayList<List<Object>>();
				List<Object> heading = new ArrayList<Object>();
				for (int i=0; i<component.getColumnCount(); i++)
				{
					heading.add(component.getColumnName(i));
				}
				result.add(heading);
				for (int i=0; i<component.getRowCount(); i++)
				{
					@SuppressWarnings("unchecked")
					List<Object> row = (List<Object>)new AutomatableTableRow(component, AutomatableTable.this, i).getValue();
					result.add(row);
				}
				return result;
			}});
	}
	
	@Override
	public AutomationTarget getKeyEventTarget() throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override public AutomationTarget call() throws Exception
			{
				int rowIndex, colIndex;
				// While a cell is being edited, the editing cell wins over the selection.
				// Otherwise the lead indices of the row and column selection models are used, with
				// getSelectedRow/getSelectedColumn as the fallback when a model is null.
				if (component.isEditing())
				{
					rowIndex = component.getEditingRow();
					colIndex = component.getEditingColumn();
				}
				else
				{
					ListSelectionModel rowSelectionModel = component.getSelectionModel();
					TableColumnModel tcm = component.getColumnModel();
					ListSelectionModel colSelectionModel = (tcm != null ? tcm.getSelectionModel() : null);
					rowIndex = (rowSelectionModel != null ? rowSelectionModel.getLeadSelectionIndex() : component.getSelectedRow());
					colIndex = (colSelectionModel != null ? colSelectionModel.getLeadSelectionIndex() : component.getSelectedColumn());
				}
				// With no row or no column resolved, key events go to the table as a whole.
				if (rowIndex == -1 || colIndex == -1)
					return new AutomationTarget(AutomatableTable.this);
				return new AutomationTarget(new AutomatableTableCell(component, new AutomatableTableRow(component, AutomatableTable.this, rowIndex), rowIndex, colIndex));
			}});
	}
	
	@Override
	public AutomationTarget getClickEventTarget(final Point offset) throws JavaAppException
	{
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override public AutomationTarget call() throws Exception
			{
				int colIndex, rowIndex;
				// Short-circuit evaluation means rowIndex is only computed when a column was hit.
				// A miss on either axis targets the whole table.
				if (   (colIndex = component.columnAtPoint(offset)) == -1
					|| (rowIndex = component.rowAtPoint(offset)) == -1)
				{
					return new AutomationTarget(AutomatableTable.this);
				}
				AutomatableTableCell cell = new AutomatableTableCell(component, new AutomatableTableRow(component, AutomatableTable.this, rowIndex), rowIndex, colIndex);
				Rectangle bounds = cell.getComponentRelativeBounds();
				// Converts the table-relative offset to cell-local coordinates. For example, a
				// click at (130,45) in a cell whose bounds start at (100,32) gives (30,13).
				Point cellClickLocation = new Point(offset.x-bounds.x, offset.y-bounds.y);
				return new AutomationTarget(cell, cellClickLocation.x, cellClickLocation.y);
			}});
	}
}
