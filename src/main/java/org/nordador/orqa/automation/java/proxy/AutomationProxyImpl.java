/*
 * Runs inside an AWT or SWT Java application and exposes it over RMI on a loopback socket, so a
 * remote caller can find UI nodes by XPath-style targets, simulate keys, clicks, drags and typing,
 * read attributes, values and XML, capture images and move or resize windows. Most actions are an
 * OperationExecutable whose evaluateTarget result feeds execute, and executeOperation runs that
 * pair either inline or on a worker thread that the calling thread joins with an optional timeout.
 * While it waits, the calling thread is recorded under the operation id so cancelOperation can
 * interrupt it. Node references passed in and out are resolved and released through NodeManager.
 * Two latches drive shutdown: shutdown releases callers blocked in blockUntilAppCloses and wakes a
 * background thread that then calls System.exit with the stored status.
 */
package org.nordador.orqa.automation.java.proxy;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.nordador.orqa.automation.events.enums.AutomatableClick;
import org.nordador.orqa.automation.events.enums.AutomatableKey;
import org.nordador.orqa.automation.events.enums.SetTextPostAction;
import org.nordador.orqa.automation.events.exceptions.TargetNotFoundException;
import org.nordador.orqa.automation.java.common.IAutomationProxy;
import org.nordador.orqa.automation.java.common.INodeCaptureReceiver;
import org.nordador.orqa.automation.java.common.IRemoteEventReceiver;
import org.nordador.orqa.automation.java.common.JavaAppException;
import org.nordador.orqa.automation.java.common.OperationTimeoutException;
import org.nordador.orqa.automation.java.common.ProxyNodeReference;
import org.nordador.orqa.automation.java.common.RMILoopbackSocketFactory;
import org.nordador.orqa.automation.java.common.logging.FileLogger;
import org.nordador.orqa.automation.java.common.logging.ILogCallback;
import org.nordador.orqa.automation.java.common.logging.RemoteLogger;
import org.nordador.orqa.automation.java.proxy.automatable.Automatable;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AutomatableAwtComponent;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AwtEventCapture;
import org.nordador.orqa.automation.java.proxy.automatable.awt.AwtTools;
import org.nordador.orqa.automation.java.proxy.automatable.swt.AutomatableSwtComponent;
import org.nordador.orqa.automation.java.proxy.automatable.swt.Swt;
import org.nordador.orqa.automation.java.proxy.automatable.swt.SwtEventCapture;
import org.nordador.orqa.xpath.XPathExpression;
import org.nordador.orqa.xpath.XPathWaitType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AutomationProxyImpl extends UnicastRemoteObject implements IAutomationProxy {

	private static final long serialVersionUID = 1L;

	/**
	 * One static factory serves every instance and is used for both the client and the server
	 * sockets in the constructor's export call.
	 */
	private static final RMILoopbackSocketFactory socketFactory = new RMILoopbackSocketFactory();

	/**
	 * Written by shutdown before remoteShutdownLatch is counted down and read by the exit thread
	 * after its await returns, so the latch ordering makes the new status visible to that thread.
	 */
	private int exitStatus = 0;
	/**
	 * Maps an operation id to the thread waiting on that operation (the caller of
	 * executeOperation), not to the worker running it. The map is synchronized because
	 * cancelOperation arrives on a different RMI thread from the one that registered the entry.
	 */
	private final Map<UUID, Thread> interruptableOperations = Collections.synchronizedMap(new HashMap<UUID, Thread>());

	/**
	 * Has one count, so the first countDown, from the JVM shutdown hook or from shutdown, releases
	 * every blockUntilAppCloses caller, and later countDowns do nothing.
	 */
	private final CountDownLatch blockUntilAppClosesLatch = new CountDownLatch(1);
	/**
	 * Only shutdown counts this down, and only then does the exit thread started in the
	 * constructor call System.exit.
	 */
	private final CountDownLatch remoteShutdownLatch = new CountDownLatch(1);

	/**
	 * Port 0 lets RMI export the object on any free port.
	 */
	public AutomationProxyImpl(String sessionName, ILogCallback logCallback) throws RemoteException {
		// Export object on any available port using the custom loopback RMI
		// socket factory
		super(0, socketFactory, socketFactory);
		// Both setters are static calls, so the session name and log callback apply class-wide
		// rather than to this instance.
		NodeManager.setSessionName(sessionName);
		RemoteLogger.setLogCallback(logCallback);

		// Whenever the JVM begins shutting down, including when the user closes the app, this hook
		// releases blockUntilAppCloses callers so remote waiters are not left hanging.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				blockUntilAppClosesLatch.countDown();
			};
		});

		// Parks until a remote shutdown and then exits with the status stored by shutdown. Any
		// exception, including an interrupt of the await, is swallowed and ends the thread without
		// calling exit.
		new Thread() {
			public void run() {
				try {
					remoteShutdownLatch.await();
					System.exit(exitStatus);
				} catch (Exception e) {}
			};
		}.start();
	}

	/**
	 * Sets the status before counting down either latch, so the exit thread never sees the default
	 * 0 after a non-zero request. Being synchronized means that when calls overlap, each one's
	 * write-then-release sequence completes before the next starts.
	 */
	public synchronized void shutdown(int exitStatus) {
		this.exitStatus = exitStatus;
		FileLogger.info(String.format("App closing with status %d", exitStatus));
		blockUntilAppClosesLatch.countDown();
		remoteShutdownLatch.countDown();
	}

	@Override
	public void terminate(int exitStatus) throws RemoteException {
		FileLogger.info("App shutdown requested by ORQA");
		shutdown(exitStatus);
	}

	@Override
	public void blockUntilAppCloses() throws RemoteException {
		try {
			blockUntilAppClosesLatch.await();
		} catch (InterruptedException e) {
			// Ignore - an interrupt simply ends the wait
		}
	}

	@Override
	public boolean isSessionAlive() throws RemoteException {
		return true; // The mere fact we can communicate with it means it's
		// alive
	}

	@Override
	public String getWorkingDirectory() throws RemoteException {
		return System.getProperty("user.dir");
	}

	/**
	 * Runs a task as evaluateTarget followed by execute. With no operation id and no UI-thread
	 * requirement both run inline on the caller, and the timeout is ignored: operationId null,
	 * runOnUiThread false and timeout 5000 never time out. Otherwise a worker thread runs the task
	 * while this thread joins it. The joining thread is the one that cancellation and the shutdown
	 * hook interrupt. Every throwable from either path leaves through JavaAppException.wrap.
	 */
	private <R, T> R executeOperation(final OperationExecutable<R, T> task, UUID operationId, Long timeout,
			boolean runOnUiThread) throws JavaAppException {
		try {
			if (operationId == null && !runOnUiThread) {
				// There is no need to interrupt the operation so just run it
				// synchronously.
				return task.execute(task.evaluateTarget());
			} else {

				// The caller's own thread, captured so that cancelOperation and the shutdown hook
				// can interrupt its join below.
				final Thread monitorThread = Thread.currentThread();
				// The worker hands its outcome back through these references, and the join makes
				// the values set before the worker ends visible here.
				final AtomicReference<R> result = new AtomicReference<>();
				final AtomicReference<Throwable> error = new AtomicReference<>();

				Thread executorThread = new Thread() {
					public void run() {
						try {
							// The target is always evaluated on the worker thread itself. When
							// runOnUiThread is set, only execute is passed to
							// Automatable.uiSafeExecute.
							T target = task.evaluateTarget();

							if (runOnUiThread) {
								result.set(Automatable.uiSafeExecute(new Callable<R>() {
									public R call() throws Exception {
										return task.execute(target);
									}
								}));
							} else {
								result.set(task.execute(target));
							}

						} catch (Throwable t) {
							// Catching Throwable carries any failure, errors included, back to the
							// waiting thread, which rethrows it after the join.
							error.set(t);
						};
					}
				};

				// If the JVM starts exiting mid-operation, this hook interrupts the waiting thread
				// so it reaches the InterruptedException branch below. The 500 ms sleep holds this
				// hook open so that branch has time to build its reply.
				Thread shutdownHook = new Thread() {
					public void run() {
						monitorThread.interrupt();

						try {
							// Time for the blocking call to clean itself up
							Thread.sleep(500);
						} catch (Exception e) {}
					};
				};
				// The hook is registered before the worker starts, so no part of the operation
				// runs without it.
				Runtime.getRuntime().addShutdownHook(shutdownHook);
				executorThread.start();

				// The map entry is put after the executor has started, so a cancelOperation sent
				// right away may find nothing and do nothing.
				if (operationId != null) {
					interruptableOperations.put(operationId, monitorThread);
				}

				try {
					// The timeout is in milliseconds as for Thread.join(long). A value of 0L makes
					// join(0) wait with no limit, the same as null.
					if (timeout != null) {
						// Wait for the process to finish or the allotted
						// timeout to expire

						executorThread.join(timeout);

						// A live worker after the timed join means the time ran out. The worker is
						// only interrupted, not awaited, so a task that ignores the interrupt
						// keeps running and whatever it later sets is dropped.
						if (executorThread.isAlive()) {
							// Not finished in time.
							OperationTimeoutException operationTimeoutException = new OperationTimeoutException();
							executorThread.interrupt();
							throw operationTimeoutException;
						}
					} else {
						executorThread.join();
					}

					// The error is checked before the result, because void-style tasks leave the
					// result null even on success.
					if (error.get() != null) {
						throw error.get();
					}

					return result.get();
				} catch (InterruptedException e) {
					// The join was broken by cancelOperation or by the shutdown hook. Passing the
					// interrupt on asks the worker to stop too.
					executorThread.interrupt();

					if (AwtTools.isAppShuttingDown()) {
						// The user closed the Java app whilst the operation was
						// running. This doesn't necessarily mean that it
						// failed - it depends on what stage the operation
						// was at. If it had already completed, or completed
						// before the app was shut down, we treat that result
						// as successful (with a warning). Otherwise, the
						// exception we throw will be a failure.

						if (error.get() != null) {
							// The worker was only interrupted, not joined, so error and result
							// reflect whatever it had stored at this moment, and the warning may
							// carry a null result.
							throw error.get();
						} else {
							throw new JavaAppException.JavaAppWarning(
									"The Java application shut down during the operation", result.get());
						}
					} else {
						// Outside app shutdown, the interrupt came from cancelOperation. It is
						// rethrown and reaches the outer wrap.
						throw e;
					}
				} finally {
					// Runs on every outcome, including timeout and error, so a later cancel with
					// the same id finds nothing.
					if (operationId != null) {
						interruptableOperations.remove(operationId);
					}

					try {
						// Once the JVM is already shutting down, removeShutdownHook throws
						// IllegalStateException, which is why the failure is swallowed here.
						Runtime.getRuntime().removeShutdownHook(shutdownHook);
					} catch (Exception e) {
						// Doesn't matter if not removed, probably still
						// getting cleaned up
					}
				}
			}
		} catch (Throwable t) {
			throw JavaAppException.wrap(t);
		}
	}

	@Override
	public void cancelOperation(UUID operationId) throws RemoteException {
		Thread operationMonitorThread = interruptableOperations.get(operationId);

		if (operationMonitorThread != null) {
			operationMonitorThread.interrupt();
			interruptableOperations.remove(operationId);
		}
	}

	@Override
	public List<String> getWindowNames() throws RemoteException {
		return ProxyAgent.getWindowNames();
	}

	@Override
	public boolean hasWindow(String windowName) throws RemoteException {
		return ProxyAgent.hasWindow(windowName);
	}

	@Override
	public int getPid() throws RemoteException {
		return ProxyAgent.getPid();
	}

	@Override
	public void bringWindowsToFront() throws RemoteException {
		if (AppType.getDetectedAppType() == AppType.AWT) {
			for (Window window : AwtTools.getWindows()) {
				if (window.isVisible()) {
					window.toFront();
				}
			}
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			for (Object shell : Swt.getShells()) {
				if (AutomatableSwtComponent.isVisible(shell)) {
					AutomatableSwtComponent.automatableFromComponent(shell).getFocus();
				}
			}
		}
	}

	@Override
	public void blockUserInput() throws RemoteException {
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.blockUserInput();
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.blockUserInput();
		}
	}

	@Override
	public void unblockUserInput() throws RemoteException {
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.unblockUserInput();
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.unblockUserInput();
		}
	}

	@Override
	public void sendKey(final ProxyNodeReference element, final String target, final AutomatableKey key, boolean shift,
			boolean alt, boolean ctrl, UUID operationId, Long timeout) throws RemoteException {

		executeOperation(new OperationExecutable<Object, Automatable>() {
			Automatable evaluateTarget() throws Exception {
				if (target == null && element == null) {
					Automatable automatable = getKeyboardFocusAutomatable();
					if (automatable != null) {
						return automatable;
					} else {
						throw new Exception("No UI component is in focus.");
					}
				} else {
					return NodeManager.getComponent(element, target);
				}
			}

			Object execute(Automatable automatable) throws Exception {
				boolean focus = target != null;

				automatable.sendKey(key, shift, alt, ctrl, focus);
				return null;
			}
		}, operationId, timeout, false);
	}

	/**
	 * Always asks the AWT side for the focused component, whatever app type was detected.
	 */
	private Automatable getKeyboardFocusAutomatable() throws Exception {
		return AutomatableAwtComponent.getKeyboardFocusAutomatable();
	}

	@Override
	public void click(final ProxyNodeReference element, final String target, final AutomatableClick clickType,
			boolean shift, boolean alt, boolean ctrl, int x, int y, UUID operationId, Long timeout)
			throws RemoteException {

		// The flag is passed to automatable.click for it to set. If the operation then times out
		// but the flag is already set, the timeout is swallowed and the call counts as successful,
		// because the click itself landed even though the call stayed blocked. Without an
		// operation id, the call runs inline and cannot time out.
		final AtomicBoolean clickComplete = new AtomicBoolean();

		try {
			executeOperation(new OperationExecutable<Object, Automatable>() {
				Automatable evaluateTarget() throws Exception {
					return NodeManager.getComponent(element, target);
				}

				Object execute(Automatable automatable) throws Exception {
					automatable.click(clickType, x, y, shift, alt, ctrl, clickComplete);
					return null;
				}
			}, operationId, timeout, false);
		} catch (OperationTimeoutException e) {
			if (clickComplete.get() == false) {
				throw e;
			}
		}
	}

	@Override
	public void drag(final ProxyNodeReference element, final String dragTarget, final String dropTarget, int xOffset,
			int yOffset, UUID operationId, Long timeout) throws RemoteException {

		executeOperation(new OperationExecutable<Object, List<Automatable>>() {
			@Override
			List<Automatable> evaluateTarget() throws Exception {
				Automatable dragAutomatable = NodeManager.getComponent(element, dragTarget);
				Automatable dropReferenceAutomatable = ((dropTarget == null || dropTarget.isEmpty()) ? dragAutomatable
						: NodeManager.getComponent(element, dropTarget));

				return Arrays.asList(dragAutomatable, dropReferenceAutomatable);
			}

			@Override
			Object execute(List<Automatable> targets) throws Exception {
				Automatable dragAutomatable = targets.get(0);
				Automatable dropReferenceAutomatable = targets.get(1);

				AutomationTarget dropAutomationTarget = dropReferenceAutomatable
						.getDragEventTarget(new Point(xOffset, yOffset));

				dragAutomatable.drag(dropAutomationTarget);
				return null;
			}
		}, operationId, timeout, false);
	}

	@Override
	public void select(final ProxyNodeReference element, final String target, final boolean replace, UUID operationId,
			Long timeout) throws RemoteException {

		executeOperation(new OperationExecutable<Object, List<Automatable>>() {
			@Override
			List<Automatable> evaluateTarget() throws Exception {
				return NodeManager.getComponents(element, target);
			}

			@Override
			Object execute(List<Automatable> automatables) throws Exception {
				for (int i = 0; i < automatables.size(); i++) {
					Automatable automatable = automatables.get(i);
					automatable.select(i == 0 ? replace : false);
				}

				return null;
			}
		}, operationId, timeout, false);
	}

	/**
	 * Splits the nodes into AWT and SWT automatables and skips anything else. It captures each
	 * group in one batch, returning all AWT images first and then all SWT images, not in document
	 * order. Nodes [SWT a, AWT b] give images [b, a]. The list may also hold fewer images than
	 * there were nodes.
	 */
	private List<byte[]> captureImages(NodeList nodes) throws JavaAppException {
		try {
			List<AutomatableAwtComponent<?>> awtNodes = new ArrayList<AutomatableAwtComponent<?>>();
			List<AutomatableSwtComponent> swtNodes = new ArrayList<AutomatableSwtComponent>();

			ArrayList<byte[]> images = new ArrayList<byte[]>();

			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);

				if (node instanceof AutomationElement) {
					Automatable automatable = ((AutomationElement) node).getAutomatable();

					if (automatable instanceof AutomatableAwtComponent<?>) {
						awtNodes.add((AutomatableAwtComponent<?>) automatable);
					} else if (automatable instanceof AutomatableSwtComponent) {
						swtNodes.add((AutomatableSwtComponent) automatable);
					}
				}
			}

			if (!awtNodes.isEmpty()) {
				images.addAll(AutomatableAwtComponent.captureImages(awtNodes));
			}
			if (!swtNodes.isEmpty()) {
				images.addAll(AutomatableSwtComponent.captureImages(swtNodes));
			}

			return images;
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		}
	}

	@Override
	public List<byte[]> captureImages(final ProxyNodeReference element, final String target, UUID operationId,
			Long timeout) throws RemoteException {
		// Runs on the UI thread because runOnUiThread is true, so it always takes the
		// worker-thread path of executeOperation.
		return executeOperation(new OperationExecutable<List<byte[]>, NodeList>() {
			@Override
			NodeList evaluateTarget() throws Exception {
				return NodeManager.getNodes(target, element, false);
			}

			List<byte[]> execute(NodeList nodes) throws Exception {
				return captureImages(nodes);
			}
		}, operationId, timeout, true);
	}

	@Override
	public byte[] captureNodeImage(final ProxyNodeReference node, UUID operationId, Long timeout)
			throws RemoteException {
		// Wraps the single referenced node in a one-item NodeList whose item ignores its index. A
		// node that is not an AutomationElement yields no image, so the method returns null.
		return executeOperation(new OperationExecutable<byte[], Object>() {
			byte[] execute(Object t) throws Exception {
				List<byte[]> images = captureImages(new NodeList() {
					public Node item(int index) {
						return NodeManager.getNodeFromReference(node);
					};

					public int getLength() {
						return 1;
					};
				});

				return images.size() > 0 ? images.get(0) : null;
			};
		}, operationId, timeout, true);
	}

	@Override
	public ProxyNodeReference getSubNodeFromLocation(final ProxyNodeReference element, final int xOffset,
			final int yOffset, UUID operationId, Long timeout) throws RemoteException {

		// Finds the component that would receive a click at the offset within the referenced
		// element. It then builds a fresh AutomationDocument to find that component's node. It
		// returns null when the root is not an element, when the hit is the root itself or when no
		// node matches.
		return executeOperation(new OperationExecutable<ProxyNodeReference, Object>() {
			@Override
			ProxyNodeReference execute(Object t) throws Exception {
				Node root = NodeManager.getNodeFromReference(element);

				if (root instanceof AutomationElement) {
					Automatable automatable = ((AutomationElement) root).getAutomatable();
					Automatable targetAutomatable = automatable.getClickEventTarget(new Point(xOffset, yOffset))
							.getAutomatable();

					if (!targetAutomatable.equals(automatable)) {
						AutomationDocument document = new AutomationDocument();
						AutomationElement subNode = document.findAutomatableElement(targetAutomatable);

						if (subNode != null) {
							return NodeManager.getNodeReference(subNode);
						}
					}
				}

				return null;
			}
		}, operationId, timeout, true);
	}

	@Override
	public void setWindowSize(final ProxyNodeReference element, final String target, final int width, final int height,
			UUID operationId, Long timeout) throws RemoteException {

		// Applies the same size to every matched component, not just the first.
		executeOperation(new OperationExecutable<Object, List<Automatable>>() {
			@Override
			List<Automatable> evaluateTarget() throws Exception {
				return NodeManager.getComponents(element, target);
			}

			@Override
			Object execute(List<Automatable> automatables) throws Exception {
				for (Automatable automatable : automatables) {
					automatable.setSize(width, height);
				}

				return null;
			}
		}, operationId, timeout, true);
	}

	@Override
	public void setWindowPosition(final ProxyNodeReference element, final String target, final int x, final int y,
			UUID operationId, Long timeout) throws RemoteException {

		// Every matched component is moved to the same x and y.
		executeOperation(new OperationExecutable<Object, List<Automatable>>() {
			@Override
			List<Automatable> evaluateTarget() throws Exception {
				return NodeManager.getComponents(element, target);
			}

			@Override
			Object execute(List<Automatable> automatables) throws Exception {
				for (Automatable automatable : automatables) {
					automatable.setLocation(x, y);
				}

				return null;
			}
		}, operationId, timeout, true);
	}

	@Override
	public void maximiseWindow(final ProxyNodeReference element, final String target, UUID operationId, Long timeout)
			throws RemoteException {

		// Each matched component is maximised in turn.
		executeOperation(new OperationExecutable<Object, List<Automatable>>() {
			@Override
			List<Automatable> evaluateTarget() throws Exception {
				return NodeManager.getComponents(element, target);
			}

			@Override
			Object execute(List<Automatable> automatables) throws Exception {
				for (Automatable automatable : automatables) {
					automatable.maximise();
				}

				return null;
			}
		}, operationId, timeout, true);
	}

	@Override
	public Map<String, Object> getAttributes(final ProxyNodeReference element, final String target, UUID operationId,
			Long timeout) throws RemoteException {

		// Reads only the first matched node. Values that are null or blank become null, except
		// text attributes, which keep their value, so "  " stays "  ". Integer attributes are
		// parsed, and a string such as "12.5" makes Integer.valueOf throw, failing the whole call.
		// Boolean attributes become true only for "true" ignoring case, so "yes" gives false. The
		// LinkedHashMap keeps the order from getAttributeNames.
		return executeOperation(new OperationExecutable<Map<String, Object>, Node>() {
			@Override
			Node evaluateTarget() throws Exception {
				return NodeManager.getNodes(target, element, false).item(0);
			}

			@Override
			Map<String, Object> execute(Node node) throws Exception {
				if (node instanceof AutomationElement) {
					Map<String, Object> result = new LinkedHashMap<String, Object>();

					Automatable automatable = ((AutomationElement) node).getAutomatable();

					HashSet<String> integerAttributes = new HashSet<String>(
							Arrays.asList(Automatable.INTEGER_ATTRIBUTES));
					HashSet<String> booleanAttributes = new HashSet<String>(
							Arrays.asList(Automatable.BOOLEAN_ATTRIBUTES));
					HashSet<String> textAttributes = new HashSet<String>(Arrays.asList(Automatable.TEXT_ATTRIBUTES));

					for (String attribute : automatable.getAttributeNames()) {
						Object value = automatable.getAttributeValue(attribute);
						if (value == null || value.toString().trim().isEmpty()) {
							if (!textAttributes.contains(attribute)) {
								value = null;
							}
						} else if (integerAttributes.contains(attribute)) {
							value = Integer.valueOf(value.toString());
						} else if (booleanAttributes.contains(attribute)) {
							value = Boolean.valueOf(value.toString());
						}

						result.put(attribute, value);
					}

					return result;
				} else {
					throw new Exception("Not a UI element.");
				}
			}
		}, operationId, timeout, true);
	}

	@Override
	public List<ProxyNodeReference> getNodesFromXPath(final ProxyNodeReference element, final String target,
			final boolean allowZeroResults, UUID operationId, Long timeout) throws RemoteException {

		// Converts each matched node into a reference through NodeManager.getNodeReference. The
		// allowZeroResults flag is passed straight to the lookup.
		return executeOperation(new OperationExecutable<List<ProxyNodeReference>, NodeList>() {
			@Override
			NodeList evaluateTarget() throws Exception {
				return NodeManager.getNodes(target, element, allowZeroResults);
			}

			@Override
			List<ProxyNodeReference> execute(NodeList nodes) throws Exception {
				List<ProxyNodeReference> results = new ArrayList<ProxyNodeReference>();

				for (int i = 0; i < nodes.getLength(); i++) {
					results.add(NodeManager.getNodeReference(nodes.item(i)));
				}

				return results;
			}
		}, operationId, timeout, true);
	}

	@Override
	public ProxyNodeReference getRootNode() throws RemoteException {
		// Evaluates "." with no context element and runs directly on the calling thread, outside
		// executeOperation, so it has no timeout or cancellation.
		Node node = NodeManager.getNodes(".", null, false).item(0);
		return NodeManager.getNodeReference(node);
	}

	@Override
	public ProxyNodeReference[] getNodePath(ProxyNodeReference node) throws RemoteException {
		// Walks up through parent nodes, inserting each one at the front, so the result runs from
		// the topmost ancestor down to the node: root, window, button becomes [root, window,
		// button]. A reference that resolves to null gives an empty array.
		Node currentNode = NodeManager.getNodeFromReference(node);
		List<ProxyNodeReference> path = new ArrayList<ProxyNodeReference>();

		while (currentNode != null) {
			path.add(0, NodeManager.getNodeReference(currentNode));
			currentNode = currentNode.getParentNode();
		}

		return path.toArray(new ProxyNodeReference[path.size()]);
	}

	@Override
	public List<ProxyNodeReference> getNodeChildren(ProxyNodeReference parent) throws RemoteException {
		List<ProxyNodeReference> childReferences = new ArrayList<ProxyNodeReference>();
		Node node = NodeManager.getNodeFromReference(parent);

		if (node == null) {
			throw new TargetNotFoundException();
		}

		NodeList children = node.getChildNodes();

		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child instanceof Element) {
				childReferences.add(NodeManager.getNodeReference(child));
			}
		}

		return childReferences;
	}

	@Override
	public void freeNodeReference(ProxyNodeReference nodeReference) throws RemoteException {
		NodeManager.removeNodeReference(nodeReference);
	}

	@Override
	public boolean isSameNode(ProxyNodeReference n1, ProxyNodeReference n2) throws RemoteException {
		Node node1 = NodeManager.getNodeFromReference(n1);
		Node node2 = NodeManager.getNodeFromReference(n2);

		if (node1 == null || node2 == null) {
			throw new TargetNotFoundException();
		}

		return node1.isSameNode(node2);
	}

	@Override
	public String getNodeXPath(ProxyNodeReference node, String[] preferredTextElements, String[] preferredAttributes,
			boolean optimize) throws JavaAppException {
		try {
			Node localNode = NodeManager.getNodeFromReference(node);
			// Any failure, including an unresolved reference, is wrapped by JavaAppException.wrap
			// rather than propagated as is.
			return AutomationDocument.getNodeXPath(localNode, preferredTextElements, preferredAttributes, optimize);
		} catch (Exception e) {
			throw JavaAppException.wrap(e);
		}
	}

	@Override
	public String getComponentClassHeirarchy(final ProxyNodeReference element, final String target, UUID operationId,
			Long timeout) throws RemoteException {

		// Returns the literal string "null" when the element has no backing component, and throws
		// for nodes that are not UI elements.
		return executeOperation(new OperationExecutable<String, Node>() {
			@Override
			Node evaluateTarget() throws Exception {
				return NodeManager.getNodes(target, element, false).item(0);
			}

			@Override
			String execute(Node node) throws Exception {
				if (node instanceof AutomationElement) {
					Object component = ((AutomationElement) node).getAutomatable().getComponent();
					if (component == null) {
						return "null";
					} else {
						return DebugTools.getClassHeirarchy(component.getClass(), true);
					}
				} else {
					throw new Exception("Not a UI element.");
				}
			}
		}, operationId, timeout, true);
	}

	@Override
	public Rectangle getNodeWindowRelativeBounds(final ProxyNodeReference node, UUID operationId)
			throws RemoteException {
		// Has no timeout, but runOnUiThread is true, so it always runs on a worker thread and
		// resolves the reference inside execute. Non-element nodes give null rather than an error.
		return executeOperation(new OperationExecutable<Rectangle, Object>() {
			@Override
			Rectangle execute(Object o) throws Exception {
				Node localNode = NodeManager.getNodeFromReference(node);

				if (localNode == null) {
					throw new TargetNotFoundException();
				}

				if (localNode instanceof AutomationElement) {
					Automatable automatable = ((AutomationElement) localNode).getAutomatable();
					return automatable.getWindowRelativeBounds();
				} else {
					return null;
				}
			}
		}, operationId, null, true);
	}

	@Override
	public String[] getNodeAttributeNames(ProxyNodeReference node) throws RemoteException {
		// Runs on the calling thread. Non-element nodes report an empty array rather than an
		// error.
		Node localNode = NodeManager.getNodeFromReference(node);

		if (localNode == null) {
			throw new TargetNotFoundException();
		}

		if (localNode instanceof AutomationElement) {
			return ((AutomationElement) localNode).initAttributeNames();
		} else {
			return new String[0];
		}
	}

	@Override
	public String getNodeAttribute(ProxyNodeReference node, String attributeName) throws RemoteException {
		// A node that is not an AutomationElement yields an empty string, not null.
		Node localNode = NodeManager.getNodeFromReference(node);

		if (localNode == null) {
			throw new TargetNotFoundException();
		}

		if (localNode instanceof AutomationElement) {
			return ((AutomationElement) localNode).getAttribute(attributeName);
		} else {
			return "";
		}
	}

	@Override
	public String getNodeTextValue(ProxyNodeReference node) throws RemoteException {
		// Only the first text child is returned. For children "a", an element and "b", the result
		// is "a". A node with no text child returns null.
		Node localNode = NodeManager.getNodeFromReference(node);

		if (localNode == null) {
			throw new TargetNotFoundException();
		}

		NodeList children = localNode.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			if (child.getNodeType() == Node.TEXT_NODE) {
				return child.getNodeValue();
			}
		}

		return null;
	}

	@Override
	public void setPreferredXPathVersion(Integer preferredVersion) throws RemoteException {
		// A static setting, so it affects every later evaluation in this process, not just this
		// session's calls.
		XPathExpression.setPreferredXPathVerion(preferredVersion);
	}

	@Override
	public String getNodeXml(final ProxyNodeReference element, final String target, UUID operationId, Long timeout)
			throws RemoteException {

		// Serializes only the first node that the target matches.
		return executeOperation(new OperationExecutable<String, NodeList>() {
			@Override
			NodeList evaluateTarget() throws Exception {
				return NodeManager.getNodes(target, element, false);
			}

			@Override
			String execute(NodeList targets) throws Exception {
				return AutomationDocument.nodeToXml(targets.item(0));
			}
		}, operationId, timeout, true);
	}

	@Override
	public String getNodeXml(ProxyNodeReference node) throws RemoteException {
		// Resolves the reference directly on the calling thread, outside executeOperation.
		Node localNode = NodeManager.getNodeFromReference(node);

		if (localNode == null) {
			throw new TargetNotFoundException();
		}

		return AutomationDocument.nodeToXml(localNode);
	}

	@Override
	public void setTextValue(final ProxyNodeReference element, final String target, final String text,
			final boolean append, final SetTextPostAction postAction, UUID operationId, Long timeout)
			throws RemoteException {

		// Target resolution comes from KeyboardOperationExecutable. The post action always runs
		// after the text is set, and the operation runs off the UI thread.
		executeOperation(new KeyboardOperationExecutable(target, element) {
			Object execute(Automatable automatable) throws Exception {
				automatable.setTextValue(text, append);
				automatable.performPostAction(postAction);

				return null;
			}
		}, operationId, timeout, false);
	}

	@Override
	public void typeText(final ProxyNodeReference element, final String target, final String text, final boolean clear,
			final int keystrokeDelay, final SetTextPostAction postAction, UUID operationId, Long timeout)
			throws RemoteException {

		// Every character is validated before any key is sent, so one unsupported character fails
		// the call with nothing typed. CRLF becomes LF, so "a\r\nb" sends a, newline, b. Only the
		// first key sent carries focus, and only when a target string was given. The delay is
		// slept before every key except the first: "ab" with no clear sleeps once. A negative
		// delay makes Thread.sleep throw once a sleep is reached.
		executeOperation(new KeyboardOperationExecutable(target, element) {
			Object execute(Automatable automatable) throws Exception {
				char[] chars = text.replaceAll("\r\n", "\n").toCharArray();

				// Verify every character can be simulated
				for (char c : chars) {
					if (AutomatableKey.fromChar(c) == null) {
						throw new Exception(
								String.format("Unable to simulate keypress for character '%s' with code \\u%04x",
										Character.toString(c), (int) c));
					}
				}

				boolean focusNext = target != null;
				boolean delayNext = false;

				// Clearing is Ctrl+A then DELETE with a delay between them. Setting delayNext also
				// delays the first typed character.
				if (clear == true) {
					automatable.sendKey(AutomatableKey.A, false, false, true, focusNext);
					focusNext = false;
					delayNext = true;

					Thread.sleep(keystrokeDelay);
					automatable.sendKey(AutomatableKey.DELETE, false, false, false, false);
				}

				for (char c : chars) {
					AutomatableKey key = AutomatableKey.fromChar(c);
					// Shift comes only from Character.isUpperCase, so for characters such as '!'
					// shift is false whatever key fromChar maps them to.
					boolean shift = Character.isUpperCase(c);

					if (delayNext) {
						Thread.sleep(keystrokeDelay);
					}

					automatable.sendKey(key, shift, false, false, focusNext);
					focusNext = false;
					delayNext = true;
				}

				// AUTOMATIC is turned into LOSE_FOCUS, and every other post action is passed
				// through unchanged.
				automatable
						.performPostAction(postAction != SetTextPostAction.AUTOMATIC ? postAction : SetTextPostAction.LOSE_FOCUS);
				return null;
			}
		}, operationId, timeout, false);
	}

	@Override
	public Object getValue(final ProxyNodeReference element, final String target, UUID operationId, Long timeout)
			throws RemoteException {

		// A NodeList result is reduced to its first item, and an empty list gives null because DOM
		// item returns null when out of range. An element yields its automatable's value, and any
		// other node yields its DOM node value. Non-node results such as strings or numbers are
		// returned unchanged.
		return executeOperation(new OperationExecutable<Object, Object>() {
			@Override
			Object evaluateTarget() throws Exception {
				Object evaluateResult = NodeManager.evaluate(target, element, false);
				return (evaluateResult instanceof NodeList) ? ((NodeList) evaluateResult).item(0) : evaluateResult;
			}

			@Override
			Object execute(Object evaluationResult) throws Exception {
				if (evaluationResult instanceof AutomationElement) {
					return ((AutomationElement) evaluationResult).getAutomatable().getValue();
				}

				if (evaluationResult instanceof Node) {
					return ((Node) evaluationResult).getNodeValue();
				}

				return evaluationResult;
			}
		}, operationId, timeout, true);
	}

	@Override
	public boolean checkTargetExists(final ProxyNodeReference element, final String target, UUID operationId,
			Long timeout) throws RemoteException {

		// All the work happens in evaluateTarget and execute merely passes the answer back.
		// Without an operation id it runs inline on the caller.
		return executeOperation(new OperationExecutable<Boolean, Boolean>() {
			@Override
			Boolean evaluateTarget() throws Exception {
				Node root = NodeManager.getNodeFromReference(element);
				return NodeManager.checkTargetExists(root, target);
			}

			@Override
			Boolean execute(Boolean exists) throws Exception {
				return exists;
			}
		}, operationId, timeout, false);
	}

	@Override
	public void waitForTarget(final ProxyNodeReference element, final String target, final float maxWait,
			final XPathWaitType waitType, final String targetValue, UUID operationId) throws RemoteException {

		// All the waiting happens in evaluateTarget, with maxWait passed to
		// NodeManager.waitForTarget. No executeOperation timeout is given, so it can only be cut
		// short by cancellation, which needs an operation id.
		executeOperation(new OperationExecutable<Object, Object>() {
			@Override
			Node evaluateTarget() throws Exception {
				Node node = NodeManager.getNodeFromReference(element);
				NodeManager.waitForTarget(node, target, maxWait, waitType, targetValue);
				return null;
			}

			@Override
			Object execute(Object t) throws Exception {
				return null;
			}
		}, operationId, null, false);
	}

	@Override
	public void registerNodeCaptureReceiver(INodeCaptureReceiver receiver, boolean captureXPaths,
			boolean optimizeCapturedXPaths, boolean suppressGlassPanes) throws RemoteException {
		// The suppressGlassPanes flag is only forwarded on the AWT path, because the SWT
		// registration takes no such argument.
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.registerNodeCaptureReceiver(receiver, captureXPaths, optimizeCapturedXPaths,
					suppressGlassPanes);
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.registerNodeCaptureReceiver(receiver, captureXPaths, optimizeCapturedXPaths);
		}
	}

	@Override
	public void unregisterNodeCaptureReceiver(INodeCaptureReceiver receiver) throws RemoteException {
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.unregisterNodeCaptureReceiver(receiver);
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.unregisterNodeCaptureReceiver(receiver);
		}
	}

	@Override
	public void registerEventRecever(IRemoteEventReceiver receiver, boolean optimizeXPaths, boolean captureXmlSnapshots,
			boolean suppressGlassPanes) throws RemoteException {
		// As with node capture, suppressGlassPanes reaches only the AWT registration, and an app
		// of neither type registers nothing.
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.registerEventRecever(receiver, optimizeXPaths, captureXmlSnapshots, suppressGlassPanes);
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.registerEventRecever(receiver, optimizeXPaths, captureXmlSnapshots);
		}
	}

	@Override
	public void unregisterEventReceiver(IRemoteEventReceiver receiver) throws RemoteException {
		if (AppType.getDetectedAppType() == AppType.AWT) {
			AwtEventCapture.unregisterEventReceiver(receiver);
		} else if (AppType.getDetectedAppType() == AppType.SWT) {
			SwtEventCapture.unregisterEventReceiver(receiver);
		}
	}

	/**
	 * The two phases of an operation: evaluateTarget resolves what to act on and its result is
	 * passed to execute. The default evaluateTarget returns null, for operations that do their own
	 * lookup inside execute.
	 */
	private abstract class OperationExecutable<R, T> {
		abstract R execute(T evaluated) throws Exception;

		T evaluateTarget() throws Exception {
			return null;
		}
	}

	/**
	 * Shares the focus-or-lookup target resolution used by sendKey, so keyboard operations only
	 * implement execute.
	 */
	private abstract class KeyboardOperationExecutable extends OperationExecutable<Object, Automatable> {
		private final String target;
		private final ProxyNodeReference element;

		public KeyboardOperationExecutable(String target, ProxyNodeReference element) {
			super();
			this.target = target;
			this.element = element;
		}
		
		@Override
		Automatable evaluateTarget() throws Exception {
			// With no target and no element, the component with keyboard focus is used, and the
			// operation fails when nothing has focus.
			if (target == null && element == null) {
				Automatable automatable = getKeyboardFocusAutomatable();
				if (automatable != null) {
					return automatable;
				} else {
					throw new Exception("No UI component is in focus.");
				}
			} else {
				return NodeManager.getComponent(element, target);
			}
		}
	}
}
