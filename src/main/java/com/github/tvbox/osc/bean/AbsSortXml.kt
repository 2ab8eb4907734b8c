package com.github.tvbox.osc.bean

/** A site's home answer: its sort classes and a list of videos. */
class AbsSortXml {
    var classes: MovieSort? = null
    var list: Movie? = null
}
