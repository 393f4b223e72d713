// Stand-in for XPopup's DrawerPopupView (com.lxj.xpopup.core), written from the app's callers: a
// popup whose content runs the full height of the screen along one side (popupInfo.popupPosition).
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;

import com.lxj.xpopup.enums.PopupPosition;

public abstract class DrawerPopupView extends BasePopupView {
    public DrawerPopupView(Context context) {
        super(context);
    }

    @Override
    void placeContent(LayoutParams lp) {
        lp.gravity = popupInfo.popupPosition == PopupPosition.Right ? Gravity.END : Gravity.START;
        lp.height = LayoutParams.MATCH_PARENT;
    }
}
