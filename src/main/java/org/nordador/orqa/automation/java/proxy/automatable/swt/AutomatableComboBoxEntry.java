/*
 * Represents one combo box entry: it wraps the same combo component as its parent and is told
 * apart only by a zero-based index. Selection state comes from comparing that index with the
 * combo's getSelectionIndex. select and deselect change the combo's selection through reflection
 * and then send a Selection event. The XPath node is named "Entry" and exposes its index
 * one-based.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;

public class AutomatableComboBoxEntry extends AutomatableComboBox {

	public static final String XNODE_NAME = "Entry";

	private final int index;

	public AutomatableComboBoxEntry(Object comboBox, AutomatableSwtComponent parentAutomatable, int index) {
		super(comboBox, parentAutomatable);
		this.index = index;
	}

	@Override
	public List<AutomatableSwtComponent> getChildren() {
		// Entries are leaves and always report no children.
		return new ArrayList<>();
	}

	@Override
	public void click(AutomatableClick clickType, int x, int y, boolean shift, boolean alt, boolean ctrl, AtomicBoolean clickSentConfirmation) throws JavaAppException {
		super.click(clickType, x, y, shift, alt, ctrl, clickSentConfirmation);
		// Focus is handed on only after the inherited click has run.
		transferFocus();
	}

	@Override
	public boolean isSelected() throws JavaAppException {
		return uiSafeExecute(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// Integer.equals compares by value and is false for a null or non-Integer result,
				// so an entry with index 2 is selected only when the combo reports 2.
				return Integer.valueOf(index).equals(Reflection.safeCall(component, "getSelectionIndex"));
			}
		});
	}

	@Override
	public void select(final boolean replace) throws JavaAppException {
		// Runs off the UI thread; the combo takes focus before its selection changes.
		assertNotUIThread();
		super.getFocus();
		uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() throws JavaAppException {
				// With replace, every current selection is cleared before this index is selected.
				if (replace)
					Reflection.safeCall(component, "deselectAll");
				Reflection.safeCall(component, "select", int.class, index);
				return null;
			}
		});

		// The Selection event is sent after the uiSafeExecute block returns, so listeners see the
		// new index.
		sendEvent(Swt.Selection);
	}

	@Override
	public void deselect() throws JavaAppException {
		// Unlike select, deselect does not take focus first.
		assertNotUIThread();
		uiSafeExecute(new Callable<Object>() {
			@Override
			public Object call() throws JavaAppException {
				Reflection.safeCall(component, "deselect", int.class, index);
				return null;
			}
		});
		sendEvent(Swt.Selection);
	}

	@Override
	public String getName() {
		return XNODE_NAME;
	}

	@Override
	public String[] getAttributeNames() {
		return XATTR_INDEX;
	}

	@Override
	public String getAttributeValue(String name) {
		if (name.equals("index"))
			return Integer.toString(index + 1);
		return "";
	}

	@Override
	public boolean equals(Object other) {
		// Both the inherited equality and the index must match, so two entries of one combo with
		// indexes 1 and 2 are unequal.
		if (super.equals(other)) {
			if (other instanceof AutomatableComboBoxEntry)
				return ((AutomatableComboBoxEntry) other).index == index;
		}

		return false;
	}

	@Override
	public Object getValue() throws JavaAppException {
		// Unlike the combo's own getValue, an out-of-range index yields null here rather than an
		// empty string.
		return getComboEntryText(index);
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}

}
