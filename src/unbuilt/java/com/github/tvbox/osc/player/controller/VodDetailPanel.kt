/*
 * A custom LinearLayout that shows a video's detail panel: metadata, a horizontal row of action
 * buttons, an episode list with a group selector, and a history list that can take over the lower
 * area. onFinishInflate binds the child views, sets up the three lists and their focus callbacks,
 * and wires each button to a PanelListener; the panel then starts INVISIBLE. Methods that change
 * state (track buttons, episode data, history mode) adjust visibility and then call
 * updateFocusLinks to rewire D-pad targets, and updateHistoryHint to show or hide a bouncing hint.
 * prefetchHistory loads recent progress rows on the app coroutine scope and applies them on the
 * main thread only while the panel is shown. Detaching cancels the pending runnable, the hint
 * animation and the prefetch job.
 */
package com.github.tvbox.osc.player.controller

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.base.DelayedRunnable
import androidx.base.EpisodeGroup
import androidx.base.PanelListener
import androidx.base.Prefs
import androidx.base.SpaceItemDecoration
import androidx.base.ViewUtils
import androidx.recyclerview.widget.RecyclerView

import com.github.tvbox.osc.R
import com.github.tvbox.osc.base.App
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.data.ProgressDao
import com.github.tvbox.osc.ui.adapter.VodPanelEpisodeAdapter
import com.github.tvbox.osc.ui.adapter.VodPanelGroupAdapter
import com.github.tvbox.osc.ui.adapter.VodPanelHistoryAdapter
import com.github.tvbox.osc.util.HistoryUtils
import com.github.tvbox.osc.widget.SafeTvRecyclerView
import com.owen.tvrecyclerview.widget.V7LinearLayoutManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Built from XML, so every lateinit view is bound only in onFinishInflate; members that touch
 * those views must not run before inflation finishes, which is why some entry points check
 * isInitialized first.
 */
class VodDetailPanel @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    // View members
    private lateinit var metaBlock: View
    private lateinit var actionsScroll: HorizontalScrollView
    private lateinit var titleView: TextView
    private lateinit var tagsView: View
    private lateinit var tag1View: TextView
    private lateinit var tag2View: TextView
    private lateinit var tag3View: TextView
    private lateinit var actorView: TextView
    private lateinit var descView: TextView
    /**
     * Nullable so that setDanmakuInfo quietly does nothing when the layout has no status view.
     */
    private var danmakuStatusView: TextView? = null
    private lateinit var episodeBlock: View
    private lateinit var episodeStatusView: TextView

    /**
     * The three adapters are created with the panel and attached to their lists in setupList.
     */
    private val episodeAdapter = VodPanelEpisodeAdapter()
    private val groupAdapter = VodPanelGroupAdapter()
    private val historyAdapter = VodPanelHistoryAdapter()

    /**
     * Read by updateDesc; an empty value hides the description line entirely.
     */
    private var desc: String = ""
    /**
     * Index into episodeGroups; reset puts it back to 0, and focusing the group list scrolls to
     * it.
     */
    private var selectedGroupIndex = 0
    private var descExpanded = false
    /**
     * Mirrors the visibility of the four track buttons, so setActionsExpanded can skip toggles
     * that change nothing.
     */
    private var trackButtonsVisible = false
    private var episodeDataLoaded = false
    /**
     * Posted on mainHandler; cancelPending removes it before it can run.
     */
    private var pendingRunnable: DelayedRunnable? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    var listener: PanelListener? = null

    // History mode — lower episodes area swaps from episode list to history list
    private var historyMode = false
    /**
     * Latest prefetch result; being non-empty is one of the conditions for showing the history
     * hint.
     */
    private var historyVideos: List<Movie.Video> = emptyList()
    private var historyLoaded = false

    // Current video, left out of the history prefetch
    private var currentId: String? = null
    private var currentSource: String? = null
    /**
     * At most one prefetch runs at a time, because each new call cancels the previous job.
     */
    private var prefetchJob: kotlinx.coroutines.Job? = null

    // Action buttons
    private var hintAnimator: android.animation.ObjectAnimator? = null

    private lateinit var btnNext: TextView
    private lateinit var btnIntro: TextView
    private lateinit var btnSpeed: TextView
    private lateinit var btnDanmu: TextView
    private lateinit var btnDanmuSearch: TextView
    private lateinit var btnPlayer: TextView
    private lateinit var btnDecode: TextView
    private lateinit var btnSubtitle: TextView
    private lateinit var btnAudio: TextView
    private lateinit var btnVideo: TextView
    private lateinit var btnAudioEffect: TextView
    private lateinit var btnMore: TextView

    // Lists
    private lateinit var episodeList: SafeTvRecyclerView
    private lateinit var groupList: SafeTvRecyclerView
    private lateinit var historyHint: View
    private lateinit var historyHintIcon: ImageView
    private lateinit var historyBlock: View

    private lateinit var historyList: SafeTvRecyclerView

    // Saved padding for restoring after history mode
    private var basePaddingStart = 0
    private var basePaddingEnd = 0
    private var basePaddingBottom = 0
    private var basePaddingTop = 0
    private var hintMargin = 0

    // State accessors
    var episodeGroups: List<EpisodeGroup> = emptyList()

    /**
     * The panel needs both panelShown (it and its parents shown) and VISIBLE, since it starts
     * INVISIBLE.
     */
    val isActiveVisible: Boolean
        get() = panelShown && visibility == View.VISIBLE

    /**
     * Null or empty status hides the line and clears its text; any other value is shown after a
     * fixed label prefix.
     */
    fun setDanmakuInfo(status: String?) {
        val line = danmakuStatusView ?: return
        if (status.isNullOrEmpty()) {
            line.visibility = View.GONE
            line.text = ""
        } else {
            line.visibility = View.VISIBLE
            line.text = "弹幕信息：$status"
        }
    }

    /**
     * Shows or hides next, danmu and danmu search together; hiding also runs reset, which clears
     * episode data and leaves history mode. Must only be set after inflation, because it touches
     * lateinit buttons.
     */
    var episodeActionsVisible = true
        set(value) {
            field = value
            val visibility = if (value) VISIBLE else GONE
            btnNext.visibility = visibility
            btnDanmu.visibility = visibility
            btnDanmuSearch.visibility = visibility
            if (!value) reset()
            updateFocusLinks()
        }

    /**
     * isShown is true only while this view and every ancestor are visible and attached to a
     * window.
     */
    private val panelShown: Boolean
        get() = isShown

    override fun onFinishInflate() {
        super.onFinishInflate()
        metaBlock = findViewById(R.id.vod_panel_meta)
        actionsScroll = findViewById(R.id.vod_panel_actions_scroll)
        titleView = findViewById(R.id.vod_panel_title)
        tagsView = findViewById(R.id.vod_panel_tags)
        tag1View = findViewById(R.id.vod_panel_tag1)
        tag2View = findViewById(R.id.vod_panel_tag2)
        tag3View = findViewById(R.id.vod_panel_tag3)
        actorView = findViewById(R.id.vod_panel_actor)
        descView = findViewById(R.id.vod_panel_desc)
        danmakuStatusView = findViewById(R.id.vod_panel_danmaku_status)
        episodeBlock = findViewById(R.id.vod_panel_episode_block)
        episodeStatusView = findViewById(R.id.vod_panel_episode_status)
        btnNext = findViewById(R.id.vod_panel_btn_next)
        btnIntro = findViewById(R.id.vod_panel_btn_intro)
        btnSpeed = findViewById(R.id.vod_panel_btn_speed)
        btnDanmu = findViewById(R.id.vod_panel_btn_danmu)
        btnDanmuSearch = findViewById(R.id.vod_panel_btn_danmu_search)
        btnPlayer = findViewById(R.id.vod_panel_btn_player)
        btnDecode = findViewById(R.id.vod_panel_btn_decode)
        btnSubtitle = findViewById(R.id.vod_panel_btn_subtitle)
        btnAudio = findViewById(R.id.vod_panel_btn_audio)
        btnVideo = findViewById(R.id.vod_panel_btn_video)
        btnAudioEffect = findViewById(R.id.vod_panel_btn_audio_effect)
        btnMore = findViewById(R.id.vod_panel_btn_more)
        episodeList = findViewById(R.id.vod_panel_episode_list)
        groupList = findViewById(R.id.vod_panel_group_list)

        historyHint = findViewById(R.id.vod_panel_history_hint)
        historyHintIcon = findViewById(R.id.vod_panel_history_hint_icon)
        historyBlock = findViewById(R.id.vod_panel_history_block)

        historyList = findViewById(R.id.vod_panel_history_list)

        // Saved before any history-mode change, so the restore uses the layout's own padding.
        basePaddingStart = paddingStart
        basePaddingEnd = paddingEnd
        basePaddingBottom = paddingBottom
        basePaddingTop = paddingTop
        hintMargin = resources.getDimensionPixelSize(R.dimen.vs_20)

        val itemSpacing = resources.getDimensionPixelSize(R.dimen.vs_12)

        // Each list gets its own extra layout space for preloading off-screen items; the history
        // list uses wider item spacing than the other two.
        setupList(episodeList, episodeAdapter, resources.getDimensionPixelSize(R.dimen.vs_600), itemSpacing)
        setupList(groupList, groupAdapter, resources.getDimensionPixelSize(R.dimen.vs_120), itemSpacing)
        setupList(historyList, historyAdapter, resources.getDimensionPixelSize(R.dimen.vs_160), resources.getDimensionPixelSize(R.dimen.vs_20))

        // Mark episode and history blocks as clip barriers so their children cannot
        // draw outside them.
        ViewUtils.markClipBarrier(episodeBlock)
        ViewUtils.markClipBarrier(historyBlock)

        // Each list passes two callbacks: one scrolls the list to its relevant item (current
        // episode, selected group or selected history entry), the other sends focus to the primary
        // action.
        ViewUtils.setupListFocus(
            episodeList, 1.0f, true, null, null, null,
            { scrollToCurrentEpisode() },
            { focusPrimaryAction() })
        ViewUtils.setupListFocus(
            groupList, 1.0f, false, null, null, null,
            { scrollListTo(groupList, selectedGroupIndex, false) },
            { focusPrimaryAction() })
        ViewUtils.setupListFocus(
            historyList, 1.0f, true, null, null, null,
            { scrollListTo(historyList, historyList.selectedPosition, true) },
            { focusPrimaryAction() })

        // bindActionButton also refreshes the history hint on focus; intro and more are wired by
        // hand with the same focus behaviour.
        bindActionButton(this, btnNext) { it.onNextClick() }
        btnIntro.setOnClickListener { listener?.onIntroClick() }
        btnIntro.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) updateHistoryHint() }
        bindActionButton(this, btnSpeed) { it.onSpeedClick() }
        // Returning true consumes the long press, so the normal speed click does not also fire.
        btnSpeed.setOnLongClickListener {
            listener?.onSpeedLongClick()
            true
        }
        bindActionButton(this, btnDanmu) { it.onDanmuToggleClick() }
        bindActionButton(this, btnDanmuSearch) { it.onDanmuSearchClick() }
        bindActionButton(this, btnPlayer) { it.onPlayerClick() }
        bindActionButton(this, btnDecode) { it.onDecodeClick() }
        bindActionButton(this, btnSubtitle) { it.onSubtitleClick() }
        bindActionButton(this, btnAudio) { it.onAudioTrackClick() }
        bindActionButton(this, btnVideo) { it.onVideoTrackClick() }
        bindActionButton(this, btnAudioEffect) { it.onAudioEffectClick() }
        btnMore.setOnClickListener { listener?.onMoreClick() }
        btnMore.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) updateHistoryHint() }
        // INVISIBLE rather than GONE, so the panel is still measured and laid out; isActiveVisible
        // stays false until a caller shows it.
        visibility = View.INVISIBLE
    }

    fun setActionsExpanded(visible: Boolean, focusSubtitle: Boolean) {
        // Called before inflation, there are no buttons to change yet.
        if (!this::btnSubtitle.isInitialized) return
        if (trackButtonsVisible == visible) {
            if (visible && focusSubtitle) {
                // Posted so the scroll and focus run after the current layout pass; the scroller
                // first jumps to its right end, then the subtitle button takes focus.
                post {
                    actionsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT)
                    btnSubtitle.requestFocus()
                }
            }
            return
        }
        trackButtonsVisible = visible
        val visibility = if (visible) VISIBLE else GONE
        btnSubtitle.visibility = visibility
        btnAudio.visibility = visibility
        btnVideo.visibility = visibility
        btnAudioEffect.visibility = visibility
        updateFocusLinks()
        if (visible && focusSubtitle) {
            post {
                actionsScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT)
                // Checked again inside the post, because the panel may be hidden or the buttons
                // collapsed before the runnable runs.
                if (panelShown && trackButtonsVisible) {
                    btnSubtitle.requestFocus()
                }
            }
        }
    }

    /**
     * Expanding allows up to 8 lines, collapsing allows 1; an empty desc always leaves the line
     * hidden and the state collapsed.
     */
    fun updateDesc(expand: Boolean) {
        if (desc.isEmpty()) {
            descView.visibility = View.GONE
            descView.text = ""
            descExpanded = false
        } else {
            descExpanded = expand
            descView.visibility = View.VISIBLE
            descView.maxLines = if (expand) 8 else 1
            descView.ellipsize = if (expand) TextUtils.TruncateAt.END else TextUtils.TruncateAt.END
            descView.text = "简介：$desc"
        }
    }

    /**
     * Clears all episode state and returns the panel to its non-history layout; pending work is
     * cancelled first so a late runnable cannot act on cleared data.
     */
    fun reset() {
        cancelPending()
        episodeDataLoaded = false
        episodeGroups = emptyList()
        selectedGroupIndex = 0
        episodeAdapter.groupOffset = 0
        // Only the old highlighted row is redrawn, and only while its index is still inside the
        // current data; e.g. activePosition 5 with 3 items skips the notify.
        val prevActive = episodeAdapter.activePosition
        if (prevActive != -1) {
            episodeAdapter.activePosition = -1
            if (prevActive >= 0 && prevActive < episodeAdapter.data.size) {
                episodeAdapter.notifyItemChanged(prevActive)
            }
        }
        episodeAdapter.setNewData(mutableListOf())
        groupAdapter.setNewData(mutableListOf())
        episodeBlock.visibility = View.GONE
        episodeList.visibility = View.GONE
        groupList.visibility = View.GONE

        // Leaves history mode without moving focus; because the episode block is now GONE, the
        // hint update below hides the hint.
        if (historyMode) {
            exitHistoryMode(focusSidebar = false)
        }
        updateFocusLinks()
        updateHistoryHint()
    }

    /**
     * Does nothing unless history mode is on. It restores the meta and action areas, shows the
     * episode block only if episodes are loaded, and puts back the saved padding.
     */
    fun exitHistoryMode(focusSidebar: Boolean) {
        if (!historyMode) return
        historyMode = false

        historyBlock.visibility = View.GONE

        historyAdapter.setNewData(mutableListOf())

        metaBlock.visibility = View.VISIBLE
        actionsScroll.visibility = View.VISIBLE
        if (episodeAdapter.itemCount > 0) {
            episodeBlock.visibility = View.VISIBLE
        }
        setPaddingRelative(basePaddingStart, basePaddingTop, basePaddingEnd, basePaddingBottom)

        updateHistoryHint()

        updateFocusLinks()

        // Focus is posted so it lands after the visibility changes above have been laid out.
        if (focusSidebar) {
            post {
                btnNext.requestFocus()
            }
        }
    }

    /**
     * Walks up from the focused view and returns the first list that contains it, checked in the
     * order episodes, groups, history; null when nothing is focused or before inflation.
     */
    private fun findFocusedList(): SafeTvRecyclerView? {
        if (!this::episodeList.isInitialized) return null
        val focused = findFocus() ?: return null
        return when {
            isViewWithin(episodeList, focused) -> episodeList
            isViewWithin(groupList, focused) -> groupList
            isViewWithin(historyList, focused) -> historyList
            else -> null
        }
    }

    private fun cancelPending() {
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
        pendingRunnable = null
    }

    fun prefetchHistory(applyIfHistoryMode: Boolean) {
        // Loads recent history in the app scope and applies it on the main thread.
        prefetchJob?.cancel()
        // The exclusion is copied before launch, so later changes to the current video do not
        // affect this run.
        val excludeId = currentId
        val excludeSrc = currentSource
        // Runs on the app-wide scope, not one tied to this view, so onDetachedFromWindow cancels
        // it explicitly.
        prefetchJob = App.appScope.launch {
            // The count comes from the home_num preference through HistoryUtils and is capped at
            // 12.
            val needed = minOf(
                12,
                HistoryUtils.getHisNum((Prefs.get("home_num", 1) as Number).toInt())
            )
            val rows = try {
                // Two extra rows are loaded so that dropping the current video still leaves
                // enough; e.g. needed 12 loads 14 rows, one matches the current video, and 12
                // remain.
                ProgressDao.loadRecent(needed + 2)
            } catch (_: Throwable) {
                emptyList()
            }

            val videos = rows
                .asSequence()
                .filter { it.id != excludeId || it.sourceKey != excludeSrc }
                .take(needed)
                .map { row ->
                    Movie.Video().also { v ->
                        v.id = row.id
                        v.sourceKey = row.sourceKey
                        v.name = row.name
                        v.pic = row.pic
                        // The note is set only when a play note exists, so rows without one keep
                        // the default note.
                        if (row.playNote.isNotEmpty()) {
                            v.note = "上次观看 ${row.playNote}"
                        }
                        v.progressPct = row.computeProgressPct()
                    }
                }
                .toList()

            // Main.immediate runs the block at once if the coroutine is already on the main thread
            // instead of posting it.
            withContext(Dispatchers.Main.immediate) {
                // A result that arrives after the panel was hidden is dropped, so historyVideos
                // keeps its earlier value.
                if (!panelShown) return@withContext
                historyVideos = videos
                updateHistoryHint()
                // History data is applied to the list only when the caller asked for it and
                // history mode is on; an empty result leaves history mode and moves focus back to
                // the sidebar.
                if (applyIfHistoryMode && historyMode) {
                    if (videos.isEmpty()) {
                        exitHistoryMode(focusSidebar = true)
                    } else {
                        historyAdapter.setNewData(videos.toMutableList())
                        updateFocusLinks()
                        // After the new data is laid out, whichever list holds focus is scrolled
                        // back to its selected item; the post returns if history mode ended
                        // meanwhile.
                        post {
                            if (!historyMode) return@post
                            findFocusedList()?.let {
                                val selected = it.selectedPosition
                                if (selected >= 0) {
                                    scrollListTo(it, selected, isHistoryList = it == historyList)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Tries next (only when visible), then intro, then more; requestFocus returns false when a
     * view cannot take focus, which moves on to the next one.
     */
    fun focusPrimaryAction() {
        if (btnNext.visibility != VISIBLE || !btnNext.requestFocus()) {
            if (!btnIntro.requestFocus()) {
                btnMore.requestFocus()
            }
        }
    }

    /**
     * activePosition counts across all groups, so groupOffset is subtracted to get an index inside
     * the shown group; e.g. two groups of 30, active 45, group 1 selected gives 45 - 30 = 15. With
     * group 0 selected, 45 is out of range and the list goes to 0.
     */
    fun scrollToCurrentEpisode() {
        if (episodeList.visibility != View.VISIBLE || episodeAdapter.itemCount <= 0) return
        val position = episodeAdapter.activePosition - episodeAdapter.groupOffset
        val target = if (position in 0 until episodeAdapter.itemCount) position else 0
        scrollListTo(episodeList, target, false)
    }

    /**
     * The selection is set at once; the scroll waits for a post when a layout is pending or the
     * list has no width yet, so it runs after the list has been laid out.
     */
    fun scrollListTo(list: SafeTvRecyclerView, position: Int, isHistoryList: Boolean) {
        if (position < 0) return
        list.selectedPosition = position
        val scrollRunnable = Runnable {
            list.scrollToPosition(position)
        }
        if (list.isLayoutRequested || list.width <= 0) {
            list.post(scrollRunnable)
        } else {
            scrollRunnable.run()
        }
    }

    // ── Private helpers ──────────────────────────────────────────────

    private fun selectGroup(index: Int) {
        // Indexes outside episodeGroups are ignored, leaving the current group as it is.
        if (index !in episodeGroups.indices) return
        selectedGroupIndex = index
        val group = episodeGroups[index]
        // scrollToCurrentEpisode subtracts this offset, the episodes of the groups before this
        // one, from activePosition.
        episodeAdapter.groupOffset = episodeGroups.take(index).sumOf { it.episodes.size }
        episodeAdapter.setNewData(group.episodes.toMutableList())
        episodeList.visibility = View.VISIBLE
        // The group list is only marked when it has items, so the index always points at an
        // existing row.
        if (groupAdapter.itemCount > 0) { groupAdapter.setSelected(index) }
        // The list is only scrolled while the panel is on screen, under the same test as
        // isActiveVisible.
        if (panelShown && visibility == View.VISIBLE) { scrollToCurrentEpisode() }
        updateFocusLinks()
    }

    /**
     * Rebuilds D-pad up and down targets from the current visibility; call it after any change to
     * button, list or history visibility. Hidden buttons keep their old targets.
     */
    private fun updateFocusLinks() {
        val hasEpisodes = episodeList.visibility == VISIBLE && episodeAdapter.itemCount > 0
        val hasHistory = historyMode && historyBlock.visibility == VISIBLE && historyAdapter.itemCount > 0
        // -1 means no episode list below, so buttons point down to themselves instead.
        val belowId = if (hasEpisodes) R.id.vod_panel_episode_list else -1

        // Link every visible action button up to itself and down to the episode list.
        val navButtons = listOf(
            btnNext,
            btnIntro,
            btnSpeed,
            btnPlayer,
            btnDecode,
            btnDanmu,
            btnDanmuSearch,
            btnSubtitle,
            btnAudio,
            btnVideo,
            btnAudioEffect,
            btnMore
        )
        navButtons.forEach { button ->
            if (button.visibility == VISIBLE) {
                // Up points to the button itself, so pressing up on the action row does not leave
                // the panel.
                button.nextFocusUpId = button.id
                // Down on speed always stays on speed, even when an episode list is below.
                if (button == btnSpeed) {
                    button.nextFocusDownId = button.id
                } else {
                    button.nextFocusDownId = if (belowId != -1) belowId else button.id
                }
            }
        }
        // Episode list ↔ group list vertical chain.
        if (hasEpisodes) {
            // Up from the episodes goes to next while it is visible, otherwise to intro.
            episodeList.nextFocusUpId = if (btnNext.visibility == VISIBLE) R.id.vod_panel_btn_next else R.id.vod_panel_btn_intro
            // With groups present, the episodes lead down to the groups, and down on the groups
            // stays there; without groups, down on the episodes stays put.
            if (groupList.visibility == VISIBLE && groupAdapter.itemCount > 0) {
                episodeList.nextFocusDownId = R.id.vod_panel_group_list
                groupList.nextFocusUpId = R.id.vod_panel_episode_list
                groupList.nextFocusDownId = R.id.vod_panel_group_list
            } else {
                episodeList.nextFocusDownId = R.id.vod_panel_episode_list
            }
        }
        // Keep vertical focus inside the history list.
        if (hasHistory) {
            historyList.nextFocusUpId = R.id.vod_panel_history_list
            historyList.nextFocusDownId = R.id.vod_panel_history_list
        }
    }

    /**
     * Resetting the icon's offset means a later attach starts the bounce from rest.
     */
    override fun onDetachedFromWindow() {
        cancelPending()
        hintAnimator?.cancel()
        hintAnimator = null
        if (this::historyHintIcon.isInitialized) {
            historyHintIcon.translationY = 0f
        }
        prefetchJob?.cancel()
        prefetchJob = null
        super.onDetachedFromWindow()
    }

    /**
     * The hint shows only while the panel is shown, not in history mode, with history loaded and
     * the episode block visible.
     */
    private fun updateHistoryHint() {
        val shouldShow = panelShown && !historyMode && historyVideos.isNotEmpty() &&
                episodeBlock.visibility == View.VISIBLE

        if (shouldShow) {
            historyHint.visibility = View.VISIBLE

            // A bounce that is already running is left alone instead of being restarted on every
            // focus change.
            if (hintAnimator?.isRunning == true) return
            historyHintIcon.translationY = 0f
            val bouncePx = resources.getDimension(R.dimen.vs_4)
            // The icon moves between 0 and vs_4 over 700 ms, then reverses, and repeats until
            // cancelled.
            hintAnimator = android.animation.ObjectAnimator.ofFloat(historyHintIcon, View.TRANSLATION_Y, 0f, bouncePx).apply {
                duration = 700
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.REVERSE
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
                start()
            }
            return
        }

        // Hide path: stops the bounce and puts the icon back to its rest position before hiding
        // the hint.
        hintAnimator?.cancel()
        hintAnimator = null
        if (this::historyHintIcon.isInitialized) {
            historyHintIcon.translationY = 0f
        }
        historyHint.visibility = View.GONE
    }

    /**
     * Sets up a horizontal list whose layout manager lays out extra space beyond the viewport, so
     * items just off screen are ready when focus moves.
     */
    fun setupList(
        list: SafeTvRecyclerView,
        adapter: RecyclerView.Adapter<*>,
        preloadDistance: Int,
        itemSpacingPx: Int
    ) {
        list.setLayoutManager(V7LinearLayoutManager(context, V7LinearLayoutManager.HORIZONTAL, false).apply {
            setExtraLayoutSpace(preloadDistance)
        })
        // No item animator, so data swaps replace rows without animation.
        list.setItemAnimator(null)
        list.y(-1, -1)
        // Zero padding and no clipping let focused items draw past the list's edges; the blocks
        // marked as clip barriers bound that overflow.
        list.setPadding(0, 0, 0, 0)
        list.isClipChildren = false
        list.clipToPadding = false
        // Spacing is added only when positive, so a zero value adds no decoration.
        if (itemSpacingPx > 0) {
            list.addItemDecoration(SpaceItemDecoration(itemSpacingPx, 0))
        }
        list.adapter = adapter
    }

    companion object {
        /**
         * Clicks do nothing while no listener is set; gaining focus always refreshes the history
         * hint.
         */
        fun bindActionButton(
            panel: VodDetailPanel,
            btn: TextView,
            action: (PanelListener) -> Unit
        ) {
            btn.setOnClickListener { panel.listener?.let(action) }
            btn.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) panel.updateHistoryHint() }
        }

        /**
         * Compares by identity while walking up the parent chain, and stops at the first parent
         * that is not a View; a null view gives false.
         */
        fun isViewWithin(root: SafeTvRecyclerView, view: View?): Boolean {
            var current: View? = view
            while (current != null) {
                if (current === root) return true
                current = current.parent as? View
            }
            return false
        }

        /**
         * Trims the input, then returns "" when it is empty or contains "false", "null" or
         * "undefined" anywhere; e.g. " Drama " becomes "Drama", but "nullify" becomes "" because
         * it contains "null".
         */
        fun sanitizeText(value: String?): String {
            val text = value?.trim().orEmpty()
            if (text.isEmpty() ||
                text.contains("false") ||
                text.contains("null") ||
                text.contains("undefined")
            ) {
                return ""
            }
            return text
        }

        /**
         * Hides and clears the view whenever sanitizeText rejects the text, otherwise shows the
         * trimmed text.
         */
        fun setTextOrHide(view: TextView, rawText: String?) {
            val text = sanitizeText(rawText)
            if (text.isEmpty()) {
                view.visibility = View.GONE
                view.text = ""
            } else {
                view.visibility = View.VISIBLE
                view.text = text
            }
        }
    }
}
