/*
 * Runnable that calls onEvent on the listener of the given server thread's server, on whichever
 * thread runs it.
 */
package unnamed;

public final class OwnerTaskRunnable implements Runnable {
    public final UdpLbxServer.ServerThread task;

    final public void run() {
        task.server.listener.onEvent();
    }

    public OwnerTaskRunnable(UdpLbxServer.ServerThread task) {
        this.task = task;
    }
}
