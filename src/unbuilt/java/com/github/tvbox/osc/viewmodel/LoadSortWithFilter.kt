/*
 * Requests a source's API with filter set to "true" and extend set to the fixed form of its ext
 * value, then passes the reply to loadSortContent; an empty reply or any exception reports a null
 * result for the token.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.util.parser.SourceParserUtil

private suspend fun HomeViewModel.loadSortWithFilter(sourceBean: SourceBean, token: Int, sourceKey: String, loadVideoList: Boolean) {
    try {
        val fixUrl = SourceParserUtil.getFixUrl(sourceBean.ext ?: "")
        val params = mapOf("filter" to "true", "extend" to fixUrl)
        val requestUrl = sourceBean.api ?: ""
        val jsonStr = HttpClient.requestString(requestUrl, params, sourceBean.httpHeaders)
        if (jsonStr.isEmpty()) {
            companionSetSortResult(token, null)
        } else {
            loadSortContent(token, jsonStr, sourceKey, sourceBean, loadVideoList)
        }
    } catch (e: Exception) {
        companionSetSortResult(token, null)
    }
}
