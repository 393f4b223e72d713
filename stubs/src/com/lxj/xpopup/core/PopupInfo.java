// Stand-in for XPopup's PopupInfo (com.lxj.xpopup.core), written from the app's callers: the
// settings a popup is shown with, filled by XPopup.Builder.
package com.lxj.xpopup.core;

import com.lxj.xpopup.enums.PopupPosition;

public class PopupInfo {
    /** Whether confirming also closes the popup. */
    public Boolean autoDismiss = true;
    /** Whether the screen behind the popup is dimmed. */
    public Boolean hasShadowBg = true;
    public Boolean hasStatusBarShadow = false;
    /** The side a drawer popup opens from. */
    public PopupPosition popupPosition = PopupPosition.Left;
}
