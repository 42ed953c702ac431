package app.overlay.connection;

/**
 * Tells whether the current panorama is being made from terrain fetched online (ONLINE) or from
 * stored areas (OFFLINE). The generator's RenderCallback sets the type; the UI reads it to choose the
 * progress text and the analytics event names.
 */
public class ConnectionMonitor {

    /** The ordinals are read by MainActivity: 0 shows the download text, 1 the render text. */
    public enum ConnectionType {
        ONLINE, OFFLINE
    }

    public interface Listener {
    }

    public final boolean pendingUpdate;
    public volatile ConnectionType type = ConnectionType.ONLINE;
    public Listener listener;

    public ConnectionMonitor(boolean pendingUpdate) {
        this.pendingUpdate = pendingUpdate;
    }

    public ConnectionType getConnectionType() {
        return type;
    }

    public void setConnectionType(ConnectionType type) {
        this.type = type;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
