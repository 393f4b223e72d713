// Stand-in for PictureSelector's ToastManage (com.luck.picture.lib.tools), missing from the served
// v2.7.3-rc05, written from the app's callers: shows a short toast.
package com.luck.picture.lib.tools;

import android.content.Context;
import android.widget.Toast;

public final class ToastManage {
    private ToastManage() {
    }

    public static void s(Context context, String text) {
        Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }
}
