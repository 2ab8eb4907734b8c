/*
 * Handles two remote requests: adding a subscription and forwarding a search keyword.
 * addSubscription checks the address and, unless type is 1, loads it synchronously through
 * RepoSubscriptionLoader. It then saves it in SubscriptionRepository and activates it through
 * ControlManager, in a way that depends on whether the content is a config, a single repo or a
 * multi repo. Each outcome comes back as a RemoteSuccess or RemoteFailure message rather than an
 * exception. broadcastSearch sends the keyword as an explicit broadcast to SearchReceiver in this
 * app.
 */
package com.github.tvbox.osc.server

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.base.ConfigResult
import androidx.base.ControlEvent
import androidx.base.EventDispatcher
import androidx.base.LocalFileReadException
import androidx.base.MultiRepoResult
import androidx.base.RemoteFailure
import androidx.base.RemoteResult
import androidx.base.RemoteSuccess
import androidx.base.SingleRepoResult
import androidx.base.SubscriptionRepository
import androidx.base.UnrecognizedResult

import com.github.tvbox.osc.data.RepoSubscriptionLoader
import com.github.tvbox.osc.receiver.SearchReceiver

import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.runBlocking

class SubscriptionController(
    val context: Context,
    val controlManager: ControlManager
) {

    /**
     * Blank and invalid addresses are rejected before anything is saved; for example "  " trims to
     * empty and returns the fill-in failure.
     */
    fun addSubscription(name: String, url: String, type: Int, extra: String, group: Int?): RemoteResult {
        val iUrl = url.trim()
        if (iUrl.isEmpty()) return RemoteFailure("请填写订阅地址")
        if (!RepoSubscriptionLoader.isValidUrl(iUrl)) return RemoteFailure("订阅格式不正确（仅支持 http/https/clan://）")
        // Type 1 is saved and enabled without fetching the URL, so its content is never checked.
        if (type == 1) {
            val config = SubscriptionRepository.saveSubscription(iUrl, name, type, extra, group, false, false)
            SubscriptionRepository.enableSubscription(config)
            ControlManager.activate(config, false)
            return RemoteSuccess("已保存并启用")
        }
        try {
            // Active source before saving, used to tell whether activation switched it
            val previousUrl = SubscriptionRepository.getActiveUrl(1)
            // runBlocking holds the calling thread until the load finishes.
            when (val result = runBlocking(EmptyCoroutineContext) { RepoSubscriptionLoader.load(iUrl) }) {
                is SingleRepoResult -> {
                    // A repo with no lines fails here, before saving, so nothing is stored.
                    val first = result.lines.firstOrNull() ?: return RemoteFailure("仓库里暂时没有可用线路")
                    val config = SubscriptionRepository.saveSubscription(iUrl, name, type, extra, group, true, false)
                    val active = SubscriptionRepository.enableRepoLine(config.id, first.name, first.url)
                    // If no line could be enabled, the event carries the config key so the TV side
                    // can ask for a choice, and the call still counts as success.
                    if (active == null) {
                        EventDispatcher.getDefault().post(ControlEvent(8, 4, config.key))
                        return RemoteSuccess("已添加仓库，请在电视上选择线路")
                    }
                    // The flag is true only when the active URL now differs from the one read
                    // before loading.
                    ControlManager.activate(active, SubscriptionRepository.getActiveUrl(1) != previousUrl)
                    return RemoteSuccess("已添加仓库并启用首条线路")
                }
                is MultiRepoResult -> {
                    val config = SubscriptionRepository.saveSubscription(iUrl, name, type, extra, group, false, true)
                    val active = runBlocking(EmptyCoroutineContext) {
                        controlManager.autoSelectFirstMultiLine(config, result.repos, 0)
                    }
                    if (active == null) {
                        EventDispatcher.getDefault().post(ControlEvent(8, 4, config.key))
                        return RemoteSuccess("已添加多仓，请在电视上选择仓库与线路")
                    }
                    ControlManager.activate(active, SubscriptionRepository.getActiveUrl(1) != previousUrl)
                    return RemoteSuccess("已添加多仓并启用首条线路")
                }
                UnrecognizedResult -> return RemoteFailure("内容无法识别为配置/仓库/多仓，请检查地址")
                ConfigResult -> {
                    val config = SubscriptionRepository.saveSubscription(iUrl, name, type, extra, group, false, false)
                    // Because of the short-circuit, the active URL is compared only when
                    // enableSubscription returns false.
                    val changed = SubscriptionRepository.enableSubscription(config) ||
                        SubscriptionRepository.getActiveUrl(1) != previousUrl
                    ControlManager.activate(config, changed)
                    return RemoteSuccess("已保存并启用")
                }
            }
        } catch (th: Throwable) {
            val msg = if (th is LocalFileReadException) "读取本地文件失败，请确认文件存在且有存储读取权限" else "订阅失败，请检查地址或网络状态"
            return RemoteFailure(msg)
        }
    }

    fun broadcastSearch(keyword: String) {
        // An empty keyword sends nothing, but a whitespace-only one is still sent.
        if (keyword.isNotEmpty()) {
            val intent = Intent()
            intent.action = SearchReceiver.action
            // Setting both package and component makes the broadcast explicit, so only this app's
            // SearchReceiver gets the keyword, under "title".
            intent.setPackage(context.packageName)
            intent.component = ComponentName(context, SearchReceiver::class.java)
            val bundle = Bundle()
            bundle.putString("title", keyword)
            intent.putExtras(bundle)
            context.sendBroadcast(intent)
        }
    }
}
