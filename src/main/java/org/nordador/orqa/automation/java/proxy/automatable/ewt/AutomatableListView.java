/*
 * Exposes an EWT list view to the automation tree as a header node plus one row node per row, all
 * of them views over the same underlying component addressed by index and read through reflection.
 * Work that touches the component runs through uiSafeExecute. Geometry is derived from the inner
 * bounds, scroll insets, canvas origin, row height and column widths: getRowBounds feeds
 * getCellBounds, and getClickEventTarget maps a click point back to a header, row or cell with an
 * offset relative to that node. optimiseForTarget sets a per-thread cap on how many rows
 * getChildren builds, which stays in force on that thread until resetOptimisation clears it.
 */
package org.nordador.orqa.automation.java.proxy.automatable.ewt;

import java.awt.Component;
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
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;

/**
 * Automatable wrapper for EWT ListView controls.
 * 
 */
public class AutomatableListView extends AutomatableAwtComponent<Component> {

	/**
	 * If a target contains this substring or CELL_REFERENCE, optimiseForTarget keeps rows in the
	 * tree instead of capping them at zero.
	 */
	private static final String ROW_REFERENCE = "/Row";

	private static final String CELL_REFERENCE = "/Cell";

	/**
	 * Group 1 captures the decimal number of each "/Row[n]" step, and optimiseForTarget keeps the
	 * largest one.
	 */
	private static final Pattern ROW_PATTERN = Pattern.compile("/Row\\[([0-9]+)\\]");

	/**
	 * Per-thread row cap read by getChildren; null means no cap, and each thread sees only its own
	 * value.
	 */
	private static ThreadLocal<Integer> maxRowCount = new ThreadLocal<Integer>();

	/**
	 * Constructor
	 * 
	 * @param component
	 *            UI component
	 * @param parent
	 *            Parent object
	 */
	public AutomatableListView(Component component, AutomatableAwtComponent<?> parent) {
		super(component, parent);
	}

	@Override
	public List<AutomatableAwtComponent<?>> getChildren() throws JavaAppException {
		return uiSafeExecute(new Callable<List<AutomatableAwtComponent<?>>>() {
			@Override
			public List<AutomatableAwtComponent<?>> call() throws Exception {
				// Children start with whatever the base class reports, then the header if any,
				// then the rows, so the header always comes before the rows.
				List<AutomatableAwtComponent<?>> children = AutomatableListView.super.getChildren();

				if (hasVisibleHeader()) {
					final AutomatableListViewHeader header = new AutomatableListViewHeader(component,
							AutomatableListView.this);
					children.add(header);
				}

				// Fetch the rows (optimised)
				try {
					// If getRowCount or the cast fails, the catch below logs the error and the
					// children are returned without rows.
					int rowCount = (int) Reflection.safeCall(component, "getRowCount");
					if (maxRowCount.get() != null) {
						// Example: 50 rows with a cap of 3 builds only rows 0 to 2.
						rowCount = Math.min(rowCount, maxRowCount.get());
					}
					for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
						final AutomatableListViewRow row = new AutomatableListViewRow(component,
								AutomatableListView.this, rowIndex);
						children.add(row);
					}
				} catch (Exception e) {
					RemoteLogger.error(e);
				}

				return children;
			}
		});
	}

	/**
	 * The header counts as visible only when mHeaderDataSource is non-null and mHeaderVisible is
	 * true; the null check runs first, so mHeaderVisible is read only when a data source exists.
	 */
	private boolean hasVisibleHeader() {
		// Use reflection to check if the header is enabled
		if (Reflection.getPropertyWithReflection(component, "mHeaderDataSource", false, null) == null) {
			return false;
		}
		return (boolean) Reflection.getPropertyWithReflection(component, "mHeaderVisible", false, null);
	}

	/**
	 * Optimises the row query for @a target
	 *
	 * @param target
	 *            Target string
	 */
	public static void optimiseForTarget(String target) {
		// A target with neither substring sets the cap to 0, so getChildren builds no rows at all.
		if (!(target.contains(ROW_REFERENCE) || target.contains(CELL_REFERENCE))) {
			// No row-based selection, optimise by fetching no rows!
			maxRowCount.set(0);
			return;
		}

		// Optimise to only fetch the rows required to resolve the target
		Matcher rowMatcher = ROW_PATTERN.matcher(target);
		// If no "/Row[n]" step matches, for example a target with only "/Cell", the cap is left as
		// it was on this thread.
		if (rowMatcher.find()) {
			// A number too large for int makes Integer.valueOf throw.
			int rowIndex = Integer.valueOf(rowMatcher.group(1));
			while (rowMatcher.find()) {
				rowIndex = Math.max(rowIndex, Integer.valueOf(rowMatcher.group(1)));
			}
			// Example: "/Row[2]/Cell[1]/Row[5]" gives a cap of 5, so row indices 0 to 4 are built,
			// the last being the row whose index attribute is 5.
			maxRowCount.set(rowIndex);
		}
	}

	/**
	 * Removes any previous call to optimiseForTarget
	 */
	public static void resetOptimisation() {
		// Later getChildren calls on this thread build every row again.
		maxRowCount.remove();
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The first entry is the header's cell values, or an empty list when there is no
				// visible header, and each row's cell values follow; the row cap is not applied
				// here. Example: two rows and no header give [[], [row 0 cells], [row 1 cells]].
				List<List<Object>> results = new ArrayList<List<Object>>();
				if (hasVisibleHeader()) {
					AutomatableListViewHeader header = new AutomatableListViewHeader(component,
							AutomatableListView.this);
					results.add((List<Object>) header.getValue());
				} else {
					results.add(new ArrayList<Object>());
				}
				int rowCount = (int) Reflection.safeCall(component, "getRowCount");
				for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					AutomatableListViewRow row = new AutomatableListViewRow(component, AutomatableListView.this,
							rowIndex);
					results.add((List<Object>) row.getValue());
				}
				return results;
			}
		});
	}

	@Override
	public AutomationTarget getKeyEventTarget() throws JavaAppException {
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override
			public AutomationTarget call() throws Exception {
				// If the selected row is known, deliver the keyboard
				// input to the row...
				Integer selectedRow = (int) Reflection.safeCall(component, "getSelectedRow");
				// getSelectedRow returns -1 when no row is selected, and keyboard input then goes
				// to the whole list view.
				if (selectedRow != -1) {
					return new AutomationTarget(new AutomatableListViewRow(component, AutomatableListView.this,
							selectedRow));
				}
				// Otherwise, deliver the keyboard input to the whole list view
				return new AutomationTarget(AutomatableListView.this);
			}
		});
	}

	/**
	 * Get the bounds for @a rowIndex
	 * 
	 * @param rowIndex
	 *            Row index, or -1 for the header
	 * @return Bounds
	 * @throws JavaAppException
	 *             On error
	 */
	public Rectangle getRowBounds(int rowIndex) throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override
			public Rectangle call() throws Exception {
				Point canvasOrigin = (Point) Reflection.safeCall(component, "getCanvasOrigin");
				Object scrollInsets = Reflection.safeCall(component, "getScrollInsets");
				Rectangle innerBounds = (Rectangle) Reflection.safeCall(component, "getInnerBounds");
				int scrollInsetsLeft = (int) Reflection.getPropertyWithReflection(scrollInsets, "left", false, null);
				int width = (int) Reflection.getPropertyWithReflection(component, "mRowWidth", false, null);
				int headerHeight = (int) Reflection.getPropertyWithReflection(scrollInsets, "top", false, null);
				int rowHeight = (int) Reflection.getPropertyWithReflection(component, "mRowHeight", false, null);

				// The x position is the same for the header and every row: the inner left edge
				// plus the left scroll inset, shifted by the canvas origin.
				int x = scrollInsetsLeft + innerBounds.x + canvasOrigin.x;
				// The header is placed at the inner top without the canvas origin's y, and its
				// height is the top scroll inset.
				if (rowIndex == -1) {
					int y = innerBounds.y;
					return new Rectangle(x, y, width, headerHeight);
				}
				// Example: inner y 2, canvas origin y -40, header 20, row height 16 and row 3 give
				// 2 - 40 + 20 + 48 = 30.
				int y = innerBounds.y + canvasOrigin.y + headerHeight + rowHeight * rowIndex;
				return new Rectangle(x, y, width, rowHeight);
			}
		});
	}

	/**
	 * Get the bounds for the given column
	 * 
	 * @param rowIndex
	 *            Row index, or -1 for the header
	 * @param columnIndex
	 *            Column index
	 * @return Bounds
	 * @throws JavaAppException
	 *             On error
	 */
	public Rectangle getCellBounds(int rowIndex, int columnIndex) throws JavaAppException {
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override
			public Rectangle call() throws Exception {
				final Rectangle rowBounds = getRowBounds(rowIndex);

				int columnCount = (int) Reflection.safeCall(component, "getColumnCount");
				// A column index at or past the column count yields an empty rectangle at 0,0.
				if (columnCount <= columnIndex) {
					return new Rectangle(0, 0, 0, 0);
				}

				int columnStart = 0;
				int columnWidth = 0;
				// The start is the sum of the widths of the columns before columnIndex. Example:
				// widths 50, 80 and 30 with columnIndex 2 give a start of 130 and a width of 30.
				for (int i = 0; i <= columnIndex; ++i) {
					if (i > 0) {
						columnStart += columnWidth;
					}
					columnWidth = (int) Reflection.safeCall(component, "getActualColumnWidth", int.class, i);
				}
				return new Rectangle(rowBounds.x + columnStart, rowBounds.y, columnWidth, rowBounds.height);
			}
		});
	}

	private int getColumnIndexByClickOffset(final Point clickOffset) throws JavaAppException {
		return uiSafeExecute(new Callable<Integer>() {
			@Override
			public Integer call() throws Exception {
				final Point canvasOrigin = (Point) Reflection.safeCall(component, "getCanvasOrigin");
				final Object scrollInsets = Reflection.safeCall(component, "getScrollInsets");
				final Rectangle innerBounds = (Rectangle) Reflection.safeCall(component, "getInnerBounds");
				final int scrollInsetsLeft = (int) Reflection.getPropertyWithReflection(scrollInsets, "left", false,
						null);

				// This turns the click x into the column coordinate, undoing the x offset built in
				// getRowBounds.
				int x = clickOffset.x - scrollInsetsLeft - innerBounds.x - canvasOrigin.x;
				int columnCount = (int) Reflection.safeCall(component, "getColumnCount");
				int currentColumnStart = 0;
				for (int i = 0; i < columnCount; ++i) {
					final int currentColumnEnd = currentColumnStart
							+ (int) Reflection.safeCall(component, "getActualColumnWidth", int.class, i);
					// The first column whose right edge lies past x is returned, so an x left of
					// the first column gives 0, and an x past the last column gives -1.
					if (x < currentColumnEnd) {
						return i;
					}
					currentColumnStart = currentColumnEnd;
				}
				return -1;
			}
		});
	}

	@Override
	public AutomationTarget getClickEventTarget(Point clickOffset) throws JavaAppException {
		return uiSafeExecute(new Callable<AutomationTarget>() {
			@Override
			public AutomationTarget call() throws Exception {
				final Rectangle innerBounds = (Rectangle) Reflection.safeCall(component, "getInnerBounds");
				final Object scrollInsets = Reflection.safeCall(component, "getScrollInsets");
				final Point canvasOrigin = (Point) Reflection.safeCall(component, "getCanvasOrigin");
				final int headerHeight = (int) Reflection.getPropertyWithReflection(scrollInsets, "top", false, null);
				final int rowHeight = (int) Reflection.getPropertyWithReflection(component, "mRowHeight", false,
						null);
				final int rowCount = (int) Reflection.safeCall(component, "getRowCount");
				final int column = getColumnIndexByClickOffset(clickOffset);

				// Find the component beneath the point clicked
				AutomatableAwtComponent<?> target = null;
				// The y offset is measured from the inner top; a point at or above it finds no
				// target, and the whole list view is returned.
				int y = clickOffset.y - innerBounds.y;
				if (y > 0) {
					// The header strip is the first headerHeight pixels and is not shifted by the
					// canvas origin.
					if (y < headerHeight) {
						target = new AutomatableListViewHeader(component, AutomatableListView.this);
						if (column != -1) {
							target = ((AutomatableListViewHeader) target).getChild(column);
						}
					} else {
						y -= canvasOrigin.y;
						y -= headerHeight;
						// Example: y 70, canvas origin y -40 and header 20 give 90, and a row
						// height of 16 gives row 5. A row height of 0 makes this division throw.
						int row = y / rowHeight;
						// A point below the last row finds no target, and the whole list view is
						// returned.
						if (row < rowCount) {
							target = new AutomatableListViewRow(component, AutomatableListView.this, row);
							if (column != -1) {
								target = ((AutomatableListViewRow) target).getChild(column);
							}
						}
					}
				}
				if (target != null) {
					final Rectangle targetBounds = target.getComponentRelativeBounds();
					// The offset is rebased onto the target's own bounds, so the click still lands
					// on the same point of the component.
					final Point newOffset = new Point(clickOffset.x - targetBounds.x, clickOffset.y - targetBounds.y);
					return new AutomationTarget(target, newOffset.x, newOffset.y);
				}
				return new AutomationTarget(AutomatableListView.this);
			}
		});
	}

}
