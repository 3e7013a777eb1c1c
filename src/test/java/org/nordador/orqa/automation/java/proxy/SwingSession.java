package org.nordador.orqa.automation.java.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.function.Executable;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.example.SwingExampleApp;

/**
 * The example window and the proxy, once per test JVM, called as the host calls them. Tests that
 * change shared state (window size, selected tab, tree expansion) put it back or set it up first.
 */
abstract class SwingSession {

	static JFrame frame;
	static AutomationProxyImpl proxy;

	@BeforeAll
	static synchronized void open() throws Exception {
		// JUnit runs @BeforeAll once per test class, so this static, synchronized null check makes
		// all subclasses share one window and one proxy.
		if (proxy == null) {
			frame = SwingExampleApp.show();
			proxy = new AutomationProxyImpl("test", null);
		}
	}

	/** The example component with this name. */
	@SuppressWarnings("unchecked")
	static <C extends Component> C component(final String name) throws Exception {
		// Swing components are read on the event dispatch thread only.
		return onEdt(new Callable<C>() {
			@Override
			public C call() {
				return (C) find(frame, name);
			}
		});
	}

	/**
	 * Searches depth-first, and the first match in component order wins. Gives null when no
	 * descendant has the name. The name must not be null.
	 */
	private static Component find(Container container, String name) {
		for (Component child : container.getComponents()) {
			Component match = name.equals(child.getName()) ? child
					: child instanceof Container ? find((Container) child, name) : null;
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/** Runs on the event dispatch thread after the events already queued, and returns the result. */
	static <V> V onEdt(final Callable<V> task) throws Exception {
		final AtomicReference<V> result = new AtomicReference<V>();
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					result.set(task.call());
				} catch (Exception e) {
					// Wraps the task's checked exception, which invokeAndWait then reports as an
					// InvocationTargetException.
					throw new IllegalStateException(e);
				}
			}
		});
		// invokeAndWait returns only after run() has finished, so the result is already set here.
		return result.get();
	}

	static ProxyNodeReference node(String xpath) throws Exception {
		List<ProxyNodeReference> nodes = proxy.getNodesFromXPath(null, xpath, false, null, null);
		// The XPath must match exactly one node, and it is shown as the failure message.
		assertEquals(1, nodes.size(), xpath);
		return nodes.get(0);
	}

	/** The call fails with a JavaAppException that wraps an exception of this simple class name. */
	static JavaAppException assertWraps(String displayName, Executable call) {
		JavaAppException e = assertThrows(JavaAppException.class, call);
		assertEquals(displayName, e.getExceptionClassDisplayName(), e.toString());
		return e;
	}
}
