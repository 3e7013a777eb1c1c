/*
 * A single list view data cell, a leaf node addressed by zero-based row and column indices. It
 * reads its value through getCellData and writes it through setData on the object in mDataSource,
 * and its bounds come from getCellBounds. Focusing or selecting the cell selects its whole row,
 * and its index attribute is the one-based column.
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
 * ListView row cell
 * 
 */
public class AutomatableListViewRowCell extends AutomatableListView {

	public static final String XNODE_NAME = "Cell";

	/**
	 * Zero-based row of this cell, used for data, bounds and selection.
	 */
	private final int rowIndex;

	/**
	 * Zero-based column of this cell, used for data, bounds and the index attribute.
	 */
	private final int columnIndex;

	/**
	 * Constructor
	 * 
	 * @param listView
	 *            UI component
	 * @param parent
	 *            Parent object
	 * @param rowIndex
	 *            Row index
	 * @param columnIndex
	 *            Column index
	 */
	public AutomatableListViewRowCell(Component listView, AutomatableListViewRow parent, int rowIndex,
			int columnIndex) {
		super(listView, parent);
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() {
		return new ArrayList<AutomatableAwtComponent<?>>();
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		return getCellBounds(rowIndex, columnIndex);
	}

	@Override
	public void getFocus() throws JavaAppException {
		// Focus must be requested off the UI thread; the list view is focused first and then the
		// cell's row is selected.
		assertNotUIThread();
		getComponentFocus(component);
		select(true);
	}

	@Override
	public void select(boolean replace) throws JavaAppException {
		uiSafeExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Only the row is selected; the column and the replace flag play no part.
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
		return XATTR_INDEX_POSITION_SIZE_COLORS;
	}

	@Override
	public String getAttributeValue(final String name) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {
			@Override
			public String call() throws Exception {
				if (name.equals("index")) {
					// The index is the one-based column, not the row, so column 0 reports "1".
					return Integer.toString(columnIndex + 1);
				}
				return AutomatableListViewRowCell.super.getAttributeValue(name);
			}
		});
	}

	@Override
	public void setTextValue(final String text, final boolean append) throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() {
				try {
					// Writes go to the cell data source object, not to the list view component
					// itself.
					Object dataSource = Reflection.getPropertyWithReflection(component, "mDataSource", false, null);
					String textForSet = text;
					// When appending, the existing text comes first if it is non-null and
					// non-empty. Example: "12" with "3" appended becomes "123"; with an empty cell
					// the result is just "3".
					if (append) {
						Object cellData = Reflection.safeCall(component, "getCellData", int.class, columnIndex,
								int.class, rowIndex);
						if (cellData != null && !cellData.toString().isEmpty()) {
							textForSet = cellData.toString() + text;
						}
					}
					// setData takes the column before the row, the same order getCellData uses.
					Reflection.call(dataSource, "setData", int.class, columnIndex, int.class, rowIndex, Object.class,
							textForSet);
					return null;
				} catch (Exception e) {
					// The cell data could not be set; report it as unsupported
					throw new UnsupportedOperationException();
				}
			}
		});
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The cell data object is returned as it is, not turned into a string.
				return Reflection.safeCall(component, "getCellData", int.class, columnIndex, int.class, rowIndex);
			}
		});
	}

	@Override
	public boolean equals(Object other) {
		if (super.equals(other) && other instanceof AutomatableListViewRowCell) {
			// Two cells are equal only when the base class says so and both their row and column
			// match.
			return ((AutomatableListViewRowCell) other).rowIndex == this.rowIndex
					&& ((AutomatableListViewRowCell) other).columnIndex == this.columnIndex;
		}
		return false;
	}

	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException {
		// Cell text is never edited in place; changes go through setTextValue.
		return false;
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}
}
