/*
 * Shows one video's detail. It reads the id and source key from the intent, resolves the site
 * through ApiConfig and asks DetailViewModel to load the video. The screen moves from loading to
 * success or empty as the LiveData answers. show fills in the name, an info line, the description
 * and one line per play source listing its episode names.
 */
package com.github.tvbox.osc.ui.activity

import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.viewmodel.DetailViewModel

/** One video's detail: name, info line, description and its play sources with episodes. */
class DetailActivity : BaseActivity() {
    override fun getLayoutResID(): Int = R.layout.activity_detail

    override fun init() {
        setLoadSir(findViewById(R.id.svDetail))
        val id = intent.getStringExtra("id")
        val site = ApiConfig.get().getSource(intent.getStringExtra("sourceKey"))
        // A missing site or an empty id stops here with the empty state, and no view model is
        // created.
        if (site == null || id.isNullOrEmpty()) {
            showEmpty("未找到该影片的来源")
            return
        }
        val viewModel = ViewModelProvider(this).get(DetailViewModel::class.java)
        // A null value from the view model shows the failure text instead of the detail.
        viewModel.detailResult.observe(this) { video ->
            if (video == null) showEmpty("详情加载失败") else show(video)
        }
        showLoading()
        viewModel.loadDetail(site, id)
    }

    private fun show(video: Movie.Video) {
        showSuccess()
        findViewById<TextView>(R.id.tvName).text = video.name
        // Example: type Movie, year 0, area US and note HD give Movie / US / HD; a year of 0 or
        // less, null parts and blank parts are all dropped.
        findViewById<TextView>(R.id.tvInfo).text = listOfNotNull(
            video.type, video.year.takeIf { it > 0 }?.toString(), video.area, video.note
        ).filter { it.isNotBlank() }.joinToString(" / ")
        findViewById<TextView>(R.id.tvDes).text = video.des ?: ""
        // Writes one line per source; for example, flag A with episodes 1 and 2 gives A：1 2.
        findViewById<TextView>(R.id.tvPlay).text = video.urlBean?.infoList.orEmpty().joinToString("\n") { info ->
            info.flag + "：" + info.beanList.orEmpty().joinToString(" ") { it.name }
        }
    }
}
