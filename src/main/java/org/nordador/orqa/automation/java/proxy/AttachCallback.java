package org.nordador.orqa.automation.java.proxy;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Bound by the agent as "attachCallback" in the launcher's registry, so the launcher learns the
 * outcome of an attach and the details of the JVM it attached to.
 */
public interface AttachCallback extends Remote {

    /**
     * Read together with getAttachFailureReason and getError to tell a refusal from a failure.
     */
    boolean getAttachSucceeded() throws RemoteException;

    /**
     * Null unless the agent declined to attach, e.g. when no window matched --windowName.
     */
    String getAttachFailureReason() throws RemoteException;

    /**
     * The error caught while attaching, or null.
     */
    Throwable getError() throws RemoteException;

    /**
     * Names from the JVM the agent runs in, read at call time.
     */
    List<String> getWindowNames() throws RemoteException;

    String getJavaHome() throws RemoteException;

    String getWorkingDir() throws RemoteException;
}
