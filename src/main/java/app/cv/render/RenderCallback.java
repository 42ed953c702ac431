package app.cv.render;

import app.overlay.connection.ConnectionMonitor;

/**
 * The generator's report to the UI side: ONLINE while it fetches terrain, OFFLINE when it renders
 * from stored areas.
 */
public class RenderCallback {

    public final ConnectionMonitor monitor;

    public RenderCallback(ConnectionMonitor monitor) {
        this.monitor = monitor;
    }

    public void onDownloadStarted() {
        if (monitor != null) monitor.setConnectionType(ConnectionMonitor.ConnectionType.ONLINE);
    }

    public void onRenderStarted() {
        if (monitor != null) monitor.setConnectionType(ConnectionMonitor.ConnectionType.OFFLINE);
    }
}
