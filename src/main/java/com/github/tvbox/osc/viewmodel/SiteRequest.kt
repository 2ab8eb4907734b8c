package com.github.tvbox.osc.viewmodel

import androidx.base.SourceBean
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.util.parser.SourceParserUtil
import spider.Spider

/**
 * Asks [site] with [params] (its HTTP kinds) or through its spider (type 3), and parses the
 * answer by the site's kind; the videos take the site's key.
 */
suspend fun requestSite(site: SourceBean, params: Map<String, String>, spiderCall: (Spider) -> String): AbsXml? {
    val body = requestSiteBody(site, params, spiderCall)
    val key = site.key ?: ""
    return if (site.type == 0) SourceParserUtil.parseXml(body, key) else SourceParserUtil.parseJsonXml(body, key)
}

/** The answer of [site] to [params], or of its spider (type 3) to [spiderCall], unparsed. */
suspend fun requestSiteBody(site: SourceBean, params: Map<String, String>, spiderCall: (Spider) -> String): String =
    if (site.type == 3) spiderCall(ApiConfig.get().getSiteHandler(site))
    else HttpClient.requestString(site.api ?: "", params, site.httpHeaders)
