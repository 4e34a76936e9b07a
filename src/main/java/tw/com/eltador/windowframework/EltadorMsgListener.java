package tw.com.eltador.windowframework;

/**
 * Job and power notices of the window robot. While the app is in the background they go here;
 * in the foreground the device's ELTADORDeviceListener shows them.
 */
public interface EltadorMsgListener {
    boolean isOnBackground();

    void showJobFinished();

    void showJobStop();

    void showPowerCableDisconnect();
}
