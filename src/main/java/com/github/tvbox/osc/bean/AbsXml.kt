package com.github.tvbox.osc.bean

import com.thoughtworks.xstream.annotations.XStreamAlias

/** A site's answer of the XML kind: rss / list / video. */
@XStreamAlias("rss")
class AbsXml {
    @XStreamAlias("list")
    var movie: Movie? = null
}
