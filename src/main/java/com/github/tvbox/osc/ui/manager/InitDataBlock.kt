/*
 * Runs the home screen's startup load as a suspending step. It reads the saved api_url, loads the
 * subscription config on the IO dispatcher, then loads the spider jar either in a background job
 * or inline, and ends by setting isLoading and calling onLoadComplete on the manager's view. A
 * stage label is updated as it goes, so a failure message names the step that failed. On a
 * non-cancellation failure it marks ApiConfig state false and posts a ConfirmDialog to the
 * activity's handler, with a RetryCallback built from a DataInitTask and a DataRefreshTask.
 */
package com.github.tvbox.osc.ui.manager

import android.widget.Toast
import androidx.base.ConfirmDialog
import androidx.base.Prefs
import androidx.base.RetryCallback
import androidx.base.SpiderLoadState
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.ui.activity.HomeActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 完整启动初始化 Block：拉取订阅配置 → 加载爬虫 jar → 完成后通知界面，失败时弹出重试对话框。
 */
class InitDataBlock(
    private val dataManager: HomeDataManager,
    private val notifyToast: Boolean
) {
    /**
     * The background spider job is launched in dataManager.scope, not in this receiver scope, so
     * it can keep running after this call returns.
     */
    suspend fun CoroutineScope.execute() {
        var stage = "准备"
        try {
            val apiUrl = Prefs.get("api_url", "")
            // A blank url means there is no config to fetch, so the state is marked ready and the
            // UI completes at once without any network call.
            if (apiUrl.isBlank()) {
                ApiConfig.get().updateState(true)
                dataManager.isLoading = true
                dataManager.view?.onLoadComplete()
                return
            }

            // Only the outer catch reads stage. For example, a throw from loadConfig yields
            // "加载失败（拉取配置）：" followed by the exception message.
            stage = "拉取配置"
            dataManager.view?.let { view ->
                val loadingText = if (dataManager.isFirstLoad) {
                    "正在加载订阅配置…"
                } else {
                    "正在拉取订阅配置…"
                }
                (view.activity as HomeActivity).showLoading(loadingText)
            }
            // Exceptions thrown by loadConfig are not caught here and fall through to the outer
            // catch, which shows the retry dialog.
            withContext(Dispatchers.IO) {
                ApiConfig.get().loadConfig(dataManager.isFirstLoad)
            }
            if (notifyToast) {
                // If getSites throws, the count falls back to 0, and the zero-site hint toast is
                // shown instead.
                val sites = runCatching { ApiConfig.get().getSites().size }.getOrDefault(0)
                dataManager.view?.let { view ->
                    val msg = if (sites > 0) {
                        "订阅配置已加载：" + sites + " 个站点"
                    } else {
                        "订阅配置已加载（0 个点播站点），请确认线路或订阅内容"
                    }
                    Toast.makeText(view.activity, msg, Toast.LENGTH_SHORT).show()
                }
            }

            val spider = ApiConfig.get().spider
            // With no spider configured, the jar step is skipped and the screen completes the same
            // way as in the blank-url case.
            if (spider.isEmpty()) {
                ApiConfig.get().updateState(true)
                dataManager.isLoading = true
                dataManager.view?.onLoadComplete()
                return
            }

            stage = "加载爬虫"
            // If the jar is not yet loaded, it loads on IO and is stored in pendingJob, while the
            // UI completes without waiting. Its failures only produce a toast on Main.
            // Cancellation is rethrown so the job ends normally.
            if (!SpiderLoadState.isLoaded()) {
                // 爬虫在后台加载，界面立即完成
                dataManager.pendingJob = dataManager.scope.launch(Dispatchers.IO) {
                    try {
                        ApiConfig.get().loadSpider(dataManager.isFirstLoad, spider)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            dataManager.view?.let { v ->
                                Toast.makeText(v.activity, "爬虫组件(jar)加载失败，依赖它的站点可能不可用", Toast.LENGTH_SHORT)
                                    .show()
                            }
                        }
                    }
                }
                stage = "加载爬虫"
                dataManager.isLoading = true
                dataManager.view?.onLoadComplete()
                return
            }
            // On the already-loaded path the jar is reloaded inline. A failure here is only
            // toasted, and the load still completes, so it never reaches the error dialog.
            dataManager.view?.let {
                (it.activity as HomeActivity).showLoading("正在加载爬虫组件…")
            }
            try {
                withContext(Dispatchers.IO) {
                    ApiConfig.get().loadSpider(dataManager.isFirstLoad, spider)
                }
                stage = "加载爬虫"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                dataManager.view?.let { v ->
                    Toast.makeText(v.activity, "爬虫组件(jar)加载失败，依赖它的站点可能不可用", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            dataManager.isLoading = true
            dataManager.view?.onLoadComplete()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ApiConfig.get().updateState(false)
            val reason = e.message?.takeIf { it.isNotBlank() } ?: "未知错误"
            val errorMsg = "加载失败（$stage）：$reason"
            val view = dataManager.view ?: return
            (view.activity as HomeActivity).handler?.post {
                dataManager.isLoading = true
                val latest = dataManager.view ?: return@post
                val onError = DataInitTask(dataManager)
                val onKeepCurrent = DataRefreshTask()
                val act = latest.activity as HomeActivity
                // The dialog is not shown if the activity is finishing or destroyed.
                if (act.isFinishing || act.isDestroyed) return@post
                act.apiUrl = Prefs.get("api_url", "")
                act.hideLoading()
                val current = act.loadingDialog
                // Any showing dialog is dismissed before loadingDialog is replaced, so the old one
                // is not left on screen.
                if (current != null && current.isShowing) {
                    act.loadingDialog?.dismiss()
                }
                // The retry button reads "配置" when the message mentions an empty source address or
                // api_url is now blank. Otherwise it uses the hm_retry string.
                val noSiteConfig = errorMsg.contains("源地址为空") || Prefs.get("api_url", "").isBlank()
                val retryText = if (noSiteConfig) {
                    "配置"
                } else {
                    act.getString(R.string.hm_retry)
                }
                try {
                    val cancelText = act.getString(R.string.hm_cancel)
                    val dialog = ConfirmDialog(
                        act, errorMsg, retryText, cancelText,
                        RetryCallback(noSiteConfig, act, onError, onKeepCurrent),
                        "提示"
                    )
                    act.loadingDialog = dialog
                    dialog.show()
                } catch (e: Throwable) {
                    Toast.makeText(act, errorMsg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    companion object {
        fun resetAndRetry(dataManager: HomeDataManager) {
            // isLoading is cleared first so that initData starts a new load.
            dataManager.isLoading = false
            dataManager.initData()
        }

        fun doNothing() {}
    }
}
