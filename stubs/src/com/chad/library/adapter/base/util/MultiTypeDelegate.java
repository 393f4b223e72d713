// Stand-in for BRVAH 2.x's MultiTypeDelegate (com.chad.library.adapter.base.util), written from the
// app's callers: maps each item to a view type and each view type to the layout it inflates.
package com.chad.library.adapter.base.util;

import android.util.SparseIntArray;

public abstract class MultiTypeDelegate<T> {
    private final SparseIntArray layouts = new SparseIntArray();

    protected abstract int getItemType(T t);

    public MultiTypeDelegate<T> registerItemType(int type, int layoutResId) {
        layouts.put(type, layoutResId);
        return this;
    }

    /** The view type of an item (used by BaseQuickAdapter). */
    public final int typeOf(T item) {
        return getItemType(item);
    }

    /** The layout registered for a view type (used by BaseQuickAdapter). */
    public final int layoutOf(int viewType) {
        int layout = layouts.get(viewType, 0);
        if (layout == 0) {
            throw new IllegalStateException("no layout registered for item type " + viewType);
        }
        return layout;
    }
}
