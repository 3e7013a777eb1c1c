package org.nordador.orqa.automation.java.common;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * Allows for dynamically named random ports to be used instead of static ones when using RMI.
 */
@SuppressWarnings("nls")
public class RmiRegistryController {

	/**
	 * Shared as both the client and server socket factory of the registry.
	 */
	private final RMILoopbackSocketFactory socketFactory;
	private final Registry registry;
	private Integer registryPort;

	/**
	 * Create Controller with a Started RMI Registry.
	 *
	 * @throws RemoteException
	 */
	public RmiRegistryController() throws RemoteException {
		// Process-wide setting that makes exported stubs advertise the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// The registry is created on port 0, so the operating system picks a free port. The port
		// actually bound is recorded here, and each later server socket from this factory
		// overwrites it.
		socketFactory = new RMILoopbackSocketFactory() {

			@Override
			public ServerSocket createServerSocket(int port) throws IOException {
				ServerSocket socket = super.createServerSocket(port);
				registryPort = socket.getLocalPort();
				return socket;
			}

		};
		registry = LocateRegistry.createRegistry(0, socketFactory, socketFactory);
	}

	/**
	 * Stop the RMI Registry for this controller.
	 */
	public void stopRMIRegistry() {
		/* Unbind all bound items from the registry */
		try {
			// Everything is unbound before the registry is unexported. Any failure ends unbinding,
			// but the steps below still run.
			for (String binding : registry.list()) {
				Naming.unbind(getBindingUrl(binding, registryPort));
			}
		} catch (Exception e) {
			// ignore
		}

		/* Remove the registry entirely */
		try {
			// Forced unexport, even if calls are in progress.
			UnicastRemoteObject.unexportObject(registry, true);
		} catch (Exception e2) {
			// ignore
		}

		/* Close any open sockets associated with the registry */
		socketFactory.closeAllOpenSockets();
	}

	/**
	 * @return the port this controller's registry is listening on.
	 */
	public int getRegistryPort() {
		// Unboxing; this throws NullPointerException if no server socket was ever created.
		return registryPort;
	}

	private static String getBindingUrl(String bindingName, int port) {
		return "rmi://localhost:" + port + "/" + bindingName;
	}

	/**
	 * Bind the remote object to the given name. Behaves like Naming#rebind(URL, Remote) except it allows the use of a
	 * random non-reserved port to be used. Use getRegistryPort and RmiRegistryController#lookup.
	 *
	 * @param bindingName
	 * @param bindingPort
	 * @param remote
	 * @throws RemoteException
	 * @throws MalformedURLException
	 */
	public static void bind(String bindingName, int bindingPort, Remote remote)
			throws RemoteException, MalformedURLException {
		// Rebind replaces any object already bound to this name instead of failing.
		Naming.rebind(getBindingUrl(bindingName, bindingPort), remote);
	}

	/**
	 * Lookup the Remote object with that name. Behaves like Naming#lookup(String name) except it allows the use of a
	 * random non-reserved port to be used. Use getRegistryPort and RmiRegistryController#lookup.
	 *
	 * @param bindingName
	 * @param bindingPort
	 * @throws RemoteException
	 * @throws MalformedURLException
	 * @throws NotBoundException
	 */
	public static Remote lookup(String bindingName, int bindingPort)
			throws RemoteException, MalformedURLException, NotBoundException {
		return Naming.lookup(getBindingUrl(bindingName, bindingPort));
	}

	/**
	 * Unbind the remote object. Behaves like Naming#unbind(URL) except it allows the use of a random non-reserved port
	 * to be used. Use getRegistryPort and RmiRegistryController#unbind.
	 *
	 * @param bindingName
	 * @param bindingPort
	 * @throws RemoteException
	 * @throws MalformedURLException
	 * @throws NotBoundException
	 */
	public static void unbind(String bindingName, int bindingPort)
			throws RemoteException, MalformedURLException, NotBoundException {
		Naming.unbind(getBindingUrl(bindingName, bindingPort));
	}
}
