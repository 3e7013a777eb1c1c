/*
 * Exposes a combo box, reached only through reflection, as an automatable node whose children are
 * AutomatableComboBoxEntry objects keyed by position. getValue reads the selection index and
 * passes it to getComboEntryText, which bounds-checks it against getItemCount before reading that
 * item's text. Clicks target the combo itself at the given offset.
 */
package org.nordador.orqa.automation.java.proxy.automatable.swt;

import java.awt.Point;
import java.util.concurrent.Callable;

import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.proxy.AutomationTarget;

public class AutomatableComboBox extends AutomatableSwtComponent {

	public AutomatableComboBox(Object comboBox, AutomatableSwtComponent parent) {
		super(comboBox, parent);
	}

	@Override
	protected AutomatableSwtComponent getChildFromItem(Object item, int itemIndex) {
		// The item object is ignored: each child wraps the combo component itself plus a position,
		// so child 2 is the same combo with index 2.
		return new AutomatableComboBoxEntry(component, this, itemIndex);
	}

	@Override
	public AutomationTarget getClickEventTarget(Point offset) throws JavaAppException {
		return new AutomationTarget(this, offset.x, offset.y);
	}

	public AutomatableComboBoxEntry getComboBoxEntry(int index) throws JavaAppException {
		// -1, the usual no-selection index, yields null; any other value, including other
		// negatives, still builds an entry.
		if (index == -1)
			return null;
		return new AutomatableComboBoxEntry(component, this, index);
	}

	protected String getComboEntryText(int index) throws JavaAppException {
		return uiSafeExecute(new Callable<String>() {

			@Override
			public String call() throws Exception {
				// Out-of-range indexes yield null without calling getItem; with 3 items, index 3
				// returns null. If getItemCount gives no Number, the upper check is skipped.
				if (index < 0)
					return null;
				Object itemCount = Reflection.safeCall(component, "getItemCount");
				if (itemCount instanceof Number && ((Number) itemCount).intValue() <= index)
					return null;

				Object value = Reflection.safeCall(component, "getItem", int.class, index);
				return value != null ? value.toString() : null;
			}

		});
	}

	@Override
	public Object getValue() throws JavaAppException {
		return uiSafeExecute(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				Object callResult = Reflection.safeCall(component, "getSelectionIndex");
				// No numeric selection index gives null, while a missing entry text, as for index
				// -1, gives an empty string.
				if (!(callResult instanceof Number))
					return null;
				int itemIndex = ((Number) callResult).intValue();
				String text = getComboEntryText(itemIndex);
				return text == null ? "" : text;
			}

		});
	}

	@Override
	public boolean hasStringValue() {
		return true;
	}

}
