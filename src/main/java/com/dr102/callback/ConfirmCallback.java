package com.dr102.callback;

/**
 * Answer of a two-button confirm dialog (BaseActivity.showConfirmDialog).
 */
public interface ConfirmCallback {
    /**
     * Called when the dialog is confirmed.
     */
    void onConfirm();

    /**
     * Called when the dialog is declined.
     */
    void onCancel();
}
