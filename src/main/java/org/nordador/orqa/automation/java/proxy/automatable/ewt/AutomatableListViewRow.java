/*
 * A single list view row as an automation node, addressed by a zero-based row index over its
 * parent list view's component. Its children are one cell per column, built anew on each call, and
 * its value is the list of those cells' values. Focus and selection both set the list view's
 * selected row through setSelectedRow, and its bounds come from getRowBounds.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * ListView row
 * 
 */
public class AutomatableListViewRow extends AutomatableListView {

	public static final String XNODE_NAME = "Row";

	/**
	 * Zero-based row this node stands for.
	 */
	private final int rowIndex;

	/**
	 * Constructor
	 * 
	 * @param component
	 *            UI component
	 * @param parent
	 *            Parent object
	 * @param rowIndex
	 *            Row index
	 */
	public AutomatableListViewRow(Component component, AutomatableAwtComponent<?> parent, int rowIndex) {
		super(component, parent);
		this.rowIndex = rowIndex;
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override
			public List<AutomatableAwtComponent<?>> call() throws Exception {
				List<AutomatableAwtComponent<?>> children = new ArrayList<AutomatableAwtComponent<?>>();
				int columnCount = (int) Reflection.safeCall(component, "getColumnCount");
				// Zero columns give an empty child list.
				for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
					AutomatableListViewRowCell rowCell = new AutomatableListViewRowCell(component,
							AutomatableListViewRow.this, rowIndex, columnIndex);
					children.add(rowCell);
				}
				return children;
			}
		});
	}

	/**
	 * Return the indicated child cell
	 * 
	 * @param columnIndex
	 *            Column index
	 * @return Cell
	 */
	public AutomatableListViewRowCell getChild(int columnIndex) {
		// A new cell is built on each call, and columnIndex is not checked against the column
		// count.
		return new AutomatableListViewRowCell(component, AutomatableListViewRow.this, rowIndex, columnIndex);
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		return getRowBounds(rowIndex);
	}

	@Override
	public void getFocus() throws JavaAppException {
		// Focus must be requested off the UI thread; the list view is focused first and then this
		// row is selected.
		assertNotUIThread();
		getComponentFocus(component);
		select(true);
	}

	@Override
	public void select(boolean replace) throws JavaAppException {
		uiSafeExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The replace flag is not used: the selected row is always set to this single row.
				Reflection.call(component, "setSelectedRow", int.class, rowIndex);
				return null;
			}
		});
	}

	@Override
	public String getName() {
		return XNODE_NAME;
	}

	@Override
	public String[] getAttributeNames() {
		return XATTR_INDEX_POSITION_SIZE;
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {
			@Override
			public String call() throws Exception {
				if (name.equals("index")) {
					// The index is one-based, so row 0 reports "1".
					return Integer.toString(rowIndex + 1);
				}
				return AutomatableListViewRow.super.getAttributeValue(name);
			}
		});
	}

	@Override
	public boolean equals(Object other) {
		// Two rows are equal only when the base class says so and their row indices match.
		if (super.equals(other) && other instanceof AutomatableListViewRow) {
			return ((AutomatableListViewRow) other).rowIndex == this.rowIndex;
		}
		return false;
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// Values are collected in column order by way of each cell's getValue.
				List<AutomatableAwtComponent<?>> children = getChildren();
				List<Object> results = new ArrayList<Object>();
				for (AutomatableAwtComponent<?> child : children) {
					results.add(child.getValue());
				}
				return results;
			}
		});
	}
}
