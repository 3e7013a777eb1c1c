package org.nordador.orqa.automation.java.proxy;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.List;

import org.nordador.orqa.automation.java.common.RMILoopbackSocketFactory;

/**
 * The window names, java home and working directory are read when the launcher asks, so they also
 * work when the agent did not attach (the --appDetails mode).
 */
public class AttachCallbackImpl extends UnicastRemoteObject implements AttachCallback {

    private static final long serialVersionUID = 1L;

    /**
     * One static factory serves all instances; being Serializable, it travels to the launcher
     * inside the stub.
     */
    private static final RMILoopbackSocketFactory socketFactory = new RMILoopbackSocketFactory();

    private final boolean attached;
    private final String attachFailureReason;
    private final Throwable error;

    /**
     * Exported on an ephemeral port through the loopback socket factory, like AutomationProxyImpl,
     * so the callback listens only on the local machine.
     */
    public AttachCallbackImpl(boolean attached, String attachFailureReason, Throwable error) throws RemoteException {
        // Port 0 lets RMI pick a free port; the same factory provides both the client and the
        // server sockets.
        super(0, socketFactory, socketFactory);
        this.attached = attached;
        this.attachFailureReason = attachFailureReason;
        this.error = error;
    }

    @Override
    public boolean getAttachSucceeded() throws RemoteException {
        return attached;
    }

    @Override
    public String getAttachFailureReason() throws RemoteException {
        return attachFailureReason;
    }

    @Override
    public Throwable getError() throws RemoteException {
        // The Throwable is serialized to the launcher, so its class must be loadable there, unlike
        // a JavaAppException.
        return error;
    }

    @Override
    public List<String> getWindowNames() throws RemoteException {
        return ProxyAgent.getWindowNames();
    }

    @Override
    public String getJavaHome() throws RemoteException {
        return System.getProperty("java.home");
    }

    @Override
    public String getWorkingDir() throws RemoteException {
        return System.getProperty("user.dir");
    }
}
