// Stand-in for BRVAH 2.x's BaseQuickAdapter (com.chad.library.adapter.base), written from the app's
// callers: a RecyclerView adapter over a list of items with a header and a footer container, an
// empty view, a load-more row, multi-type layouts, item clicks and child-view clicks.
package com.chad.library.adapter.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.util.MultiTypeDelegate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Lays rows out in a fixed order: one row for the header container, one per item, one row for the
 * footer container, then a load-more row once a load-more listener is set and there are items. The
 * header and footer rows exist only while their container has children. When there are no items
 * and an empty view is set, the empty row replaces all of these, with header and footer kept only
 * under setHeaderAndEmpty. Positions passed to convert, the click listeners and the span lookup
 * are item indexes, with the header row subtracted.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int HEADER_VIEW = 0x10000111;
    private static final int LOADING_VIEW = 0x10000222;
    private static final int FOOTER_VIEW = 0x10000333;
    private static final int EMPTY_VIEW = 0x10000555;

    protected Context mContext;
    private final int mLayoutResId;
    private List<T> mData;

    private LinearLayout mHeaderLayout;
    private LinearLayout mFooterLayout;
    private FrameLayout mEmptyLayout;
    private boolean mHeaderAndEmpty;

    private RequestLoadMoreListener mLoadMoreListener;
    private RecyclerView mLoadMoreRecyclerView;
    private boolean mLoading;
    private boolean mLoadMoreEnd;
    private boolean mLoadMoreFail;

    private SpanSizeLookup mSpanSizeLookup;
    private MultiTypeDelegate<T> mMultiTypeDelegate;
    private OnItemClickListener mOnItemClickListener;
    private OnItemChildClickListener mOnItemChildClickListener;

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface SpanSizeLookup {
        int getSpanSize(GridLayoutManager gridLayoutManager, int position);
    }

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        mLayoutResId = layoutResId;
        // Copies the given list here and in setNewData, unlike BRVAH, which keeps the caller's
        // list as its data, so later changes to the passed list never reach this adapter.
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
    }

    public BaseQuickAdapter(List<T> data) {
        this(0, data);
    }

    public BaseQuickAdapter(int layoutResId) {
        this(layoutResId, null);
    }

    protected abstract void convert(K helper, T item);

    // ---- data ----

    public List<T> getData() {
        return mData;
    }

    public T getItem(int position) {
        if (position >= 0 && position < mData.size()) {
            return mData.get(position);
        }
        return null;
    }

    /** Replaces the items (null = none) and lets load-more ask again. */
    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : new ArrayList<T>(data);
        mLoading = false;
        mLoadMoreEnd = false;
        mLoadMoreFail = false;
        notifyDataSetChanged();
    }

    public void addData(T item) {
        boolean wasEmpty = mData.isEmpty();
        mData.add(item);
        if (wasEmpty) {
            notifyDataSetChanged();
        } else {
            notifyItemInserted(getHeaderLayoutCount() + mData.size() - 1);
        }
    }

    public void addData(Collection<? extends T> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        boolean wasEmpty = mData.isEmpty();
        int start = mData.size();
        mData.addAll(items);
        if (wasEmpty) {
            notifyDataSetChanged();
        } else {
            notifyItemRangeInserted(getHeaderLayoutCount() + start, items.size());
        }
    }

    // ---- header, footer, empty view ----

    public LinearLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    public LinearLayout getFooterLayout() {
        return mFooterLayout;
    }

    public void addHeaderView(View header) {
        if (mHeaderLayout == null) {
            mHeaderLayout = newContainer(header.getContext());
        }
        detach(header);
        mHeaderLayout.addView(header);
        notifyDataSetChanged();
    }

    public void addFooterView(View footer) {
        if (mFooterLayout == null) {
            mFooterLayout = newContainer(footer.getContext());
        }
        detach(footer);
        mFooterLayout.addView(footer);
        notifyDataSetChanged();
    }

    /** The view shown in place of the rows while there are no items. */
    public void setEmptyView(int layoutResId, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        if (mEmptyLayout == null) {
            // Params only once: the RecyclerView keeps its holder in them while the empty row is shown.
            mEmptyLayout = new FrameLayout(view.getContext());
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int height = lp != null ? lp.height : ViewGroup.LayoutParams.MATCH_PARENT;
            mEmptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
        mEmptyLayout.removeAllViews();
        mEmptyLayout.addView(view);
        notifyDataSetChanged();
    }

    /** true: the header (and footer) stay visible together with the empty view. */
    public void setHeaderAndEmpty(boolean isHeadAndEmpty) {
        mHeaderAndEmpty = isHeadAndEmpty;
        notifyDataSetChanged();
    }

    private static LinearLayout newContainer(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }

    // ---- load more ----

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        mLoadMoreListener = listener;
        mLoadMoreRecyclerView = recyclerView;
        mLoading = false;
        mLoadMoreEnd = false;
        mLoadMoreFail = false;
        notifyDataSetChanged();
    }

    /** The requested page has arrived: the load-more row may ask again. */
    public void loadMoreComplete() {
        mLoading = false;
        if (getLoadMoreCount() == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /** The requested page failed: the row says so and asks again only when tapped. */
    public void loadMoreFail() {
        mLoading = false;
        mLoadMoreFail = true;
        if (getLoadMoreCount() == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    /** There is nothing more to load: the row says so and asks no more until setNewData. */
    public void loadMoreEnd() {
        mLoading = false;
        mLoadMoreEnd = true;
        if (getLoadMoreCount() == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
    }

    // ---- types, clicks ----

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    public void setMultiTypeDelegate(MultiTypeDelegate<T> multiTypeDelegate) {
        mMultiTypeDelegate = multiTypeDelegate;
    }

    public MultiTypeDelegate<T> getMultiTypeDelegate() {
        return mMultiTypeDelegate;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public final OnItemClickListener getOnItemClickListener() {
        return mOnItemClickListener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        mOnItemChildClickListener = listener;
    }

    public final OnItemChildClickListener getOnItemChildClickListener() {
        return mOnItemChildClickListener;
    }

    void dispatchItemChildClick(View view, int adapterPosition) {
        if (mOnItemChildClickListener != null) {
            mOnItemChildClickListener.onItemChildClick(this, view, adapterPosition - getHeaderLayoutCount());
        }
    }

    // ---- row layout ----

    private int getHeaderLayoutCount() {
        return mHeaderLayout != null && mHeaderLayout.getChildCount() > 0 ? 1 : 0;
    }

    private int getFooterLayoutCount() {
        return mFooterLayout != null && mFooterLayout.getChildCount() > 0 ? 1 : 0;
    }

    private boolean showsEmptyView() {
        return mData.isEmpty() && mEmptyLayout != null && mEmptyLayout.getChildCount() > 0;
    }

    private int getLoadMoreCount() {
        return mLoadMoreListener != null && !mData.isEmpty() ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        if (showsEmptyView()) {
            int count = 1;
            if (mHeaderAndEmpty) {
                // Keeps the footer row with the empty view as well as the header, unlike BRVAH,
                // where setHeaderAndEmpty keeps only the header and the footer needs
                // setHeaderFooterEmpty.
                count += getHeaderLayoutCount() + getFooterLayoutCount();
            }
            return count;
        }
        return getHeaderLayoutCount() + mData.size() + getFooterLayoutCount() + getLoadMoreCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmptyView()) {
            boolean header = mHeaderAndEmpty && getHeaderLayoutCount() == 1;
            if (header && position == 0) {
                return HEADER_VIEW;
            }
            if (position == (header ? 1 : 0)) {
                return EMPTY_VIEW;
            }
            return FOOTER_VIEW;
        }
        int headers = getHeaderLayoutCount();
        if (position < headers) {
            return HEADER_VIEW;
        }
        int index = position - headers;
        if (index < mData.size()) {
            if (mMultiTypeDelegate != null) {
                return mMultiTypeDelegate.typeOf(mData.get(index));
            }
            return 0;
        }
        index -= mData.size();
        if (index < getFooterLayoutCount()) {
            return FOOTER_VIEW;
        }
        return LOADING_VIEW;
    }

    private static boolean isFixedViewType(int type) {
        return type == HEADER_VIEW || type == FOOTER_VIEW || type == EMPTY_VIEW || type == LOADING_VIEW;
    }

    @SuppressWarnings("unchecked")
    private K newHolder(View view) {
        // Always builds a plain BaseViewHolder cast to K, unlike BRVAH, which creates the subclass
        // K by reflection, so an adapter typed with a BaseViewHolder subclass gets a
        // ClassCastException where a holder is used as that subclass.
        BaseViewHolder holder = new BaseViewHolder(view);
        holder.adapter = this;
        return (K) holder;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        switch (viewType) {
            case HEADER_VIEW:
                detach(mHeaderLayout);
                return newHolder(mHeaderLayout);
            case FOOTER_VIEW:
                detach(mFooterLayout);
                return newHolder(mFooterLayout);
            case EMPTY_VIEW:
                detach(mEmptyLayout);
                return newHolder(mEmptyLayout);
            case LOADING_VIEW: {
                // The load-more row is a plain TextView with fixed text for loading, failed and
                // ended, unlike BRVAH, whose row comes from a LoadMoreView layout that
                // setLoadMoreView can replace.
                TextView row = new TextView(mContext);
                row.setGravity(Gravity.CENTER);
                int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return newHolder(row);
            }
            default: {
                int layout = mMultiTypeDelegate != null ? mMultiTypeDelegate.layoutOf(viewType) : mLayoutResId;
                View view = LayoutInflater.from(mContext).inflate(layout, parent, false);
                final K holder = newHolder(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = holder.getAdapterPosition();
                        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                            mOnItemClickListener.onItemClick(BaseQuickAdapter.this, v, position - getHeaderLayoutCount());
                        }
                    }
                });
                return holder;
            }
        }
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        int type = holder.getItemViewType();
        if (type == LOADING_VIEW) {
            bindLoadMoreRow((TextView) holder.itemView);
            return;
        }
        if (isFixedViewType(type)) {
            return;
        }
        convert(holder, getItem(position - getHeaderLayoutCount()));
    }

    private void bindLoadMoreRow(final TextView row) {
        row.setOnClickListener(null);
        if (mLoadMoreFail) {
            row.setText("加载失败，点击重试");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLoadMoreFail = false;
                    bindLoadMoreRow(row);
                }
            });
            return;
        }
        if (mLoadMoreEnd) {
            row.setText("没有更多数据");
            return;
        }
        row.setText("正在加载...");
        if (mLoading || mLoadMoreListener == null) {
            return;
        }
        mLoading = true;
        // Asked after the layout pass that bound the row, so the listener may change the data.
        Runnable ask = new Runnable() {
            @Override
            public void run() {
                if (mLoadMoreListener != null) {
                    mLoadMoreListener.onLoadMoreRequested();
                }
            }
        };
        if (mLoadMoreRecyclerView != null) {
            mLoadMoreRecyclerView.post(ask);
        } else {
            new Handler(Looper.getMainLooper()).post(ask);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            final GridLayoutManager grid = (GridLayoutManager) manager;
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    if (isFixedViewType(type)) {
                        return grid.getSpanCount();
                    }
                    if (mSpanSizeLookup != null) {
                        return mSpanSizeLookup.getSpanSize(grid, position - getHeaderLayoutCount());
                    }
                    return 1;
                }
            });
        }
    }
}
