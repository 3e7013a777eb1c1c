/*
 * Exposes one row of a table widget as an automatable item. It reads and changes the row through
 * reflective calls on the table, held as the inherited component, and on the row object, with each
 * widget access wrapped in uiSafeExecute. Children are cells built on demand, one per column, from
 * the same table, row and row index, and the row's value is the list of those cells' values.
 * Selection changes go to the table by row index, and a Selection event is sent only after the UI
 * call returns.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;

/**
 * Table row wrapper.
 */
@SuppressWarnings("PMD.DoNotUseThreads")
public class AutomatableTableRow extends AutomatableTable implements IAutomatableItem {

    /**
     * XML node name for this type of {@link AutomatableSwtComponent}.
     */
    public static final String XNODE_NAME = "Row";

    /**
     * Zero-based index passed to the table's isSelected, select and deselect calls;
     * getAttributeValue adds one when reporting it.
     */
    private final int rowIndex;
    /**
     * Row object that supplies the vertical position and height in getComponentRelativeBounds;
     * equals compares it by reference.
     */
    private final Object row;

    /**
     * @param table table reference
     * @param parent parent Automatable
     * @param row table row reference
     * @param rowIndex row index
     */
    public AutomatableTableRow(final Object table, final AutomatableSwtComponent parent, final Object row,
            final int rowIndex) {
        // The table becomes the inherited component, so every reflective call on component below
        // targets the table rather than the row.
        super(table, parent);
        this.row = row;
        this.rowIndex = rowIndex;
    }

    @Override
    ///CLOVER:OFF
    public List<AutomatableSwtComponent> getChildren() throws JavaAppException {
        return uiSafeExecute(new Callable<List<AutomatableSwtComponent>>() {
            @Override
            public List<AutomatableSwtComponent> call() throws Exception {
                final List<AutomatableSwtComponent> children = new ArrayList<AutomatableSwtComponent>();
                // When getColumnCount yields null, the loop is skipped and the row reports no
                // cells. A count of 3 yields cells for columns 0, 1 and 2, in that order.
                final Integer columnCount = (Integer) Reflection.safeCall(component, "getColumnCount");

                if (columnCount != null) {
                    for (int columnIndex = 0; columnIndex < columnCount.intValue(); columnIndex++) {
                        // Every cell gets this row as its parent and shares the row object and row
                        // index, so cells differ only by column.
                        children.add(new AutomatableTableCell(component, AutomatableTableRow.this, row, rowIndex,
                                columnIndex));
                    }
                }

                return children;
            }
        });
    }
    ///CLOVER:ON

    AutomatableTableCell getChild(final int columnIndex) {
        // Builds a single cell directly, outside uiSafeExecute and without checking columnIndex
        // against the table's column count.
        return new AutomatableTableCell(component, this, row, rowIndex, columnIndex);
    }

    @Override
    public Object getItem() {
        return this.row;
    }

    @Override
    public int getItemIndex() {
        return this.rowIndex;
    }

    @Override
    public Rectangle getComponentRelativeBounds() throws JavaAppException {
        return uiSafeExecute(new Callable<Rectangle>() {
            @Override
            public Rectangle call() throws Exception {
                // Horizontal extent comes from the inherited getRowWidthAndXOffset and vertical
                // extent from the row's own bounds. For example, an offset of x=0, width=300 and
                // row bounds of y=40, height=18 give the rectangle (0, 40, 300, 18).
                final Rectangle widthAndXOffset = getRowWidthAndXOffset();
                final Rectangle rowBounds = Swt.convertBounds(Reflection.safeCall(row, "getBounds"));

                return new Rectangle(widthAndXOffset.x, rowBounds.y, widthAndXOffset.width, rowBounds.height);
            }
        });
    }

    @Override
    public boolean isMultiSelectable() {
        return true;
    }

    @Override
    ///CLOVER:OFF
    public boolean isSelected() throws JavaAppException {
        return uiSafeExecute(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Comparing with Boolean.TRUE makes a null or non-Boolean result count as not
                // selected.
                return Boolean.TRUE.equals(Reflection.safeCall(component, "isSelected", int.class, rowIndex));
            }
        }).booleanValue();
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public void select(final boolean replace) throws JavaAppException {
        // The check runs before the UI call, so a call made from the UI thread fails before the
        // selection changes or any event is sent.
        assertNotUIThread();
        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // With replace, all rows are cleared first so that this row ends up the only
                // selected one; without it, the row is added to the existing selection.
                if (replace) {
                    Reflection.safeCall(component, "deselectAll");
                }

                Reflection.safeCall(component, "select", int.class, rowIndex);

                return null;
            }
        });
        // The selection event is sent after the selection change, outside the UI call. Listeners
        // therefore see the already-updated selection.
        sendEvent(Swt.Selection);
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public void deselect() throws JavaAppException {
        assertNotUIThread();
        uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                Reflection.safeCall(component, "deselect", int.class, rowIndex);
                return null;
            }
        });
        // As in select, listeners are notified only after the deselection has been applied.
        sendEvent(Swt.Selection);
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String getName() {
        return XNODE_NAME;
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String[] getAttributeNames() {
        return XATTR_INDEX_POSITION_SIZE;
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public String getAttributeValue(final String name) throws JavaAppException {
        return uiSafeExecute(new Callable<String>() {
            @Override
            public String call() throws Exception {
                if (name.equals("index")) {
                    // Reported one-based, so the row at index 0 has the attribute index "1".
                    return Integer.toString(rowIndex + 1);
                }
                if (name.equals("x")) {
                    return Integer.toString(getWindowRelativeBounds().x);
                }
                if (name.equals("y")) {
                    return Integer.toString(getWindowRelativeBounds().y);
                }
                if (name.equals("width")) {
                    return Integer.toString(getWindowRelativeBounds().width);
                }
                if (name.equals("height")) {
                    return Integer.toString(getWindowRelativeBounds().height);
                }

                // Any name other than the five handled above yields an empty string, never null.
                return "";
            }
        });
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public boolean equals(final Object other) {
        // Both conditions must hold: the inherited comparison must pass and the other row must
        // wrap the very same row object.
        if (super.equals(other) && (other instanceof AutomatableTableRow)) {
            return ((AutomatableTableRow) other).row == row;
        }

        return false;
    }
    ///CLOVER:ON

    @Override
    ///CLOVER:OFF
    public Object getValue() throws JavaAppException {
        return uiSafeExecute(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // The result holds one value per cell in column order, and is empty when the
                // column count is null.
                final List<AutomatableSwtComponent> children = getChildren();
                final List<Object> results = new ArrayList<Object>();

                for (AutomatableSwtComponent child : children) {
                    results.add(child.getValue());
                }

                return results;
            }
        });
    }
    ///CLOVER:ON
}
