/*
 * Fetches one video's detail from a source and publishes it through detailResult. loadDetail
 * stamps each request with a fresh token and launches getDetailBody, which fetches the body under
 * a timeout, parses it as XML or JSON by source type, and passes it to processDetailResult.
 * Results and failures post only while their token still equals currentToken.
 */
package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import androidx.base.SourceException
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.util.parser.SourceParserUtil
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class DetailViewModel : ViewModel() {
    /** The loaded video, or null when the load failed. */
    val detailResult = MutableLiveData<Movie.Video?>()

    /**
     * Each load bumps this counter, so if loads 1 and 2 overlap, load 1's answer is dropped
     * because its token no longer matches.
     */
    private var currentToken = 0

    /** Loads the detail of video [id] from [site]; only the newest load posts its answer. */
    fun loadDetail(site: SourceBean, id: String) {
        val token = ++currentToken
        viewModelScope.launch { getDetailBody(site, id, 15_000L, site.key ?: "", token) }
    }

    private suspend fun fetchDetailBody(site: SourceBean, params: Map<String, String>): String =
        requestSiteBody(site, params) { it.detailContent(listOf(params["ids"] ?: "")) }

    private fun processDetailResult(token: Int, detail: AbsXml?) {
        val video = detail?.movie?.videoList?.firstOrNull()
        // A null detail or an empty video list takes the failure path, so observers receive null.
        if (video == null) onDetailFailed(token, null) else if (token == currentToken) detailResult.postValue(video)
    }

    private fun onDetailFailed(token: Int, video: Movie.Video?) {
        if (token == currentToken) detailResult.postValue(video)
    }

    private suspend fun getDetailBody(sourceBean: SourceBean, id: String, timeoutMs: Long, sourceKey: String, token: Int) {
        try {
            // 请求获取详情内容
            val fix = SourceParserUtil.getFixUrl(sourceBean.ext ?: "")
            // Type 0 selects "videolist" here and XML parsing below; any other type selects
            // "detail" and JSON parsing.
            val params = mapOf("ac" to if (sourceBean.type == 0) "videolist" else "detail", "ids" to id, "extend" to fix)
            val body = withTimeout(timeoutMs) {
                fetchDetailBody(sourceBean, params)
            }
            // 数据解析处理
            val detail: AbsXml?
            if (sourceBean.type == 0) detail = SourceParserUtil.parseXml(body, sourceKey) else detail = SourceParserUtil.parseJsonXml(body, sourceKey)
            processDetailResult(token, detail)

        } catch (e: SourceException) {
            onDetailFailed(token, null)
        } catch (e: CancellationException) {
            // 取消或超时直接向上抛出
            throw e
        } catch (e: Exception) {
            // A timeout raises a CancellationException, which is rethrown above, so a timed-out
            // load posts nothing.
            onDetailFailed(token, null)
        }
    }
}
