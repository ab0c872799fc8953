package com.dr102.callback;

/**
 * Button press of a one-button alert (BaseActivity.showDialogWithCallback).
 */
public interface ActionCallback {
    /**
     * Called when the alert's only button is pressed.
     */
    void onAction();
}
