// Stand-in for XPopup's BasePopupView (com.lxj.xpopup.core), written from the app's callers: a popup
// laid over the activity's content. Its content (the getImplLayoutId() layout) is inflated when the
// popup is created, show() adds it over the activity's content view and runs onCreate() the first
// time, dismiss() removes it again.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    public PopupInfo popupInfo = new PopupInfo();
    private boolean created;

    public BasePopupView(Context context) {
        super(context);
        // The dimmed backdrop takes the touches meant for the screen below.
        setClickable(true);
        int layoutId = getImplLayoutId();
        if (layoutId != 0) {
            addView(LayoutInflater.from(context).inflate(layoutId, this, false));
        }
    }

    protected abstract int getImplLayoutId();

    /** Runs once, the first time the popup is shown; its views are in place by then. */
    protected void onCreate() {
    }

    /** The widest the content may be, in pixels; 0 = no limit. */
    protected int getMaxWidth() {
        return 0;
    }

    /** Where the content sits on the screen; each kind of popup places it its own way. */
    void placeContent(LayoutParams lp) {
    }

    public BasePopupView show() {
        if (getParent() != null) {
            return this;
        }
        Activity activity = findActivity(getContext());
        if (activity == null) {
            throw new IllegalStateException("a popup needs an Activity context to be shown");
        }
        ViewGroup root = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        setBackgroundColor(Boolean.TRUE.equals(popupInfo.hasShadowBg) ? 0x7F000000 : Color.TRANSPARENT);
        View content = getChildAt(0);
        if (content != null) {
            LayoutParams lp = (LayoutParams) content.getLayoutParams();
            placeContent(lp);
            content.setLayoutParams(lp);
        }
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (!created) {
            created = true;
            onCreate();
        }
        return this;
    }

    public void dismiss() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(this);
        }
    }

    /** true before the first show() and after dismiss(). */
    public boolean isDismiss() {
        return getParent() == null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int maxWidth = getMaxWidth();
        View content = getChildAt(0);
        if (maxWidth > 0 && content != null && content.getMeasuredWidth() > maxWidth) {
            content.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
        }
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
