// Stand-in for the 2.x BaseRecyclerViewAdapterHelper adapter: one item layout, click and long
// click listeners, and load-more (asks for more when a row near the end is bound).
package com.chad.library.adapter.base;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {
    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    private static final int LOAD_IDLE = 0, LOAD_LOADING = 1, LOAD_FAIL = 2, LOAD_END = 3;

    private final int layoutResId;
    protected List<T> mData;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView loadMoreRecyclerView;
    private LoadMoreView loadMoreView;
    private boolean loadMoreEnabled = false;
    private int loadMoreStatus = LOAD_IDLE;
    private int preLoadNumber = 1;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        this.mData = data == null ? new ArrayList<>() : data;
    }

    protected abstract void convert(K helper, T item);

    /** Binds a partial change; without payload handling the whole row binds again. */
    protected void convertPayloads(K helper, T item, List<Object> payloads) {
        convert(helper, item);
    }

    public List<T> getData() { return mData; }

    public T getItem(int position) {
        return position >= 0 && position < mData.size() ? mData.get(position) : null;
    }

    /**
     * Counts data rows only, while the library also counts header, footer, empty-view and
     * load-more rows, so this stub never shows a footer or the LoadMoreView it stores.
     */
    @Override
    public int getItemCount() { return mData.size(); }

    public void setNewData(List<T> data) {
        mData = data == null ? new ArrayList<>() : data;
        loadMoreStatus = LOAD_IDLE;
        if (loadMoreListener != null) loadMoreEnabled = true;
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int start = mData.size();
        mData.addAll(newData);
        notifyItemRangeInserted(start, newData.size());
    }

    public void remove(int position) {
        if (position < 0 || position >= mData.size()) return;
        mData.remove(position);
        notifyItemRemoved(position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) { onItemClickListener = listener; }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) { onItemLongClickListener = listener; }

    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        loadMoreRecyclerView = recyclerView;
        loadMoreEnabled = true;
    }

    public LoadMoreView getLoadMoreView() { return loadMoreView; }

    public void setLoadMoreView(LoadMoreView view) { loadMoreView = view; }

    public void setPreLoadNumber(int number) { if (number > 1) preLoadNumber = number; }

    public void setEnableLoadMore(boolean enable) {
        loadMoreEnabled = enable && loadMoreListener != null;
        if (enable) loadMoreStatus = LOAD_IDLE;
    }

    public void loadMoreComplete() { loadMoreStatus = LOAD_IDLE; }

    /**
     * With no footer row there is no tap-to-retry as in the library, so a failed load stays failed
     * until setEnableLoadMore(true) or setNewData resets the status.
     */
    public void loadMoreFail() { loadMoreStatus = LOAD_FAIL; }

    public void loadMoreEnd() { loadMoreStatus = LOAD_END; }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        // Always builds a plain BaseViewHolder and casts it to K, where the library creates the
        // subclass K by reflection.
        @SuppressWarnings("unchecked") K holder = (K) new BaseViewHolder(view);
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                onItemClickListener.onItemClick(this, v, position);
            }
        });
        view.setOnLongClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            return onItemLongClickListener != null && position != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(this, v, position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        convert(holder, mData.get(position));
        autoLoadMore(position);
    }

    @Override
    public void onBindViewHolder(K holder, int position, List<Object> payloads) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position);
        } else {
            convertPayloads(holder, mData.get(position), payloads);
        }
    }

    private void autoLoadMore(int position) {
        if (!loadMoreEnabled || loadMoreStatus != LOAD_IDLE || mData.isEmpty()) return;
        if (position < getItemCount() - preLoadNumber) return;
        loadMoreStatus = LOAD_LOADING;
        RecyclerView rv = loadMoreRecyclerView;
        if (rv != null) {
            rv.post(loadMoreListener::onLoadMoreRequested);
        } else {
            loadMoreListener.onLoadMoreRequested();
        }
    }
}
