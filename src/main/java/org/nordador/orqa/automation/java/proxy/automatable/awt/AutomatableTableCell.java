/*
 * Represents one JTable cell, addressed by fixed row and column indices, as a leaf automation
 * node. It reports position and colour attributes, reads the cell's value, writes text through the
 * table's cell editor, and moves keyboard focus into the cell. Values are read from the live
 * editor when this cell is being edited. Otherwise the model value is used, and when its toString
 * is not meaningful the text shown by the renderer component is used instead. Colours likewise
 * come from the renderer component, so they match what the table paints.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.TextComponent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

public class AutomatableTableCell extends AutomatableAwtComponent<JTable>
{
	public static final String XNODE_NAME = "Cell";
	
	/**
	 * View indices passed in at construction. They are not checked against the table's current
	 * size, so stale indices surface as exceptions inside the calls below.
	 */
	private final int rowIndex;
	private final int columnIndex;

	public AutomatableTableCell(JTable component, AutomatableAwtComponent<?> parent, int rowIndex, int columnIndex)
	{
		super(component, parent);
		
		this.rowIndex = rowIndex;
		this.columnIndex = columnIndex;
	}
	
	@Override
	public List<AutomatableAwtComponent<?>> getChildren()
	{
		return new ArrayList<AutomatableAwtComponent<?>>();
	}
	
	@Override
	public Rectangle getComponentRelativeBounds() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Rectangle>() {
			@Override public Rectangle call() throws Exception
			{
				try
				{
					// Bounds are relative to the table and include the intercell spacing, because
					// includeSpacing is false. If the call fails, an empty rectangle at the origin
					// is returned.
					return component.getCellRect(rowIndex, columnIndex, false);
				}
				catch (Exception e)
				{
					RemoteLogger.warning(e);
					return new Rectangle(0, 0, 0, 0);
				}
			}});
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
	
	/**
	 * Builds the renderer component with the same selected and focus flags the table uses when
	 * painting, so a selected row's highlight colour is what gets reported. It returns null on any
	 * failure, so callers fall back to the table itself.
	 */
	private Component getCellComponent()
	{
		try
		{
			TableCellRenderer renderer = component.getCellRenderer(rowIndex, columnIndex);
			boolean isSelected = component.isCellSelected(rowIndex, columnIndex);
			boolean hasFocus = isSelected && component.hasFocus();
			Object value = component.getValueAt(rowIndex, columnIndex);
			return renderer.getTableCellRendererComponent(component, value, isSelected, hasFocus, rowIndex, columnIndex);
		}
		catch (Exception e)
		{
			RemoteLogger.error(e);
			return null;
		}
	}
	
	@Override
	public String getAttributeValue(final String name) throws JavaAppException
	{
		return uiSafeExecute(new Callable<String>() {
			@Override public String call() throws Exception
			{
				try
				{
					// The index attribute is the column position, so column 0 reports "1". Unknown
					// attribute names and failures both yield an empty string.
					if (name.equals("index"))
						return Integer.toString(columnIndex + 1); // XPath indexing starts at 1
					if (name.equals("x"))
						return Integer.toString(getWindowRelativeBounds().x);
					if (name.equals("y"))
						return Integer.toString(getWindowRelativeBounds().y);
					if (name.equals("width"))
						return Integer.toString(getWindowRelativeBounds().width);
					if (name.equals("height"))
						return Integer.toString(getWindowRelativeBounds().height);
					Component comp;
					if (name.equals("background"))
					{
						comp = getCellComponent();
						return colorToHex((comp != null ? comp : component).getBackground());
					}
					if (name.equals("foreground"))
					{
						comp = getCellComponent();
						return colorToHex((comp != null ? comp : component).getForeground());
					}
					return "";
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
					return "";
				}
			}});
	}

	@Override
	public void setTextValue(final String value, final boolean append) throws JavaAppException
	{
		uiSafeExecute(new Callable<Object>() { 
			@Override public Object call() 
			{
				// editCellAt must succeed and leave a text editor in place, otherwise
				// UnsupportedOperationException is thrown. The finally block always calls
				// stopCellEditing on the editor, so the text is committed and editing ends even
				// when setting it fails.
				if (!component.editCellAt(rowIndex, columnIndex))
					throw new UnsupportedOperationException();
				TableCellEditor editor = component.getCellEditor();
				try
				{
					JTextComponent editorComponent = getEditorTextComponent();
					if (editorComponent == null)
						throw new UnsupportedOperationException();
					String text = value;
					// With append, the old text "abc" and the value "de" give "abcde". An empty or
					// null old text is simply replaced.
					if (append)
					{
						String oldText = editorComponent.getText();
						if (oldText != null && !oldText.isEmpty())
							text = oldText + value;
					}
					editorComponent.setText(text);
				}
				finally
				{
					editor.stopCellEditing();
				}
				return null;
			}});
	}
	
	/**
	 * Finds the editor's text field only when this very cell is the one being edited. It accepts
	 * the editor component itself, or a JPanel wrapping exactly one text component. Any other
	 * layout yields null.
	 */
	private JTextComponent getEditorTextComponent()
	{
		if (component.getEditingColumn() == columnIndex && component.getEditingRow() == rowIndex)
		{
			Component editorComponent = component.getEditorComponent();
			if (editorComponent instanceof JTextComponent)
				return (JTextComponent)editorComponent;
			if (   editorComponent instanceof JPanel
				&& ((JPanel)editorComponent).getComponentCount() == 1)
			{
				Component child = ((JPanel)editorComponent).getComponent(0);
				if (child instanceof JTextComponent)
					return (JTextComponent)child;
			}
		}
		return null;
	}
	
	/**
	 * Collects matching components depth-first, a parent before its children. Because Swing
	 * components are Containers, a matching component is also searched for nested ones.
	 */
	private List<Component> getTextComponents(Component component)
	{
		List<Component> ret = new ArrayList<Component>();
		if (   component instanceof JTextComponent
			|| component instanceof TextComponent
			|| component instanceof JLabel)
		{
			ret.add(component);
		}
		if (component instanceof Container)
		{
			for (Component child : ((Container)component).getComponents())
				ret.addAll(getTextComponents(child));
		}
		return ret;
	}
	
	private String getTextFromTextComponents(List<Component> components)
	{
		StringBuilder ret = new StringBuilder();
		for (Component component : components)
		{
			String text = "";
			if (component instanceof JTextComponent)
				text = ((JTextComponent)component).getText();
			else if (component instanceof TextComponent)
				text = ((TextComponent)component).getText();
			else if (component instanceof JLabel)
				text = ((JLabel)component).getText();
			// Empty texts are skipped, and the rest are joined with the platform line separator,
			// falling back to "\n".
			if (!text.isEmpty())
			{
				if (ret.length() > 0)
					ret.append(System.getProperty("line.separator", "\n"));
				ret.append(text);
			}
		}
		return ret.toString();
	}
	
	@Override
	public Object getValue() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Object>() { 
			@Override public Object call() throws Exception
			{
				Object valueObj = null;
				try
				{
					// An in-progress edit is reported as its current editor text rather than the
					// not-yet-committed model value.
					if (component.getEditingColumn() == columnIndex && component.getEditingRow() == rowIndex)
					{
						JTextComponent editComponent = getEditorTextComponent();
						if (editComponent != null)
							return editComponent.getText();
					}
					valueObj = component.getValueAt(rowIndex, columnIndex);
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
				}
				if (valueObj == null)
					return null;
				String value = valueObj.toString();
				if (   valueObj instanceof String
					|| valueObj instanceof Number)
				{
					return value;
				}
				Class<? extends Object> cls = valueObj.getClass();
				if (cls.isPrimitive())
					return value;
				try
				{
					Component valueComponent = null;
					TableCellRenderer tcr = component.getCellRenderer(rowIndex, columnIndex);
					if (tcr != null)
						valueComponent = tcr.getTableCellRendererComponent(component, valueObj, false, false, rowIndex, columnIndex);
					List<Component> valueTextComponents = getTextComponents(valueComponent);
					// Rendered text is used when the renderer shows exactly one text component, or
					// when toString is the default class@hash form. For example, "Foo@1b6d3586"
					// gives way to the label text. When there is no renderer, the component list
					// is empty and that default form becomes "".
					if (   valueTextComponents.size() == 1
						|| value.equals(cls.getName() + "@" + Integer.toHexString(valueObj.hashCode())))
					{
						value = getTextFromTextComponents(valueTextComponents);
					}
					else
						return valueObj.toString();
				}
				catch (Exception e)
				{
					RemoteLogger.error(e);
					return valueObj.toString();
				}
				return value;
			}});
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (   super.equals(obj)
			&& obj instanceof AutomatableTableCell)
		{
			// Cells are equal only when the superclass considers them equal and both indices
			// match.
			return ((AutomatableTableCell)obj).rowIndex == rowIndex && ((AutomatableTableCell)obj).columnIndex == columnIndex;
		}
		return false;
	}
	
	@Override
	public boolean hasStringValue()
	{
		return true;
	}
	
	@Override
	public boolean isTextCurrentlyEditable() throws JavaAppException
	{
		return uiSafeExecute(new Callable<Boolean>() { 
			@Override public Boolean call() throws Exception
			{
				// Text is editable only when an editor text component is active on this cell.
				JTextComponent editComponent = getEditorTextComponent();
				if (editComponent == null)
					return false;
				// fast-input cells whose input list is non-empty are not directly editable
				if (   editComponent.getClass().getSimpleName().equals("JfcFastInputCell")
					&& !new Integer(0).equals(Reflection.callNestedMethod(editComponent, "getJfcFastInputField", "getJfcFastInputList", "getOriginalSize")))
				{
					return false;
				}
				return true;
			}}).booleanValue();
	}
	
	@Override
	public void getFocus() throws JavaAppException
	{
		// The click below is issued between two uiSafeExecute calls rather than inside one.
		assertNotUIThread();

		boolean click = uiSafeExecute(new Callable<Boolean>() { 
			@Override public Boolean call() throws Exception
			{
				// If another cell, or none, is being edited, editing is started here. When
				// editCellAt refuses, the editing row and column are still set. Either way a left
				// click at offset 0,0 follows to activate the cell.
				if (!(component.getEditingColumn() == columnIndex && component.getEditingRow() == rowIndex))
				{
					try
					{
						if (!component.editCellAt(rowIndex, columnIndex))
						{
							component.setEditingRow(rowIndex);
							component.setEditingColumn(columnIndex);
						}
					}
					catch (Exception e)
					{
						RemoteLogger.warning(e);
					}
					return true;
				}
				else
					return false;
			}}).booleanValue();

		if (click)
			click(AutomatableClick.LEFT, 0, 0, false, false, false, null);
		
		Component c = uiSafeExecute(new Callable<Component>() {
			@Override public Component call() throws Exception
			{
				// If the table lacks focus, focus is requested on the editor component, or on the
				// table when there is no editor.
				if (!component.hasFocus())
				{
					Component c = component.getEditorComponent();
					if (c == null)
						c = component;
					return c;
				}
				else
					return null;
			}});

		if (c != null)
			getComponentFocus(c);
	}
}
