/*
 * Represents one cell of a table row, fixed by the row item, its row index and its column index.
 * It reuses the table as its component and has no children. Text, bounds and colours come from the
 * row item for that column. Selection calls act on the whole row through the table's methods using
 * rowIndex, and a Selection event is sent after each change.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

/**
 * Extends AutomatableTable so it keeps the same table in component, while row and columnIndex pick
 * out the cell.
 */
public class AutomatableTableCell extends AutomatableTable implements IAutomatableItem
{
	public static final String XNODE_NAME = "Cell";

	private final Object row;
	private final int rowIndex;
	private final int columnIndex;

	public AutomatableTableCell(Object table, AutomatableSwtComponent parent, Object row, int rowIndex, int columnIndex)
	{
		super(table, parent);
		this.row = row;
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
	}

	@Override
	public List<AutomatableSwtComponent> getChildren()
	{
		return new ArrayList<AutomatableSwtComponent>();
	}

	@Override
	public Object getItem()
	{
		return row;
	}

	@Override
	public int getItemIndex()
	{
		return rowIndex;
	}

	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>()
		{
			public Rectangle call() throws Exception
			{
				return Swt.convertBounds(Reflection.safeCall(row, "getBounds", int.class, columnIndex));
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
			public String call()
			{
				try
				{
					if (name.equals("index"))
					{
						// The index attribute is the 1-based column number: column 0 reports "1".
						return Integer.toString(columnIndex + 1);
					}
					else if (name.equals("x"))
					{
						// The x, y, width and height attributes are all taken from
						// getWindowRelativeBounds.
						return Integer.toString(getWindowRelativeBounds().x);
					}
					else if (name.equals("y"))
					{
						return Integer.toString(getWindowRelativeBounds().y);
					}
					else if (name.equals("width"))
					{
						return Integer.toString(getWindowRelativeBounds().width);
					}
					else if (name.equals("height"))
					{
						return Integer.toString(getWindowRelativeBounds().height);
					}
					else if (name.equals("background"))
					{
						Object background = Reflection.safeCall(row, "getBackground", int.class, columnIndex);
						// A non-Color result, such as null, yields "" rather than a hex value.
						if (Swt.COLOR_CLASS.isInstance(background))
						{
							return colorToHex(background);
						}
						return "";
					}
					else if (name.equals("foreground"))
					{
						Object foreground = Reflection.safeCall(row, "getForeground", int.class, columnIndex);
						if (Swt.COLOR_CLASS.isInstance(foreground))
						{
							return colorToHex(foreground);
						}
						return "";
					}
					else
					{
						return "";
					}
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
					// Any failure is logged and turned into "" so that attribute reads never throw
					// from here.
					return "";
				}
			}
		});
	}

	@Override
	public void setTextValue(final String text, final boolean append) throws JavaAppException
	{
		uiSafeExecute(new Callable<Object>()
		{
			public Object call()
			{
				try
				{
					String textToSet = text;
					// With append, existing text "ab" and new text "cd" give "abcd". If the
					// current text is null, only the new text is set.
					if (append)
					{
						String existingText = (String)Reflection.safeCall(row, "getText", int.class, columnIndex);
						if (existingText != null)
						{
							textToSet = existingText + textToSet;
						}
					}
					Reflection.safeCall(row, "setText", int.class, columnIndex, String.class, textToSet);
				}
				catch (Exception e)
				{
					// Failures are wrapped and rethrown unchecked here, unlike getAttributeValue,
					// which swallows them.
					throw new RuntimeException(e);
				}
				return null;
			}
		});
	}

	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<String>()
		{
			public String call()
			{
				return (String)Reflection.safeCall(row, "getText", int.class, columnIndex);
			}
		});
	}

	@Override
	public boolean isMultiSelectable()
	{
		return true;
	}

	@Override
	public boolean isSelected() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Boolean>()
		{
			public Boolean call() throws Exception
			{
				// Asks whether the whole row is selected; Boolean.TRUE.equals turns a null result
				// into false.
				return Boolean.TRUE.equals(Reflection.safeCall(component, "isSelected", int.class, rowIndex));
			}
		});
	}

	@Override
	public void select(final boolean replace) throws JavaAppException
	{
		// Must be called off the UI thread. The selection change runs in the callable, and the
		// Selection event is sent only after it returns.
		assertNotUIThread();
		uiSafeExecute(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				if (replace)
				{
					// With replace, every other selected row is cleared first, so only this row
					// stays selected.
					Reflection.safeCall(component, "deselectAll");
				}
				Reflection.safeCall(component, "select", int.class, rowIndex);
				return null;
			}
		});
		sendEvent(Swt.Selection);
	}

	@Override
	public void deselect() throws JavaAppException
	{
		assertNotUIThread();
		uiSafeExecute(new Callable<Object>()
		{
			public Object call() throws Exception
			{
				Reflection.safeCall(component, "deselect", int.class, rowIndex);
				return null;
			}
		});
		sendEvent(Swt.Selection);
	}

	@Override
	public boolean equals(Object other)
	{
		if (super.equals(other) && other instanceof AutomatableTableCell)
		{
			// On top of super.equals, a match also needs the same row object, compared by
			// identity, and the same column index.
			return ((AutomatableTableCell)other).row == row && ((AutomatableTableCell)other).columnIndex == columnIndex;
		}
		return false;
	}

	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException
	{
		return true;
	}

	@Override
	public boolean hasStringValue()
	{
		return true;
	}
}
