package com.github.tvbox.osc.bean

/** One watch-history row. */
class HistoryRecord {
    var id: String? = null
    var sourceKey: String? = null
    var name: String? = null
    var pic: String? = null
    var note: String? = null
    var playNote: String? = null
    var position = 0L
    var duration = 0L

    /** Watched share in percent, 0 when the length is unknown. */
    fun computeProgressPct(): Int =
        if (duration <= 0) 0 else (position * 100 / duration).toInt().coerceIn(0, 100)
}
