package com.github.tvbox.osc.bean

import com.google.gson.annotations.SerializedName

/** A site's home answer of the JSON kind: class of type_id / type_name, and a list. */
class SortXmlSourceBean {
    @SerializedName("class")
    var classes: List<Sort>? = null
    var list: List<XmlSourceBean.Vod>? = null

    fun toAbsSortXml(): AbsSortXml = AbsSortXml().also { xml ->
        xml.classes = MovieSort().apply {
            sortList = classes?.map { MovieSort.SortData(it.id, it.name) }?.toMutableList() ?: ArrayList()
        }
        xml.list = Movie().apply { videoList = list?.map { it.toVideo() }?.toMutableList() ?: ArrayList() }
    }

    class Sort {
        @SerializedName("type_id") var id: String? = null
        @SerializedName("type_name") var name: String? = null
    }
}
