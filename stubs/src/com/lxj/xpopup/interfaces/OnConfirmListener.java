// Stand-in for XPopup's OnConfirmListener (com.lxj.xpopup.interfaces), written from the app's
// callers: told when the user confirms a popup.
package com.lxj.xpopup.interfaces;

public interface OnConfirmListener {
    void onConfirm();
}
