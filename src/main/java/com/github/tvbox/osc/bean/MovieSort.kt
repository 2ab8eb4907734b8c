package com.github.tvbox.osc.bean

import androidx.base.SortFilter

/** A site's sort classes. */
class MovieSort {
    var sortList: MutableList<SortData>? = null

    class SortData(var id: String? = null, var name: String? = null) {
        var filters: ArrayList<SortFilter>? = null

        /** Fills what a parser left null. */
        fun ensureDefaults() {
            if (name == null) name = ""
            if (filters == null) filters = ArrayList()
        }
    }
}
