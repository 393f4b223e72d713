// Stand-in for XPopup's OnCancelListener (com.lxj.xpopup.interfaces), written from the app's
// callers: told when the user cancels a popup.
package com.lxj.xpopup.interfaces;

public interface OnCancelListener {
    void onCancel();
}
