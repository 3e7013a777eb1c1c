package org.nordador.orqa.automation.java.common;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * RMI socket factory whose server sockets listen on 127.0.0.1 only, so remote objects exported
 * with it cannot be reached from other machines. It travels inside exported stubs as their client
 * socket factory.
 */
public class RMILoopbackSocketFactory implements RMIClientSocketFactory, RMIServerSocketFactory, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Sockets created by this instance. Weak keys let sockets that RMI has dropped be collected;
	 * transient because sockets cannot be serialized, so a deserialized copy starts a new set.
	 */
	private transient Set<Closeable> openSockets;

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return track(new ServerSocket(port, 0, InetAddress.getByName("127.0.0.1")));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// Client sockets connect to whatever host the stub names; only server sockets are limited
		// to loopback.
		return track(new Socket(host, port));
	}

	/**
	 * Closes every socket this factory created that is still referenced; failures are ignored.
	 */
	public void closeAllOpenSockets() {
		ArrayList<Closeable> sockets;
		synchronized (this) {
			if (openSockets == null) {
				return;
			}
			// Copied and cleared under the lock, then closed outside it, so a slow close does not
			// hold up track.
			sockets = new ArrayList<Closeable>(openSockets);
			openSockets.clear();
		}
		for (Closeable socket : sockets) {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private synchronized <T extends Closeable> T track(T socket) {
		if (openSockets == null) {
			openSockets = Collections.newSetFromMap(new WeakHashMap<Closeable, Boolean>());
		}
		openSockets.add(socket);
		return socket;
	}
}
