/*
 * Finds the application's windows and event queue across AWT application contexts, using the
 * internal sun.awt.AppContext class that the static initializer makes accessible. getWindows falls
 * back to each context's own window list when Window.getWindows yields nothing.
 * getApplicationEventQueue walks up to the enclosing window and reads the EVENT_QUEUE_KEY entry of
 * that window's context.
 */
package org.nordador.orqa.automation.java.proxy.automatable.awt;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.nordador.orqa.automation.java.common.Reflection;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;

import sun.awt.AppContext;

public class AwtTools {

	/**
	 * Probe hook that this class never starts; it is only added and removed again to test whether
	 * shutdown has begun.
	 */
	private static final Thread SHUTDOWN_TEST = new Thread();
	
	static {
		//Ensure access to sun.awt.AppContext
		Reflection.makeAccessible(null, "sun.awt.AppContext");
	}
	
	/**
	 * Checks if the application is currently shutting down or not.
	 */
	public static synchronized boolean isAppShuttingDown() {
	    try {
	        // Adding a hook throws IllegalStateException once shutdown has begun; synchronized
	        // keeps two callers from adding the same probe thread at once.
	        Runtime.getRuntime().addShutdownHook(SHUTDOWN_TEST);
	        Runtime.getRuntime().removeShutdownHook(SHUTDOWN_TEST); // Cleanup instantly
	        return false;
	    } catch (IllegalStateException e) {
	        return true;
	    }
	}
	
	public static List<Window> getWindows(){
		Set<Window> windows = new LinkedHashSet<>();
		try {
			windows.addAll(Arrays.asList(Window.getWindows()));
		} catch (Throwable t) {
			RemoteLogger.error(t);
		}
		// The set keeps first-seen order and lists a window once even if several contexts return
		// it.
		if(windows.isEmpty()){
			//Fall back to the windows of every application context
			try {
				for (AppContext appContext : AppContext.getAppContexts()) {
					windows.addAll(getAppContextWindows(appContext));
				}
			} catch(Throwable t) {
				RemoteLogger.error(t);
			}
		}
		return new ArrayList<>(windows);
	}
	
	private static Set<Window> getAppContextWindows(AppContext appContext) {
		Set<Window> result = new LinkedHashSet<>();
		try {
			Window[] windows = (Window[]) Reflection.staticCall(Window.class, "getWindows", AppContext.class, appContext);
			if(windows != null)
				result.addAll(Arrays.asList(windows));
		} catch(Throwable t) {
			RemoteLogger.error(t);
		}
		return result;
	}
	
	private static AppContext getApplicationContext(Window window){
		if(window != null) {
			Set<AppContext> appContexts = AppContext.getAppContexts();
			// With exactly one context it is returned without scanning windows.
			if(appContexts.size() == 1)
				return appContexts.iterator().next();
			else
				for (AppContext appContext : AppContext.getAppContexts())
					if(getAppContextWindows(appContext).contains(window))
						return appContext;
		}

		return AppContext.getAppContext();
	}
	
	public static EventQueue getApplicationEventQueue(Component eventTarget){
		//Try to find the window that contains the event target
		while(eventTarget != null && !(eventTarget instanceof Window) && eventTarget.getParent() != null)
			eventTarget = eventTarget.getParent();
			
		Window window = eventTarget instanceof Window ? (Window)eventTarget : null;
		return (EventQueue)getApplicationContext(window).get(AppContext.EVENT_QUEUE_KEY);
	}
}
