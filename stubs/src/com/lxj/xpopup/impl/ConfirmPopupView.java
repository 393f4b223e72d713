// Stand-in for XPopup's ConfirmPopupView (com.lxj.xpopup.impl), written from the app's callers: a
// centred box with a title, a message, and cancel / confirm buttons. Confirm tells the listener, then
// closes the popup when popupInfo.autoDismiss; cancel closes it.
package com.lxj.xpopup.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lxj.xpopup.core.CenterPopupView;
import com.lxj.xpopup.interfaces.OnConfirmListener;

public class ConfirmPopupView extends CenterPopupView {

    public ConfirmPopupView(Context context, String title, String content, final OnConfirmListener confirmListener) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackgroundColor(Color.WHITE);
        box.setPadding(pad, pad, pad, pad / 2);

        TextView titleView = new TextView(context);
        // A null or empty title still takes a row here, whereas XPopup hides its title view when
        // the title is empty.
        titleView.setText(title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(18);
        titleView.setGravity(Gravity.CENTER);
        box.addView(titleView);

        TextView contentView = new TextView(context);
        contentView.setText(content);
        contentView.setTextColor(0xFF333333);
        contentView.setPadding(0, pad, 0, pad);
        contentView.setGravity(Gravity.CENTER);
        box.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        TextView cancel = button(context, "取消", 0xFF666666, pad);
        TextView confirm = button(context, "确定", 0xFF1E88E5, pad);
        buttons.addView(cancel);
        buttons.addView(confirm);
        box.addView(buttons);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
                if (Boolean.TRUE.equals(popupInfo.autoDismiss)) {
                    dismiss();
                }
            }
        });

        int width = (int) (280 * density);
        addView(box, new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    private static TextView button(Context context, String text, int color, int pad) {
        TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setPadding(pad, pad / 2, pad, pad / 2);
        button.setClickable(true);
        return button;
    }

    @Override
    protected int getImplLayoutId() {
        // Returns 0, so nothing is inflated and the box built in the constructor is the only
        // content, whereas XPopup's version returns its own confirm layout.
        return 0;
    }
}
