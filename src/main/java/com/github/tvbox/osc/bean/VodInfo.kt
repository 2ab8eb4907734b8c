package com.github.tvbox.osc.bean

/** What the player saves of a video being watched. */
class VodInfo {
    var id: String? = null
    var name: String? = null
    var pic: String? = null
    var note: String? = null
    var playNote: String? = null
    var position = 0L
    var duration = 0L
}
