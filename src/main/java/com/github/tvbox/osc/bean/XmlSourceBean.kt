package com.github.tvbox.osc.bean

import com.google.gson.annotations.SerializedName

/** A site's answer of the JSON kind: page numbers and a list of vod_ entries. */
class XmlSourceBean {
    var page: Int? = null
    var pagecount: Int? = null
    var list: List<Vod>? = null

    fun toAbsXml(): AbsXml = AbsXml().also { xml ->
        xml.movie = Movie().apply {
            page = this@XmlSourceBean.page ?: 0
            pagecount = this@XmlSourceBean.pagecount ?: 0
            videoList = list?.map { it.toVideo() }?.toMutableList() ?: ArrayList()
        }
    }

    class Vod {
        @SerializedName("vod_id") var id: String? = null
        @SerializedName("type_id") var tid: String? = null
        @SerializedName("vod_name") var name: String? = null
        @SerializedName("type_name") var type: String? = null
        @SerializedName("vod_pic") var pic: String? = null
        @SerializedName("vod_area") var area: String? = null
        @SerializedName("vod_year") var year: String? = null
        @SerializedName("vod_remarks") var note: String? = null
        @SerializedName("vod_actor") var actor: String? = null
        @SerializedName("vod_director") var director: String? = null
        @SerializedName("vod_content") var des: String? = null
        @SerializedName("vod_tag") var tag: String? = null
        @SerializedName("vod_play_from") var playFrom: String? = null
        @SerializedName("vod_play_url") var playUrl: String? = null

        fun toVideo(): Movie.Video = Movie.Video().also { v ->
            v.id = id; v.tid = tid; v.name = name; v.type = type; v.pic = pic; v.area = area
            v.year = year?.toIntOrNull() ?: 0
            v.note = note; v.actor = actor; v.director = director; v.des = des; v.tag = tag
            // Sources and their play lists are joined by "$$$", in the same order.
            val froms = playFrom?.split("$$$") ?: emptyList()
            val urls = playUrl?.split("$$$") ?: emptyList()
            if (urls.isNotEmpty()) {
                v.urlBean = Movie.Video.UrlBean().apply {
                    infoList = urls.mapIndexed { i, u ->
                        Movie.Video.UrlBean.UrlInfo().apply { flag = froms.getOrNull(i) ?: "线路${i + 1}"; this.urls = u }
                    }.toMutableList()
                }
            }
        }
    }
}
