/*
 * Requests a source's API and parses the reply as XML sort data for type 0 sources or as JSON for
 * the others. It then passes the result, with the ids of its video list, to fillSortData. A parse
 * failure or any exception reports a null result for the token instead.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import com.github.tvbox.osc.bean.AbsSortXml
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.util.parser.SourceParserUtil
import com.thoughtworks.xstream.XStream
import com.thoughtworks.xstream.io.xml.DomDriver

private suspend fun HomeViewModel.loadSortFromSource(sourceBean: SourceBean, token: Int, sourceKey: String, loadVideoList: Boolean) {
    try {
        val url = sourceBean.api ?: ""
        val json = HttpClient.requestString(url, headers = sourceBean.httpHeaders)
        // Type 0 sources answer with XML, the others with JSON
        val sortData = if (sourceBean.type == 0) {
            try {
                val xstream = XStream(DomDriver())
                xstream.autodetectAnnotations(true)
                xstream.processAnnotations(AbsSortXml::class.java)
                xstream.ignoreUnknownElements()
                // Only AbsSortXml may be built from the XML.
                xstream.allowTypes(arrayOf(AbsSortXml::class.java))
                val result = xstream.fromXML(json) as? AbsSortXml
                result?.also { SourceParserUtil.ensureSortDefaults(it) }
            } catch (e: Exception) {
                null
            }
        } else {
            SourceParserUtil.parseSortJson(json)
        }
        if (sortData == null) {
            companionSetSortResult(token, null)
        } else {
            // Ids of the listed videos with null ids dropped, so three entries whose middle id is
            // null give a two-item list; a missing or empty list gives null.
            val hotIds = sortData.list?.videoList?.takeIf { it.isNotEmpty() }?.mapNotNull { it.id }?.let { ArrayList(it) }
            fillSortData(token, sortData, sourceKey, sourceBean, loadVideoList, hotIds, null)
        }
    } catch (e: Exception) {
        companionSetSortResult(token, null)
    }
}
