/*
 * Runs a multi-source search screen: a keyword from the text field, the on-screen keyboard, a
 * history chip, a hot word, an intent extra or a server event goes through search(). search()
 * either hands the word to FastSearchActivity or resets state and asks SearchViewModel to query
 * each selected site. Each site's answer reaches onSearchResult(), which filters it and buffers
 * new videos in pendingResults, and flushPendingResults() moves that buffer into searchAdapter.
 * pendingCount counts the sites still outstanding, so the last answer forces a final flush and the
 * empty view. Hot words come from a cached preference or a remote rank list and are shown with
 * suggestions in wordAdapter.
 */
package com.github.tvbox.osc.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.base.ActivityStack
import androidx.base.DeviceUtils
import androidx.base.DialogSelectHandler
import androidx.base.EditorActionHandler
import androidx.base.FastClickCheckUtil
import androidx.base.FocusCallback
import androidx.base.HotSearchCache
import androidx.base.KeyHandler
import androidx.base.Prefs
import androidx.base.ScreenUtils
import androidx.base.SearchClickListener
import androidx.base.SearchItemClickListener
import androidx.base.SearchKeyHandler
import androidx.base.SearchRunnable
import androidx.base.SearchTextWatcher
import androidx.base.SelectDialog
import androidx.base.ServerEvent
import androidx.base.SourceBean
import androidx.base.TouchHandler
import androidx.base.applyFocusEffect
import androidx.base.applyItemFocusEffect
import androidx.base.markClipBarrier
import androidx.base.setupItemSpacing
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.base.BaseActivity
import com.github.tvbox.osc.bean.AbsXml
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.net.HttpClient
import com.github.tvbox.osc.ui.adapter.PinyinAdapter
import com.github.tvbox.osc.ui.adapter.SearchAdapter
import com.github.tvbox.osc.ui.tv.widget.CustomEditText
import com.github.tvbox.osc.ui.tv.widget.SearchKeyboard
import com.github.tvbox.osc.util.SearchHelper
import com.github.tvbox.osc.viewmodel.ApiViewModel
import com.github.tvbox.osc.viewmodel.SearchViewModel
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.owen.tvrecyclerview.widget.TvRecyclerView
import com.owen.tvrecyclerview.widget.V7GridLayoutManager
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager
import com.yang.flowlayoutlibrary.FlowLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.concurrent.atomic.AtomicInteger

class SearchActivity : BaseActivity() {

    /**
     * Static helpers that take the activity as an argument and read or change its public fields
     * directly.
     */
    companion object {
        @JvmField
        val gson = Gson()

        /**
         * Builds the source picker: a global option at index 0, a default home-source option at
         * index 1, then the searchable sites that pass siteFilterMap.
         */
        @JvmStatic
        fun showSiteDialog(activity: SearchActivity) {
            val allSources = ApiConfig.get().getSourceBeanList().toMutableList()
            if (allSources.isEmpty()) {
                Toast.makeText(activity.mContext, "无搜索源", Toast.LENGTH_SHORT).show()
                return
            }

            // A null siteFilterMap lets every searchable site through; otherwise a site must have
            // a non-null key present in the map.
            val filteredSources = allSources
                .filter { site ->
                    val filterMap = activity.siteFilterMap
                    val key = site.key
                    site.isSearchable && (filterMap == null || (key != null && filterMap.containsKey(key)))
                }
                .toMutableList()

            val homeSource = ApiConfig.get().getHomeSourceBean()
            val defaultOption = SourceBean().apply {
                key = "filter__home"
                name = "默认源: ${homeSource.name}"
            }

            // Removes the home source so it only appears as the default option.
            filteredSources.remove(homeSource)
            filteredSources.add(0, defaultOption)

            val globalOption = SourceBean().apply {
                key = ""
                name = "全局搜索"
            }
            filteredSources.add(0, globalOption)

            // Both options are inserted at the front, so every real site is shifted by two. A
            // filterKey with no matching source, or one filtered out of the list, gives -1.
            val selectedIndex = if (activity.filterKey.isEmpty()) 0 else {
                when (activity.filterKey) {
                    "filter__home" -> 1
                    else -> {
                        ApiConfig.get().getSource(activity.filterKey)
                            ?.let { filteredSources.indexOf(it) } ?: -1
                    }
                }
            }

            val dialog = SelectDialog(activity)
            val tvRecyclerView = dialog.findViewById<TvRecyclerView>(R.id.list)
            // Adds one column per ten entries, up to three extra. For example, 25 entries give 2,
            // so the grid has 3 columns and the dialog is 250*2+340 = 840 dp wide. Fewer than 10
            // entries give 0, so there is one column and 340 dp.
            val columnCount = minOf((filteredSources.size / 10.0).toInt(), 3)
            tvRecyclerView.layoutManager = V7GridLayoutManager(dialog.context, columnCount + 1)

            val cl_root = dialog.findViewById<ConstraintLayout>(R.id.cl_root)
            val params = cl_root.layoutParams
            params.width = ScreenUtils.dp2px(dialog.context, 250 * columnCount + 340)
            dialog.setTip("搜索数据源")

            dialog.setAdapter(
                tvRecyclerView,
                DialogSelectHandler(activity, dialog, 11),
                filteredSources,
                selectedIndex
            )
            dialog.show()
        }

        /**
         * A null keyword does nothing, and an empty one shows a prompt instead of searching. A
         * click rejected by FastClickCheckUtil is ignored.
         */
        @JvmStatic
        fun onSearchClick(activity: SearchActivity, view: View) {
            if (!FastClickCheckUtil.check(view)) return
            val keyword = activity.keyword
            if (keyword != null) {
                if (keyword.isNotEmpty()) {
                    activity.search(keyword)
                } else {
                    Toast.makeText(activity.mContext, activity.getString(R.string.search_input), Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Fetches hot words from the endpoint in the hot_words_url preference. It returns null on
         * any exception, a non-zero errno, a missing data array or an empty result, so callers
         * only need to check for null.
         */
        @JvmStatic
        suspend fun fetch360KanTvRankWords(activity: SearchActivity): List<String>? {
            return try {
                val response = HttpClient.requestString(
                    Prefs.get("hot_words_url", "https://api.web.360kan.com/v1/rank"),
                    mapOf(
                        "cat" to "7",
                        "callback" to "__jp0"
                    ),
                    mapOf(
                        "User-Agent" to "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36",
                        "Referer" to "https://www.360kan.com/"
                    )
                ).trim().removeSuffix(";").trim()

                // The response is JSONP: keep only the JSON between the callback parentheses
                val firstIndex = response.indexOf('(')
                val lastIndex = response.lastIndexOf(')')
                // A missing '(' or a ')' at or before it means there is no JSON body, so the
                // result is null.
                val jsonString = if (firstIndex < 0 || lastIndex <= firstIndex) null
                else response.substring(firstIndex + 1, lastIndex)

                if (jsonString == null) return null

                val jsonObject = JsonParser.parseString(jsonString).asJsonObject
                if (jsonObject.has("errno") && jsonObject["errno"].asInt != 0) return null

                val dataArray = jsonObject.getAsJsonArray("data") ?: return null
                val seen = LinkedHashSet<String>()
                val result = ArrayList<String>()

                // Keeps at most 20 words, taken in response order, from items whose cat is 2 and
                // whose title is present.
                var i = 0
                while (i < dataArray.size() && result.size < 20) {
                    val item = dataArray[i].asJsonObject
                    if (item.has("cat") && !item["cat"].isJsonNull && item["cat"].asInt == 2 &&
                        item.has("title") && !item["title"].isJsonNull) {
                        val cleanTitle = item["title"].asString.trim()
                        // Duplicates are checked on the trimmed title before the brackets are
                        // stripped. A title made only of those brackets is empty after stripping
                        // and is dropped.
                        if (cleanTitle.isNotEmpty() && seen.add(cleanTitle)) {
                            val finalTitle = Regex("[<>《》]").replace(cleanTitle, "").trim()
                            if (finalTitle.isNotEmpty()) {
                                result.add(finalTitle)
                            }
                        }
                    }
                    i++
                }

                if (result.isNotEmpty()) result else null
            } catch (e: Throwable) {
                null
            }
        }

        @JvmStatic
        fun contextOf(activity: SearchActivity): Context = activity.mContext

        /**
         * Cancels the previous suggestion job, so a fast typist only sees suggestions for the
         * latest word.
         */
        @JvmStatic
        fun loadRec(activity: SearchActivity, word: String) {
            activity.recJob?.cancel()
            activity.recJob = activity.lifecycleScope.launch {
                val words = withContext(Dispatchers.IO) { SearchHelper.getSuggestions(word) }
                activity.wordAdapter.setWords(words, false)
            }
        }

        /**
         * Called once per site answer, including answers that are null or empty, because each one
         * must count down pendingCount.
         */
        @JvmStatic
        fun onSearchResult(activity: SearchActivity, absXml: AbsXml?) {
            val runnable = activity.flushRunnable
            val pendingResults = activity.pendingResults

            val videos = absXml?.movie?.videoList
            if (videos != null && videos.size > 0) {
                // Only videos that match searchText and are not already in the adapter or the
                // buffer are kept.
                val preciseMode = Prefs.get("search_precise_mode", false)
                val filtered = SearchHelper.matchResults(activity.searchText, videos, preciseMode)
                val newVideos = SearchHelper.excludeExisting(filtered, activity.searchAdapter.data, pendingResults)
                if (newVideos.isNotEmpty()) {
                    pendingResults.addAll(newVideos)
                    // The first buffered batch posts a delayed flush 100 ms later. Further answers
                    // within that window only add to the buffer, so the list is updated in
                    // batches.
                    if (!activity.flushScheduled) {
                        activity.flushScheduled = true
                        activity.mGridView.postDelayed(runnable, 100)
                    }
                }
            }

            // The last outstanding site cancels the delayed flush and flushes at once. If nothing
            // was ever shown, it switches to the empty view.
            if (activity.pendingCount.decrementAndGet() <= 0) {
                activity.mGridView.removeCallbacks(runnable)
                activity.flushPendingResults()
                if (activity.searchAdapter.data.size <= 0) {
                    activity.showEmpty()
                }
            }
        }

        /**
         * Returns the searchable sites that SearchHelper counts as checked, sorted around
         * homeSite.
         */
        @JvmStatic
        suspend fun filterSearchableSites(
            activity: SearchActivity,
            homeSite: SourceBean,
            selectedSites: HashMap<String, String>?
        ): List<SourceBean> {
            val searchableSites = ApiConfig.get().getSearchSourceBeanList().filter { it.isSearchable }
            val checkedSites = searchableSites.filter { SearchHelper.isSourceChecked(it, selectedSites) }

            // If the user has a selection but none of it is searchable now, every searchable site
            // is used instead of returning nothing.
            return SearchHelper.sortSites(
                if (checkedSites.isEmpty() && selectedSites?.isNotEmpty() == true) {
                    searchableSites
                } else {
                    checkedSites
                },
                homeSite
            )
        }
    }

    /**
     * recJob holds suggestion lookups and hotJob holds the hot-word download; both are cancelled
     * in onDestroy.
     */
    var recJob: Job? = null
    var hotJob: Job? = null
    lateinit var llLayout: LinearLayout
    lateinit var llWord: LinearLayout
    lateinit var resultColumn: View
    lateinit var llSearchFunc: LinearLayout
    lateinit var keyboard: SearchKeyboard
    lateinit var etSearch: CustomEditText
    lateinit var tvClear: TextView
    lateinit var tvSearchCheckbox: ImageView
    lateinit var hotSearchText: TextView
    lateinit var mGridViewWord: TvRecyclerView
    lateinit var mGridView: TvRecyclerView
    lateinit var searchTips: LinearLayout
    lateinit var clearHistory: ImageView
    lateinit var tvHistory: FlowLayout
    lateinit var filterBtn: TextView
    lateinit var tvSearch: TextView
    lateinit var searchAdapter: SearchAdapter
    lateinit var wordAdapter: PinyinAdapter
    /**
     * The value onSearchClick searches with; search() sets it only in fast mode.
     */
    var keyword: String? = null
    /**
     * Checked sources; null means no restriction in the picker and in filterSearchableSites.
     */
    var siteFilterMap: HashMap<String, String>? = null
    /**
     * Set after the first search rearranges the layout, so the rearrangement happens only once.
     */
    var layoutSwapped = false
    /**
     * An empty value means global search, filter__home means the home source, and any other value
     * is a source key.
     */
    var filterKey = ""
    lateinit var searchViewModel: SearchViewModel
    lateinit var historyViewModel: ApiViewModel
    /**
     * The keyword the running search uses for matching results.
     */
    var searchText = ""
    var flushScheduled = false
    /**
     * Sites whose answer is still expected; set to the site count before queries start.
     */
    val pendingCount = AtomicInteger(0)
    /**
     * Buffer of filtered videos waiting to be appended, shared by onSearchResult and
     * flushPendingResults.
     */
    val pendingResults = ArrayList<Movie.Video>()
    /**
     * Runnable posted on mGridView for the delayed flush; it is removed whenever the buffer is
     * flushed directly or cleared.
     */
    val flushRunnable = SearchRunnable(this, 0)
    val hotWords = mutableListOf<String>()

    override fun getLayoutResID(): Int = R.layout.activity_search

    /**
     * Registers for server events, binds views and listeners, restores the filter label, then
     * starts any search passed in the intent and loads hot words.
     */
    override fun init() {
        EventBus.getDefault().register(this)
        llLayout = findViewById(R.id.llLayout)
        llWord = findViewById(R.id.llWord)
        etSearch = findViewById(R.id.etSearch)
        tvSearch = findViewById(R.id.tvSearch)
        tvSearchCheckbox = findViewById(R.id.tvSearchCheckbox)
        filterBtn = findViewById(R.id.filterBtn)
        hotSearchText = findViewById(R.id.mHotSearch_text)
        searchTips = findViewById(R.id.search_tips)
        tvHistory = findViewById(R.id.tv_history)
        clearHistory = findViewById(R.id.clear_history)
        tvClear = findViewById(R.id.tvClear)
        mGridView = findViewById(R.id.mGridView)
        keyboard = findViewById(R.id.keyBoardRoot)
        mGridViewWord = findViewById(R.id.mGridViewWord)
        llSearchFunc = findViewById(R.id.llSearchFunc)

        setupItemSpacing(mGridViewWord, 10)
        mGridViewWord.layoutManager = V7LinearLayoutManager(RecyclerView.VERTICAL)
        wordAdapter = PinyinAdapter()
        mGridViewWord.adapter = wordAdapter
        applyItemFocusEffect(mGridViewWord, 1.0f, false, null, null, null, null, FocusCallback(20))
        wordAdapter.setOnItemClickListener(SearchItemClickListener(this, 0))

        applyItemFocusEffect(mGridView, 0.0f, false, null, null, null, null, FocusCallback(21))
        setupItemSpacing(mGridView)

        if (Prefs.get("search_view", 0) == 0) {
            mGridView.layoutManager = V7LinearLayoutManager(RecyclerView.VERTICAL)
        } else {
            mGridView.layoutManager = V7GridLayoutManager(mContext, 3)
        }

        searchAdapter = SearchAdapter(false).also {
            mGridView.adapter = it
        }
        searchAdapter.setOnItemClickListener(SearchItemClickListener(this, 1))

        tvSearch.setOnClickListener(SearchClickListener(this, 1))
        tvClear.setOnClickListener(SearchClickListener(this, 2))

        with(etSearch) {
            addTextChangedListener(SearchTextWatcher(this@SearchActivity, 0))
            // On TV devices the system soft keyboard is not shown on focus, and extra touch and
            // key handlers are attached.
            val tvMode = DeviceUtils.isTv(this@SearchActivity)
            this.setShowSoftInputOnFocus(!tvMode)
            this.isFocusable = true
            this.isFocusableInTouchMode = true
            setOnEditorActionListener(EditorActionHandler(this@SearchActivity, 3))
            if (tvMode) {
                setOnTouchListener(TouchHandler(this@SearchActivity, 1))
                setOnKeyListener(KeyHandler(this@SearchActivity, 3))
            }
        }

        clearHistory.setOnClickListener(ActivityClickListener(this, 1))
        keyboard.setOnSearchKeyListener(SearchKeyHandler(this))
        setLoadSir(llLayout)
        val rootParent = llLayout.parent
        // Uses llLayout's parent as the result column when it is a different ViewGroup from the
        // one holding llSearchFunc; otherwise uses llLayout itself. search() later moves this
        // view.
        resultColumn = if (rootParent is ViewGroup && rootParent !== llSearchFunc.parent) rootParent else llLayout

        markClipBarrier(llLayout)
        markClipBarrier(llWord)

        filterKey = Prefs.get("search_filter_key", "")
        // An unknown source key falls back to the global label.
        val filterDisplayName = when {
            filterKey.isEmpty() -> "全局搜索"
            filterKey == "filter__home" -> "默认源: ${ApiConfig.get().getHomeSourceBean().name}"
            else -> ApiConfig.get().getSource(filterKey)?.name ?: "全局搜索"
        }
        filterBtn.isSelected = true
        filterBtn.text = filterDisplayName
        filterBtn.setOnClickListener(SearchClickListener(this, 0))

        tvSearchCheckbox.setOnClickListener(SearchClickListener(this, 3))

        applyFocusEffect(clearHistory)
        applyFocusEffect(tvSearchCheckbox)

        searchViewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        historyViewModel = ApiViewModel()

        initViewModel()

        showSuccess()

        mGridView.visibility = View.GONE
        // Loaded before the intent search below, because searchResult reads siteFilterMap.
        siteFilterMap = SearchHelper.getCheckedSources()

        initSearchHistory()

        intent?.takeIf { it.hasExtra("title") }?.getStringExtra("title")?.let {
            if (!Prefs.get("fast_search_mode", false)) {
                showLoading()
            }
            search(it)
        }

        // Cached words are shown at once. A fresh download runs only when the cache is missing,
        // unreadable, empty after cleanup, or older than 12 hours (43,200,000 ms). A missing
        // timestamp counts as 0, which is always expired.
        if (hotWords.isNotEmpty()) {
            wordAdapter.setWords(hotWords, true)
        } else run {
            val cachedHotData = Prefs.get<String?>("search_hot_cache", null)
            val cacheData = cachedHotData?.let {
                try {
                    val data = gson.fromJson(it, HotSearchCache::class.java)
                    if (data != null && !data.words.isNullOrEmpty()) data else null
                } catch (e: Throwable) { null }
            }
            // Cut everything up to a byte order mark left in a cached word
            val realWords = cacheData?.words?.map { word ->
                val bomIndex = word.indexOf('\ufeff')
                // Only the text after the byte order mark is kept, then blank words are dropped.
                if (bomIndex >= 0) word.substring(bomIndex + 1) else word
            }?.map { it.trim() }?.filter { it.isNotEmpty() }

            if (cacheData != null && !realWords.isNullOrEmpty()) {
                hotWords.clear()
                hotWords.addAll(realWords)
                wordAdapter.setWords(hotWords, true)
                val isExpired = (System.currentTimeMillis() - (cacheData.time ?: 0L)) > 12 * 60L * 60 * 1000
                if (!isExpired) return@run
            }
            loadHotSearch()
        }

        etSearch.post(SearchRunnable(this, 2))
    }

    /**
     * Collects results for the lifetime of the activity; each emitted value is one site's answer.
     */
    private fun initViewModel() {
        lifecycleScope.launch {
            searchViewModel.searchResult.collect { onSearchResult(this@SearchActivity, it) }
        }
    }

    /**
     * Runs on IO. On success it saves the words with the current time as the new cache and
     * switches to Main before touching hotWords and the adapter. On failure it leaves the current
     * words in place.
     */
    private fun loadHotSearch() {
        hotJob = lifecycleScope.launch(Dispatchers.IO) {
            val words = fetch360KanTvRankWords(this@SearchActivity) ?: return@launch
            Prefs.put("search_hot_cache", gson.toJson(HotSearchCache(System.currentTimeMillis(), words)))
            withContext(Dispatchers.Main) {
                hotWords.clear()
                hotWords.addAll(words)
                wordAdapter.setWords(hotWords, true)
            }
        }
    }

    /**
     * Cancels background jobs, drops buffered results and stops the view model search, so no late
     * answer updates views after destruction.
     */
    override fun onDestroy() {
        super.onDestroy()
        recJob?.cancel()
        hotJob?.cancel()

        clearPendingResults()

        searchViewModel.stopSearch()

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Runs a search for type 2 events with a String payload, but only while no FastSearchActivity
     * is on the activity stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun server(event: ServerEvent) {
        if (event.type == 2 && ActivityStack.getActivity(FastSearchActivity::class.java) == null) {
            (event.obj as? String)?.let {
                if (!Prefs.get("fast_search_mode", false)) {
                    showLoading()
                }
                search(it)
            }
        }
    }

    /**
     * Drops the buffer and any scheduled flush without touching what the adapter already shows.
     */
    fun clearPendingResults() {
        mGridView.removeCallbacks(flushRunnable)
        flushScheduled = false
        pendingResults.clear()
    }

    /**
     * Resets the flag first so the next answer can schedule a new flush even when the buffer is
     * empty.
     */
    fun flushPendingResults() {
        flushScheduled = false
        if (pendingResults.isEmpty()) return

        // The adapter gets its own copy, so clearing pendingResults afterwards does not change the
        // list it holds.
        val resultsCopy = ArrayList(pendingResults)
        pendingResults.clear()

        // Later batches are appended. Only the first batch replaces the data, hides history and
        // tips, and shows the grid.
        if (searchAdapter.data.isNotEmpty()) {
            searchAdapter.addData(resultsCopy)
            return
        }
        showSuccess()
        searchAdapter.setNewData(resultsCopy)
        tvHistory.visibility = View.GONE
        searchTips.visibility = View.GONE
        mGridView.visibility = View.VISIBLE
        mGridView.post(SearchRunnable(this, 3))
    }

    /**
     * Hides the soft keyboard if the input method is active, and keeps it hidden for the window.
     */
    fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)?.let {
            if (it.isActive) {
                it.hideSoftInputFromWindow(etSearch.applicationWindowToken, 0)
            }
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        hideSystemUI()
    }

    /**
     * Reads history on IO, then rebuilds the chip row on the main thread. Each chip searches its
     * word again.
     */
    fun initSearchHistory() {
        lifecycleScope.launch {
            val history = withContext(Dispatchers.IO) { historyViewModel.getSearchHistory() }
            tvHistory.removeAllViews()
            history.forEach { word ->
                tvHistory.addView(TextView(mContext).apply {
                    text = word
                    setOnClickListener { search(word) }
                })
            }
        }
    }

    /**
     * Saves the word first and reloads the chips only after the save finishes, so the new word is
     * included.
     */
    private fun refreshSearchHistory(word: String) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { historyViewModel.addSearchHistory(word) }
            initSearchHistory()
        }
    }

    /**
     * With no usable site it shows the empty view at once. Otherwise pendingCount is set before
     * any query is started, so each answer counts down from the full site count.
     */
    private fun searchResult() {
        lifecycleScope.launch {
            val sites = filterSearchableSites(this@SearchActivity, ApiConfig.get().getHomeSourceBean(), siteFilterMap)
            if (sites.isEmpty()) {
                showEmpty()
                return@launch
            }
            pendingCount.set(sites.size)
            sites.forEach { searchViewModel.search(it, searchText) }
        }
    }

    /**
     * Clears the alt-focusable flag so the input method can attach to the text field before it is
     * focused and shown.
     */
    fun focusSearchInput() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        etSearch.requestFocus()
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        etSearch.post(SearchRunnable(this, 1))
    }

    /**
     * Trims the word and ignores blank input. Fast mode only syncs the field, records history and
     * opens FastSearchActivity with the word as title; otherwise the full in-place search runs.
     */
    fun search(trimmedKeyword: String) {
        val trimmed = trimmedKeyword.trim()
        if (trimmed.isEmpty()) return

        if (Prefs.get("fast_search_mode", false)) {
            val currentKeyword = etSearch.text?.toString()?.trim()
            if (currentKeyword != trimmed) {
                etSearch.setText(trimmed)
            }
            keyword = trimmed
            refreshSearchHistory(trimmed)
            showSuccess()
            val bundle = Bundle().apply { putString("title", trimmed) }
            jumpActivity(FastSearchActivity::class.java, bundle)
            return
        }

        refreshSearchHistory(trimmed)
        recJob?.cancel()

        // On the first search, put the search panel and the result column side by side
        if (!layoutSwapped && llSearchFunc.parent is ViewGroup) {
            layoutSwapped = true
            val container = llSearchFunc.parent as ViewGroup
            val children = listOf(llSearchFunc, resultColumn, llWord)
            children.forEach { child ->
                (child.parent as? ViewGroup)?.removeView(child)
            }
            children.forEach { child -> container.addView(child) }
            llWord.visibility = View.GONE

            val weightPairs = listOf(
                llSearchFunc to 2.0f,
                resultColumn to 3.0f
            )
            // Layout params are reassigned only when a weight actually changes, which avoids a
            // needless relayout.
            weightPairs.forEach { (view, weight) ->
                (view.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                    if (params.weight != weight) {
                        params.weight = weight
                        view.layoutParams = params
                    }
                }
            }
        }

        showLoading()
        searchText = trimmed

        // Clears the old results and stops the previous search before counters and buffers are
        // reset, so answers from the old search are not mixed into the new one.
        mGridView.visibility = View.GONE
        searchAdapter.setNewData(arrayListOf())
        searchViewModel.stopSearch()

        searchAdapter.setNewData(arrayListOf())
        pendingCount.set(0)
        clearPendingResults()

        searchResult()
    }
}
