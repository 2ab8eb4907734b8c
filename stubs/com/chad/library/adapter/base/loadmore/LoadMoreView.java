// Stand-in for the 2.x BaseRecyclerViewAdapterHelper load-more view: names the footer layout.
package com.chad.library.adapter.base.loadmore;

public abstract class LoadMoreView {
    public abstract int getLayoutId();
}
