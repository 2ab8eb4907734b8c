// Stand-in for the TvRecyclerView library's linear layout manager.
package com.owen.tvrecyclerview.widget;

import androidx.recyclerview.widget.LinearLayoutManager;

public class V7LinearLayoutManager extends LinearLayoutManager {
    public V7LinearLayoutManager(int orientation) {
        super(null, orientation, false);
    }
}
