/*
 * The launcher screen. init wires the search and history buttons, reads the saved api_url, hands
 * loading to HomeDataManager with this activity's lifecycleScope and starts FfmpegProbeService.
 * HomeDataManager reports back through HomeView: onLoadComplete clears the loading state and shows
 * the home site's name. onDestroy drops pending handler work and dismisses any loading dialog.
 */
package com.github.tvbox.osc.ui.activity

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.base.Prefs
import androidx.lifecycle.lifecycleScope
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.player.decoder.FfmpegProbeService
import com.github.tvbox.osc.ui.manager.HomeDataManager
import com.github.tvbox.osc.ui.manager.HomeView

/** The launcher: loads the subscription config, then shows the home site and its entries. */
class HomeActivity : BaseActivity(), HomeView {
    /**
     * A handler on the main looper; onDestroy removes all of its pending callbacks.
     */
    var handler: Handler? = Handler(Looper.getMainLooper())
    var apiUrl = ""
    var loadingDialog: Dialog? = null
    lateinit var dataManager: HomeDataManager

    /**
     * HomeView's activity is this screen itself.
     */
    override val activity: Activity get() = this

    override fun getLayoutResID(): Int = R.layout.activity_home

    override fun init() {
        setLoadSir(findViewById(R.id.llHome))
        findViewById<View>(R.id.tvSearch).setOnClickListener { jumpActivity(SearchActivity::class.java) }
        findViewById<View>(R.id.tvHistory).setOnClickListener { jumpActivity(HistoryActivity::class.java) }
        apiUrl = Prefs.get("api_url", "")
        dataManager = HomeDataManager(this, lifecycleScope)
        dataManager.initData()
        startService(Intent(this, FfmpegProbeService::class.java))
    }

    fun hideLoading() = showSuccess()

    override fun onLoadComplete() {
        hideLoading()
        // Falls back to the unconfigured text when the home site has no name.
        findViewById<TextView>(R.id.tvHomeSite).text = ApiConfig.get().getHomeSourceBean().name ?: "未配置订阅"
    }

    override fun onDestroy() {
        // Passing null removes every callback and message of this handler, so none of them runs
        // after the screen is gone.
        handler?.removeCallbacksAndMessages(null)
        loadingDialog?.dismiss()
        super.onDestroy()
    }
}
