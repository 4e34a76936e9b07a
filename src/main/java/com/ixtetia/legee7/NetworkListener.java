package com.ixtetia.legee7;

/**
 * Phone connectivity callbacks that EltadorApplication sends to the screen registered through
 * setNetworkListener. They arrive on the main thread, only when the connection state changes.
 */
public interface NetworkListener {
    void phoneOnline();

    void phoneOffline();

    void sessionInvalid();
}
