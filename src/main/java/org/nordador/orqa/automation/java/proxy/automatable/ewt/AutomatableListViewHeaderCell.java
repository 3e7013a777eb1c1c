/*
 * A single header cell of a list view, a leaf node addressed by a zero-based column index. It
 * reads the header text through getHeaderData and writes it through setData on the object in
 * mHeaderDataSource, and its bounds come from getCellBounds with row -1. Its index attribute is
 * one-based, and any other attribute is left to the base class.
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
 * ListView header cell
 * 
 */
public class AutomatableListViewHeaderCell extends AutomatableListView {

	public static final String XNODE_NAME = "Header";
	/**
	 * Zero-based column this cell stands for.
	 */
	private final int columnIndex;

	/**
	 * Constructor
	 * 
	 * @param listView
	 *            UI component
	 * @param parent
	 *            Parent object
	 * @param columnIndex
	 *            Column index
	 */
	public AutomatableListViewHeaderCell(Component listView, AutomatableListViewHeader parent, int columnIndex) {
		super(listView, parent);
		this.columnIndex = columnIndex;
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() {
		return new ArrayList<AutomatableAwtComponent<?>>();
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		// Row -1 makes getCellBounds use the header strip.
		return getCellBounds(-1, columnIndex);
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
					// The index is one-based, so column 0 reports "1".
					return Integer.toString(columnIndex + 1);
				}
				return AutomatableListViewHeaderCell.super.getAttributeValue(name);
			}
		});
	}

	@Override
	public void setTextValue(final String text, final boolean append) throws JavaAppException {
		uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() {
				try {
					// Writes go to the header data source object, not to the list view component
					// itself.
					Object dataSource = Reflection.getPropertyWithReflection(component, "mHeaderDataSource", false,
							null);
					String textForSet = text;
					// When appending, the existing text comes first if it is non-null and
					// non-empty. Example: "Name" with "s" appended becomes "Names"; with an empty
					// cell the result is just "s".
					if (append) {
						Object cellData = Reflection.safeCall(component, "getHeaderData", int.class, columnIndex);
						if (cellData != null && !cellData.toString().isEmpty()) {
							textForSet = cellData.toString() + text;
						}
					}
					Reflection.call(dataSource, "setData", int.class, columnIndex, Object.class, textForSet);
					return null;
				} catch (Exception e) {
					// The header data could not be set; report it as unsupported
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
				// The header data object is returned as it is, not turned into a string.
				return Reflection.safeCall(component, "getHeaderData", int.class, columnIndex);
			}
		});
	}

	@Override
	public boolean equals(Object other) {
		// Two cells are equal only when the base class says so and their columns match.
		if (super.equals(other) && other instanceof AutomatableListViewHeaderCell) {
			return ((AutomatableListViewHeaderCell) other).columnIndex == this.columnIndex;
		}
		return false;
	}

	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException {
		// Header text is never edited in place; changes go through setTextValue.
		return false;
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}
}
