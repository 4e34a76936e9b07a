package com.ixtetia.legee7;

/**
 * Calls from an Eltador map engine to the screen that owns it.
 */
public interface EltadorListener {
    void showProgress(String sMessage, int nTimeOut);

    void hideProgress();

    void eltadorReadyForNextTask();

    void eltadorReadyForSave();

    /**
     * The map or robot changed and the view should be redrawn.
     */
    default void eltadorUpdateView() {
    }

    /**
     * A finished map with this time stamp may be saved; the screen asks the user.
     */
    default void eltadorReadyForAsk(String sTimeStamp) {
    }

    /**
     * The robot is cleaning, so the screen can start asking for the dynamic map.
     */
    default void eltadorReadyForDynamic() {
    }
}
