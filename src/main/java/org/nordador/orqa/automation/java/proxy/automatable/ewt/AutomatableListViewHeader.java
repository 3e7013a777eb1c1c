/*
 * Represents a list view header as an automation node named "ListViewHeader" over the same
 * component as its parent list view. Its children are one header cell per column, built anew on
 * each call, and its value is the list of those cells' values in column order. Its bounds are the
 * header strip that getRowBounds returns for -1.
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
 * Auxiliary wrapper class for a ListView header row.
 * 
 */
public class AutomatableListViewHeader extends AutomatableListView {

	/**
	 * Node name returned by getName.
	 */
	public static final String XNODE_NAME = "ListViewHeader";

	/**
	 * Constructor
	 * 
	 * @param component
	 *            UI component
	 * @param parent
	 *            Parent object
	 */
	public AutomatableListViewHeader(Component component, AutomatableAwtComponent<?> parent) {
		super(component, parent);
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override
			public List<AutomatableAwtComponent<?>> call() throws Exception {
				List<AutomatableAwtComponent<?>> children = new ArrayList<AutomatableAwtComponent<?>>();
				// Zero columns give an empty child list.
				int columnCount = (int) Reflection.safeCall(component, "getColumnCount");
				for (int columnIndex = 0; columnIndex < columnCount; columnIndex++) {
					AutomatableListViewHeaderCell headerCell = new AutomatableListViewHeaderCell(component,
							AutomatableListViewHeader.this, columnIndex);
					children.add(headerCell);
				}
				return children;
			}
		});
	}

	/**
	 * Return the indicated header cell child
	 * 
	 * @param columnIndex
	 *            Column index
	 * @return Header cell
	 */
	public AutomatableListViewHeaderCell getChild(int columnIndex) {
		// A new cell is built on each call, and columnIndex is not checked against the column
		// count.
		return new AutomatableListViewHeaderCell(component, AutomatableListViewHeader.this, columnIndex);
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException {
		// -1 makes getRowBounds return the header strip rather than a row.
		return getRowBounds(-1);
	}

	@Override
	public String getName() {
		return XNODE_NAME;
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
