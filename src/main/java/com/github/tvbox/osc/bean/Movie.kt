/*
 * Maps the XML list answer onto objects with XStream: page and pagecount are attributes of the
 * list element, each video element becomes a Video, and its dl element with dd entries becomes
 * UrlBean and UrlInfo. sourceKey and beanList are omitted fields, never read from or written to
 * the XML.
 */
package com.github.tvbox.osc.bean

import com.thoughtworks.xstream.annotations.XStreamAlias
import com.thoughtworks.xstream.annotations.XStreamAsAttribute
import com.thoughtworks.xstream.annotations.XStreamConverter
import com.thoughtworks.xstream.annotations.XStreamImplicit
import com.thoughtworks.xstream.annotations.XStreamOmitField
import com.thoughtworks.xstream.converters.extended.ToAttributedValueConverter

/** One page of videos (the XML kind's list element). */
@XStreamAlias("list")
class Movie {
    @XStreamAsAttribute
    var page = 0

    @XStreamAsAttribute
    var pagecount = 0

    /**
     * Video elements sit directly under list with no wrapper; the field is nullable, so readers
     * must handle a page without any.
     */
    @XStreamImplicit(itemFieldName = "video")
    var videoList: MutableList<Video>? = null

    @XStreamAlias("video")
    class Video {
        var id: String? = null
        var tid: String? = null
        var name: String? = null
        var type: String? = null
        var pic: String? = null
        var area: String? = null
        var year = 0
        var state = 0
        var note: String? = null
        var actor: String? = null
        var director: String? = null
        var des: String? = null
        var tag: String? = null

        @XStreamAlias("dl")
        var urlBean: UrlBean? = null

        @XStreamOmitField
        var sourceKey: String? = null

        class UrlBean {
            @XStreamImplicit(itemFieldName = "dd")
            var infoList: MutableList<UrlInfo>? = null

            /**
             * The dd element's text goes into urls and its attributes, such as flag, into the
             * other fields.
             */
            @XStreamConverter(value = ToAttributedValueConverter::class, strings = ["urls"])
            class UrlInfo {
                var flag: String? = null
                var urls: String? = null

                @XStreamOmitField
                var beanList: MutableList<Episode>? = null

                class Episode(var name: String, var url: String)
            }
        }
    }
}
