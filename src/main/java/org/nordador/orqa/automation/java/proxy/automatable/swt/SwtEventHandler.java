package org.nordador.orqa.automation.java.proxy.automatable.swt;

/**
 * Receives the events of a listener made by Swt.createEventListener. The implementing class (or a
 * superclass) must declare handleEvent itself: the listener finds it by reflection on the class
 * chain, not on interfaces.
 */
public interface SwtEventHandler {

	/**
	 * @param event the org.eclipse.swt.widgets.Event
	 */
	void handleEvent(Object event);
}
