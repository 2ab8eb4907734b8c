/*
 * Wraps a Media3 ExoPlayer behind the AbstractPlayer contract. initPlayer builds the renderers,
 * track selector, load control and player once. setDataSource builds a MediaSource through
 * ExoMediaSourceHelper, and prepareAsync hands that source to the player with any pending start
 * position and speed, so both must run before prepareAsync does anything. Player.Listener
 * callbacks turn ExoPlayer states and errors into onInfo, onPrepared, onCompletion and onError
 * events, with a delayed buffering notice and at most one retry per data source. An ffmpeg play
 * guard is armed when extension renderers are chosen, cleared by reset, release or a later data
 * source, and can force a rebuild without them before preparing; companion flags shape later load
 * controls and pre-caching for every instance.
 */
package xyz.doikki.videoplayer.exo

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetFileDescriptor
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import androidx.base.ad
import androidx.base.d10
import androidx.base.ew1
import androidx.base.f10
import androidx.base.gw1
import androidx.base.hw1
import androidx.base.ib
import androidx.base.j90
import androidx.base.se0
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.util.Clock
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView

import com.github.tvbox.osc.R

import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import xyz.doikki.videoplayer.player.AbstractPlayer
import xyz.doikki.videoplayer.util.PlayerUtils

/**
 * AndroidX Media3 ExoPlayer implementation.
 */
open class ExoMediaPlayer @JvmOverloads constructor(
    context: Context,
    /**
     * Decoder mode 0..3; any other value falls back to the global setting.
     */
    exoFfmpegMode: Int = -1,
) : AbstractPlayer(), Player.Listener {

    /**
     * Application context from the given context; every system service, resource string and f10
     * call below uses it.
     */
    @JvmField
    protected val mAppContext: Context = context.applicationContext
    /**
     * Modes 0..3 are kept as given; any other value, such as the default -1 or 7, is replaced by
     * the result of hw1.c(). Later code treats 1 and 2 as extension mode ON, 3 as PREFER, and only
     * mode 1 takes the video decode path in onPlayerError and dispatchPlayerError.
     */
    private val mEffectiveFfmpegMode: Int = if (exoFfmpegMode in 0..3) exoFfmpegMode else hw1.c()

    @JvmField
    protected val mMediaSourceHelper: ExoMediaSourceHelper = ExoMediaSourceHelper.getInstance(context)

    /**
     * Starts at full volume, so unmute before any mute sets the volume to 1.0.
     */
    private var mVolumeBeforeMute = 1.0f
    /**
     * Set true once a prepare reaches READY or its first frame, and false again by each
     * prepareAsync, reset and release. The lambda handed to ExoMediaSourceHelper reads it through
     * get() when the helper calls it. It also blocks mime-flip retries and changes buffering
     * notice timing.
     */
    private val mSteadyPlayback = AtomicBoolean(false)
    /**
     * Bound to the main looper, so bufferingUiStart always runs on the main thread.
     */
    private val bufferingUiHandler = Handler(Looper.getMainLooper())

    // Shows the buffering UI only if the player is still buffering when this runs
    private val bufferingUiStart = Runnable {
        // The player is read when the runnable runs; after release it is null and nothing is
        // reported.
        val player = mMediaPlayer
        if (player != null && player.playbackState == Player.STATE_BUFFERING) {
            mPlayerEventListener?.onInfo(701, getBufferedPercentage())
        }
    }

    @JvmField
    protected var mMediaPlayer: ExoPlayer? = null
    /**
     * Built once by initPlayer and kept across release and rebuildPlayerHardDecode, so the
     * live-buffer flags only affect an instance whose load control has not been built yet.
     */
    private var mLoadControl: LoadControl? = null
    /**
     * Cleared by release and rebuildPlayerHardDecode so the next initPlayer repeats the ffmpeg
     * decisions; otherwise reused.
     */
    private var mRenderersFactory: DefaultRenderersFactory? = null

    var trackSelector: DefaultTrackSelector? = null
        private set

    @JvmField
    protected var trackNameProvider: ExoTrackNameProvider? = null

    @JvmField
    protected var mMediaSource: MediaSource? = null

    private var mPlayerView: PlayerView? = null
    private var mSurface: Surface? = null

    private var mHeaders: Map<String, String>? = null
    /**
     * Null until the first setDataSource and again after release; setDataSource uses its emptiness
     * to tell a first open from a later one.
     */
    private var mPath: String? = null
    private var mUseCache = false
    /**
     * Retry budget for onPlayerError; reset to 0 by setDataSource and reset, so each data source
     * gets one retry.
     */
    private var mRetriedTimes = 0

    /**
     * Last requested speed; reapplied on each prepareAsync and carried across a player rebuild.
     */
    private var mSpeedPlaybackParameters: PlaybackParameters? = null
    /**
     * True from prepareAsync until finishPreparingIfNeeded reports onPrepared; while set,
     * onPlaybackStateChanged forwards nothing to the listener.
     */
    private var mIsPreparing = false
    private var mIsScrubbingMode = false
    /**
     * Keeps onInfo(3) to at most one report per prepare; cleared by prepareAsync, reset and
     * release.
     */
    private var mReportedRenderingStart = false
    /**
     * Consumed and zeroed by the next prepareAsync.
     */
    private var mStartPositionMs: Long = 0L
    private var mStartPositionHandled = false
    private var mPreCache: VodPreCache? = null

    /**
     * End of the speed-change gate on the elapsedRealtime clock, and the buffered duration when
     * the speed changed; both are 0 when no gate is set.
     */
    private var speedChangeGateUntilElapsed: Long = 0L
    private var bufferedMsAtSpeedChange: Long = 0L

    // DRM and format hints, taken in setDataSource
    private var mSessionDrm: j90? = null
    private var mSessionFormat: String? = null

    /**
     * Whether the renderers of the current player were built with ffmpeg engaged.
     */
    private var mFfmpegEngaged: Boolean = false
    /**
     * Set by DecoderAnalyticsListener when a video decoder whose name contains ffmpeg initializes;
     * it delays guard marking from READY to the first frame.
     */
    private var mFfmpegVideoDecoderUsed: Boolean = false
    /**
     * Armed guard state; when armed and never marked, the guard is disarmed with f10.b on reset, a
     * later data source, or a failed build.
     */
    private var mFfmpegPlayGuarded: Boolean = false
    private var mFfmpegPlayMarkedSafe: Boolean = false

    /**
     * Negative buffered positions, and no player, both give 0.
     */
    override fun getBufferedPosition(): Long {
        val pos = mMediaPlayer?.bufferedPosition ?: 0L
        return if (pos < 0) 0L else pos
    }

    /**
     * With no player the comparison is null == 0f, so the result is false.
     */
    fun isMuted(): Boolean = mMediaPlayer?.volume == 0f

    val exoPlayer: ExoPlayer?
        get() = mMediaPlayer

    /**
     * Format hint taken when the data source was set; null when none was given.
     */
    val MSessionFormat: String? get() = mSessionFormat

    /**
     * Compared after ExoMediaSourceHelper.normalizeFormat, so any hint that normalizes to the HLS
     * mime matches.
     */
    val isSessionFormatHls: Boolean
        get() = ExoMediaSourceHelper.normalizeFormat(mSessionFormat) == MimeTypes.APPLICATION_M3U8

    /** Opened with the DASH format hint. */
    val isSessionFormatDash: Boolean
        get() = ExoMediaSourceHelper.normalizeFormat(mSessionFormat) == MimeTypes.APPLICATION_MPD

    /** A format hint is present and it is not HLS. */
    val isSessionFormatNonHls: Boolean
        get() {
            // A hint that normalizes to null gives false, so a missing hint counts as neither HLS
            // nor non-HLS.
            val n = ExoMediaSourceHelper.normalizeFormat(mSessionFormat)
            return n != null && n != MimeTypes.APPLICATION_M3U8
        }

    @SuppressLint("UnsafeOptInUsageError")
    private fun buildLoadControl(): LoadControl {
        // Live profiles (min, max, start, start after rebuffer): low 6 s, 20 s, 0.5 s, 1 s; stable
        // 25 s, 60 s, 2.5 s, 3 s; standard 15 s, 50 s, 1 s, 2 s. All pass 48 MiB to
        // ExoBufferBudget as the byte target and let time thresholds win over the byte limit.
        if (sLivePlaybackActive) return when (sLiveBufferMode) {
            LIVE_BUFFER_LOW -> DefaultLoadControl.Builder().setBufferDurationsMs(6_000, 20_000, 500, 1_000)
            LIVE_BUFFER_STABLE -> DefaultLoadControl.Builder().setBufferDurationsMs(25_000, 60_000, 2_500, 3_000)
            else -> DefaultLoadControl.Builder().setBufferDurationsMs(15_000, 50_000, 1_000, 2_000)
        }
            .setTargetBufferBytes(ExoBufferBudget.effectiveTargetBytes(mAppContext, 48 * 1024 * 1024))
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
        // Stored values below 50_000 are raised to 50_000. Example: 80_000 gives min 50 s, max 80
        // s, start after 1 s, 2.5 s after a rebuffer, 128 MiB and a 15 s back buffer; 120_000
        // counts as inflated and gives min 30 s, max 120 s, 2.5 s / 5 s, 256 MiB and a 30 s back
        // buffer.
        val maxMs = (ib.get("EXO_MAX_BUFFER_TIME", 50_000) as Number).toInt().coerceAtLeast(50_000)
        val inflated = maxMs >= 100_000
        val minBufferMs = if (inflated) 30_000 else 50_000

        return DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                minBufferMs,
                maxMs,
                if (inflated) 2_500 else 1_000,
                if (inflated) 5_000 else 2_500,
            )
            .setTargetBufferBytes(
                ExoBufferBudget.effectiveTargetBytes(
                    mAppContext,
                    (if (inflated) 256 else 128) * 1024 * 1024,
                ),
            )
            .setBackBuffer(if (inflated) 30_000 else 15_000, true)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()
    }

    /**
     * Subclasses may override; the result becomes mUseCache, is passed to the helper, and must be
     * true for maybeStartPreCache to run.
     */
    open fun shouldUseCache(path: String, headers: Map<String, String>?): Boolean = false

    private fun buildMediaSource(
        path: String,
        headers: Map<String, String>?,
        useCache: Boolean,
        errorCode: Int,
    ): MediaSource {
        // errorCode is -1 for a normal build and the failing code on a mime-flip retry; the
        // trailing lambda lets the helper read mSteadyPlayback when it calls it, not when the
        // source is built.
        return mMediaSourceHelper.getMediaSource(
            path, headers, useCache, errorCode,
            mSessionDrm, mSessionFormat,
        ) { mSteadyPlayback.get() }
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun initPlayer() {
        // Returns early while a player exists, so repeated calls reuse it; release and
        // rebuildPlayerHardDecode null it first.
        if (mMediaPlayer != null) return

        // Renderer and guard decisions run only while no factory is cached.
        if (mRenderersFactory == null) {
            // Arm the ffmpeg play guard only when ffmpeg is available and the guard allows it
            val arm = mEffectiveFfmpegMode >= 1 && f10.d(mAppContext) && f10.a(mAppContext, "ffmpeg_play")
            if (arm) mFfmpegPlayGuarded = true

            // The mode is 0 unless the guard was armed, so an unarmed build always gets extension
            // renderers OFF and the gw1 factory.
            val effFfmpegMode = if (arm) mEffectiveFfmpegMode else 0

            val ffmpegAvailable = f10.d(mAppContext)
            // Mapping after arming: 3 gives PREFER, 1 or 2 gives ON, anything else, or a false
            // f10.d result, gives OFF.
            val extensionMode = when {
                effFfmpegMode == 3 && ffmpegAvailable -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
                (effFfmpegMode == 1 || effFfmpegMode == 2) && ffmpegAvailable -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
                else -> DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
            }

            val hasFfmpegRenderers = effFfmpegMode >= 1 && f10.d(mAppContext)
            val factory: DefaultRenderersFactory = if (hasFfmpegRenderers) {
                // Example: mode 2 gives AudioFallbackNextRenderersFactory(context, true), mode 1
                // the same with false, and mode 3 PreferSoftNextRenderersFactory; each gets the
                // codec selector from se0.
                val nextFactory: DefaultRenderersFactory = if (effFfmpegMode == 1 || effFfmpegMode == 2) {
                    AudioFallbackNextRenderersFactory(mAppContext, effFfmpegMode == 2)
                } else {
                    PreferSoftNextRenderersFactory(mAppContext)
                }
                nextFactory.setMediaCodecSelector(se0.mediaCodecSelectorForNextLib())
                nextFactory
            } else {
                gw1(mAppContext)
            }
            factory.setExtensionRendererMode(extensionMode)
            // Decoder fallback lets Media3 try another decoder when initializing the first one
            // fails.
            factory.setEnableDecoderFallback(true)
            mRenderersFactory = factory
            // Remembers whether this factory was built armed; prepareAsync uses it to re-arm or
            // rebuild.
            mFfmpegEngaged = arm
        }

        if (trackSelector == null) {
            trackSelector = createTrackSelector()
        }
        if (mLoadControl == null) {
            mLoadControl = buildLoadControl()
        }
        val loadControl = mLoadControl ?: return
        val renderersFactory = mRenderersFactory ?: return
        val sel = trackSelector ?: return

        try {
            val builder = ExoPlayer.Builder(mAppContext)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory)
                .setTrackSelector(sel)
                .setMediaSourceFactory(
                    DefaultMediaSourceFactory(mAppContext, ExoMediaSourceHelper.createExtractorsFactory()),
                )
                .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(mAppContext))
                .setAnalyticsCollector(DefaultAnalyticsCollector(Clock.DEFAULT))
            // The static live flag is read at build time; per-stream progression is enabled only
            // when it is false.
            if (!sLivePlaybackActive) {
                builder.enablePerStreamMediaProgression(true)
            }
            val player = builder.build()
            // Give the player a real system audio session id
            runCatching {
                val am = mAppContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                val sid = am?.generateAudioSessionId() ?: AudioManager.ERROR
                // ERROR and 0 are not applied, so the player then keeps its own session id.
                if (sid != AudioManager.ERROR && sid != 0) {
                    player.audioSessionId = sid
                }
            }
            // Playback starts as soon as the player is ready, and seeks snap to the closest sync
            // frame.
            player.playWhenReady = true
            player.setSeekParameters(SeekParameters.CLOSEST_SYNC)
            player.addListener(this)
            // The analytics listener sets the ffmpeg video flag and reports the decoder mode.
            player.addAnalyticsListener(DecoderAnalyticsListener())
            mMediaPlayer = player
        } catch (e: Throwable) {
            // Disarm the guard if building the player failed, then roll back and rethrow
            if (mFfmpegPlayGuarded && !mFfmpegPlayMarkedSafe) {
                f10.b(mAppContext)
                mFfmpegPlayGuarded = false
            }
            mMediaPlayer = null
            throw e
        }
        // Registered only after a successful build; registerActive skips an instance already
        // listed.
        registerActive(this)
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun createTrackSelector(): DefaultTrackSelector {
        val sel = DefaultTrackSelector(mAppContext)
        // Audio tracks are not filtered by the device's channel count.
        sel.setParameters(
            sel.buildUponParameters()
                // Prefer Chinese subtitles
                .setPreferredTextLanguages(*PREFERRED_TEXT_LANGUAGES)
                .setConstrainAudioChannelCountToDeviceCapabilities(false)
                .build(),
        )
        return sel
    }

    override fun setDataSource(path: String, headers: Map<String, String>?) {
        // An empty path is ignored and the previous source and hints stay.
        if (path.isEmpty()) return
        // Checked before mPath is overwritten.
        val wasFirstOpen = mPath.isNullOrEmpty()
        mPath = path
        mHeaders = headers
        // Format and DRM hints must be taken before the media source is built
        mSessionDrm = ExoMediaSourceHelper.takePendingDrm()
        mSessionFormat = ExoMediaSourceHelper.takePendingFormat()
        mUseCache = shouldUseCache(path, headers)
        // Built here, but nothing reaches the player until prepareAsync.
        mMediaSource = buildMediaSource(path, headers, mUseCache, -1)
        mRetriedTimes = 0
        // On the first open the guard that initPlayer may have armed must survive into
        // prepareAsync; on later opens the previous item's guard state is cleared.
        if (!wasFirstOpen) {
            resetFfmpegPlayGuardState()
        }
    }

    override fun setDataSource(fd: AssetFileDescriptor) {
    }

    /**
     * These codes make retryPlayback rebuild the media source with the failing code passed to the
     * helper instead of preparing the same source again.
     */
    private fun isMimeFlipErrorCode(errorCode: Int): Boolean {
        return when (errorCode) {
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED,
            PlaybackException.ERROR_CODE_IO_UNSPECIFIED,
            -> true
            else -> false
        }
    }

    /**
     * Returns true when a retry was started. It returns false with no path, for a mime-flip code
     * after playback became steady, with no player for a plain retry, or on an exception, and
     * onPlayerError then dispatches the error.
     */
    private fun retryPlayback(errorCode: Int): Boolean {
        val path = mPath ?: return false

        try {
            if (isMimeFlipErrorCode(errorCode)) {
                // After READY has been reached, parse and IO errors are not retried by rebuilding
                // the source.
                if (mSteadyPlayback.get()) return false
                // Old items are cleared before prepareAsync installs the rebuilt source.
                mMediaPlayer?.let {
                    it.stop()
                    it.clearMediaItems()
                }

                // Caching is turned off for the rebuilt source and in mUseCache, so the
                // prepareAsync below starts no pre-cache.
                val cache = false
                mUseCache = cache
                mMediaSource = buildMediaSource(path, mHeaders, cache, errorCode)
                // Going through prepareAsync reapplies speed, resets the prepare flags and repeats
                // the guard check.
                prepareAsync()
            } else {
                val player = mMediaPlayer ?: return false
                // Other codes prepare the current media again.
                player.prepare()
            }
            return true
        } catch (e: Exception) {
            return false
        }
    }

    override fun start() {
        // Only playWhenReady changes, so isPlaying follows at once.
        mMediaPlayer?.playWhenReady = true
    }

    override fun pause() {
        mMediaPlayer?.playWhenReady = false
    }

    override fun stop() {
        mMediaPlayer?.stop()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun prepareAsync() {
        // Engaged but not armed happens after reset or a later data source cleared the guard;
        // f10.a then either re-arms it or the player is rebuilt without extension renderers before
        // this prepare.
        if (mFfmpegEngaged && !mFfmpegPlayGuarded) {
            if (f10.a(mAppContext, "ffmpeg_play")) {
                mFfmpegPlayGuarded = true
            } else {
                rebuildPlayerHardDecode()
            }
        }
        // Without initPlayer or setDataSource first, this returns before anything is prepared.
        val player = mMediaPlayer ?: return
        val source = mMediaSource ?: return
        mSpeedPlaybackParameters?.let { player.playbackParameters = it }
        mIsPreparing = true
        mReportedRenderingStart = false
        mSteadyPlayback.set(false)
        clearSpeedChangeGate()
        // Example: setStartPosition(90_000) then prepareAsync starts at 90 s and
        // isStartPositionHandled returns true; a later prepareAsync starts at the default position
        // because the value was zeroed.
        if (mStartPositionMs > 0) {
            player.setMediaSource(source, mStartPositionMs)
            mStartPositionHandled = true
        } else {
            player.setMediaSource(source)
            mStartPositionHandled = false
        }
        mStartPositionMs = 0L
        player.prepare()
        maybeStartPreCache()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun reset() {
        // Unlike release, reset keeps the player, factory, load control, path, headers and hints,
        // so the same instance can be prepared again.
        stopPreCache()
        cancelBufferingUiDelay()
        mSteadyPlayback.set(false)
        clearSpeedChangeGate()
        mIsScrubbingMode = false
        mReportedRenderingStart = false
        mStartPositionMs = 0L
        mStartPositionHandled = false
        mMediaPlayer?.let {
            runCatching { it.setScrubbingModeEnabled(false) }
            it.stop()
            it.clearMediaItems()
            // The surface is detached only when no PlayerView is set; a view keeps its own
            // binding.
            if (mPlayerView == null) {
                it.setVideoSurface(null)
            }
            mIsPreparing = false
        }
        resetErrorState()
        resetFfmpegPlayGuardState()
    }

    @SuppressLint("UnsafeOptInUsageError")
    override fun release() {
        // Leaving the static list also drops any cleared weak references.
        unregisterActive(this)
        stopPreCache()
        cancelBufferingUiDelay()
        mSteadyPlayback.set(false)
        clearSpeedChangeGate()
        mIsScrubbingMode = false
        mReportedRenderingStart = false
        mStartPositionMs = 0L
        mStartPositionHandled = false
        mSessionDrm = null
        mSessionFormat = null
        val player = mMediaPlayer
        // Cleared before the old player is released, so the buffering runnable and other readers
        // of mMediaPlayer see null from here on.
        mMediaPlayer = null
        runCatching { mPlayerView?.player = null }
        mPlayerView = null
        if (player != null) {
            runCatching { player.setScrubbingModeEnabled(false) }
            try {
                player.removeListener(this)
                player.release()
            } catch (e: Exception) {
            }
        }
        mIsPreparing = false
        mSpeedPlaybackParameters = null
        // With the listener gone, later callbacks report nothing.
        mPlayerEventListener = null
        mMediaSource = null
        mPath = null
        mHeaders = null
        mUseCache = false
        mSurface = null
        // Clearing the factory makes the next initPlayer repeat the ffmpeg decisions;
        // trackSelector and mLoadControl are kept.
        mRenderersFactory = null
        mFfmpegEngaged = false
        resetFfmpegPlayGuardState()
    }

    override fun seekTo(time: Long) {
        mMediaPlayer?.seekTo(time)
    }

    override fun setDisplay(holder: SurfaceHolder?) {
        setSurface(holder?.surface)
    }

    /**
     * Stored so rebuildPlayerHardDecode can reattach it, and applied at once when a player exists.
     */
    override fun setSurface(surface: Surface?) {
        mSurface = surface
        mMediaPlayer?.setVideoSurface(surface)
    }

    fun setPlayerView(view: PlayerView?) {
        // Setting a view hides native subtitles each time; setNativeSubtitleVisible(true) must be
        // called to show them.
        mPlayerView = view
        view?.player = mMediaPlayer
        setNativeSubtitleVisible(false)
    }

    fun setNativeSubtitleVisible(visible: Boolean) {
        val pv = mPlayerView ?: return
        val sv = pv.subtitleView ?: return
        // Shown subtitles keep embedded styles but not embedded font sizes; hiding uses alpha 0
        // and INVISIBLE, which keeps the layout space.
        if (visible) {
            sv.setApplyEmbeddedStyles(true)
            sv.setApplyEmbeddedFontSizes(false)
            sv.alpha = 1f
            sv.visibility = View.VISIBLE
        } else {
            sv.alpha = 0f
            sv.visibility = View.INVISIBLE
        }
    }

    fun subtitleView(): SubtitleView? = mPlayerView?.subtitleView

    override fun setVolume(v1: Float, v2: Float) {
        // Example: 0.4 and 1.0 give 0.7; 1.5 and 1.5 give 1.5, clamped to 1.0.
        mMediaPlayer?.volume = ((v1 + v2) / 2.0f).coerceIn(0f, 1f)
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun mute() {
        mMediaPlayer?.let {
            // Unmute restores this value; a second mute in a row keeps the value saved before.
            if (it.volume > 0f) mVolumeBeforeMute = it.volume
            it.volume = 0f
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun unmute() {
        // Example: at 0.6, mute saves 0.6, a second mute keeps it, unmute restores 0.6; with no
        // player nothing changes.
        mMediaPlayer?.let { it.volume = mVolumeBeforeMute }
    }

    override fun setLooping(isLooping: Boolean) {
        mMediaPlayer?.repeatMode = if (isLooping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    override fun setOptions() {
        mMediaPlayer?.playWhenReady = true
    }

    /**
     * Unknown or negative values are reported as 0, so an unknown duration gives 0.
     */
    override fun getCurrentPosition(): Long = mMediaPlayer?.currentPosition?.coerceAtLeast(0L) ?: 0L
    override fun getDuration(): Long = mMediaPlayer?.duration?.coerceAtLeast(0L) ?: 0L
    override fun getBufferedPercentage(): Int = mMediaPlayer?.bufferedPercentage ?: 0

    override fun getTcpSpeed(): Long = PlayerUtils.getNetSpeed(mAppContext)

    override fun isPlaying(): Boolean {
        // Buffering counts as playing while playWhenReady is set, so a stall mid-play still reads
        // as playing; IDLE and ENDED never do.
        val state = mMediaPlayer?.playbackState ?: return false
        return (state == Player.STATE_BUFFERING || state == Player.STATE_READY) &&
            mMediaPlayer?.playWhenReady == true
    }

    override fun isSeekableMedia(): Boolean {
        val player = mMediaPlayer ?: return false
        // Live and dynamic items are never seekable; others also need a positive duration, which
        // is 0 when unknown.
        if (player.isCurrentMediaItemLive || player.isCurrentMediaItemDynamic) {
            return false
        }
        return player.isCurrentMediaItemSeekable && getDuration() > 0L
    }

    override fun setSpeed(speed: Float) {
        val previousSpeed = mSpeedPlaybackParameters?.speed ?: 1f
        val params = PlaybackParameters(speed)
        mSpeedPlaybackParameters = params
        // A gate is set only after steady playback and for a change above 0.01. Example: 1.0 to
        // 1.5 at elapsed 10_000 with 2_000 ms buffered sets the gate end to 10_700.
        mMediaPlayer?.let { player ->
            if (mSteadyPlayback.get() && abs(previousSpeed - speed) > 0.01f) {
                bufferedMsAtSpeedChange = player.totalBufferedDuration.coerceAtLeast(0L)
                speedChangeGateUntilElapsed =
                    SystemClock.elapsedRealtime() + SPEED_CHANGE_GATE_MS
            }
            player.playbackParameters = params
        }
    }

    override fun getSpeed(): Float = mSpeedPlaybackParameters?.speed ?: 1f

    /**
     * Enables or disables ExoPlayer scrubbing mode; does nothing if the state is unchanged.
     */
    @SuppressLint("UnsafeOptInUsageError")
    fun setScrubbingModeEnabled(enabled: Boolean) {
        val player = mMediaPlayer ?: return
        // Repeated calls with the same value do nothing; reset and release set the tracked state
        // back to false.
        if (mIsScrubbingMode == enabled) return
        mIsScrubbingMode = enabled
        player.setScrubbingModeEnabled(enabled)
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun setSeekBackIncrementMs(incrementMs: Long) {
        mMediaPlayer?.setSeekBackIncrementMs(incrementMs)
    }

    @SuppressLint("UnsafeOptInUsageError")
    fun setSeekForwardIncrementMs(incrementMs: Long) {
        mMediaPlayer?.setSeekForwardIncrementMs(incrementMs)
    }

    override fun setStartPosition(positionMs: Long) {
        // Negative values become 0, which prepareAsync treats as no start position.
        mStartPositionMs = positionMs.coerceAtLeast(0L)
        mStartPositionHandled = false
    }

    override fun isStartPositionHandled(): Boolean = mStartPositionHandled

    @SuppressLint("UnsafeOptInUsageError")
    override fun getAudioSessionId(): Int {
        // A failing read also gives 0.
        return runCatching { mMediaPlayer?.audioSessionId ?: 0 }.getOrDefault(0)
    }

    // --- Player.Listener ---

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Sizes with a zero side are not reported.
        if (videoSize.width > 0 && videoSize.height > 0) {
            mPlayerEventListener?.onVideoSizeChanged(videoSize.width, videoSize.height)
            if (videoSize.unappliedRotationDegrees > 0) {
                // 10001: video rotation changed
                mPlayerEventListener?.onInfo(10001, videoSize.unappliedRotationDegrees)
            }
        }
    }

    override fun onRenderedFirstFrame() {
        dumpPlayerViewState(mPlayerView)

        // Marked at the first frame even when an ffmpeg video decoder was used; the READY path
        // skips that case.
        if (mFfmpegPlayGuarded) {
            markFfmpegPlaySafe("firstFrame")
        }
        // Preparing finishes first so onPrepared comes before onInfo(3).
        finishPreparingIfNeeded()
        reportRenderingStart()
    }

    override fun onPlayerError(error: PlaybackException) {
        val rawMsg = ew1.getRootCauseMessage(error)
        val errorCode = error.errorCode

        // Playback fell behind the live window: jump back to the default position
        if (errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // If the seek or prepare throws, the error falls through to the handling below.
            mMediaPlayer?.let { player ->
                try {
                    player.seekToDefaultPosition()
                    player.prepare()
                    return
                } catch (e: Exception) {
                }
            }
        }

        // Bad HTTP status errors are never retried.
        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            var httpCode = -1
            var cause: Throwable? = error
            var guard = 0
            // Walks at most 8 causes. Example: a 404 found there gives "HTTP 404: " followed by
            // the root message; otherwise the root message alone.
            while (cause != null && guard < 8) {
                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    httpCode = cause.responseCode
                    break
                }
                cause = cause.cause
                guard++
            }
            val msg = if (httpCode > 0) "HTTP $httpCode: $rawMsg" else rawMsg
            dispatchPlayerError(error, msg)
            return
        }

        // Only mode 1 takes this path; the d10.a result on the current video mime picks the
        // branch.
        if (mEffectiveFfmpegMode == 1 && isVideoHardwareDecodeFailure(error)) {
            val videoFormat = mMediaPlayer?.videoFormat
            val mime = videoFormat?.sampleMimeType
            val support = d10.a(mime)
            when {
                // Software decoding can handle this format: retry once
                support && mRetriedTimes < 1 -> {
                    // Once the budget is used, or the retry could not start, the error falls
                    // through to the dispatch at the end.
                    mRetriedTimes++
                    if (retryPlayback(errorCode)) return
                }
                // Software decoding cannot handle it: report the codec as unsupported
                !support -> {
                    // The message names the codec with simpleCodecName, for example H.265/HEVC.
                    dispatchPlayerError(
                        error,
                        mAppContext.getString(
                            R.string.decode_unsupported,
                            simpleCodecName(mime),
                        ),
                    )
                    return
                }
            }
        } else {
            // Any other error gets one retry per data source; the next failure is dispatched.
            if (mRetriedTimes < 1) {
                mRetriedTimes++
                if (retryPlayback(errorCode)) return
            }
        }
        dispatchPlayerError(error, rawMsg)
    }

    /** Readable codec name for a video mime type. */
    private fun simpleCodecName(mime: String?): String {
        // Example: null gives "?", "video/hevc" gives H.265/HEVC, and "video/x-foo" gives X-FOO.
        if (mime.isNullOrEmpty()) return "?"
        return when (mime.lowercase(Locale.ROOT)) {
            "video/avc" -> "H.264/AVC"
            "video/hevc" -> "H.265/HEVC"
            "video/x-vnd.on2.vp9" -> "VP9"
            "video/x-vnd.on2.vp8" -> "VP8"
            "video/av01" -> "AV1"
            "video/mp4v-es" -> "MPEG-4"
            "video/dolby-vision" -> "Dolby Vision"
            else -> mime.substringAfter('/').uppercase(Locale.ROOT)
        }
    }

    /** Whether the error is a decoder failure on the video track. */
    @SuppressLint("UnsafeOptInUsageError")
    private fun isVideoHardwareDecodeFailure(error: PlaybackException): Boolean {
        if (!isHardwareDecodeError(error.errorCode)) return false
        if (error is ExoPlaybackException && error.type == ExoPlaybackException.TYPE_RENDERER) {
            // Renderer errors decide by the renderer format's mime; with no mime, the renderer
            // name decides, with "Audio" checked before "Video", so a name containing both counts
            // as audio.
            return error.rendererFormat?.sampleMimeType?.takeIf { it.isNotEmpty() }
                ?.let { MimeTypes.isVideo(it) }
                ?: when {
                    error.rendererName.orEmpty().contains("Audio") -> false
                    error.rendererName.orEmpty().contains("Video") -> true
                    else -> false
                }
        }
        // Other errors count only when the current video mime is a video type and d10.a rejects
        // it; no format gives false.
        return mMediaPlayer?.videoFormat?.sampleMimeType?.takeIf { it.isNotEmpty() }
            ?.let { MimeTypes.isVideo(it) && !d10.a(it) } ?: false
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any state other than buffering cancels a pending delayed buffering notice.
        if (playbackState != Player.STATE_BUFFERING) {
            cancelBufferingUiDelay()
        }
        // READY, ENDED and IDLE end the speed-change gate.
        if (playbackState == Player.STATE_READY || playbackState == Player.STATE_ENDED ||
            playbackState == Player.STATE_IDLE
        ) {
            clearSpeedChangeGate()
        }
        // While preparing only READY is acted on, and BUFFERING or ENDED reach no listener.
        if (mIsPreparing) {
            when (playbackState) {
                Player.STATE_READY -> {
                    finishPreparingIfNeeded()
                    maybeReportRenderingStartForAudioOnly()
                }
            }
            return
        }
        val listener = mPlayerEventListener ?: return
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Negative buffered durations count as 0.
                val bufferedMs =
                    mMediaPlayer?.totalBufferedDuration?.takeIf { it >= 0 } ?: 0L
                when {
                    isSpeedChangeGateOpen() && bufferedMsAtSpeedChange >= SPEED_CHANGE_HEALTHY_BUFFER_MS -> {
                        bufferingUiHandler.removeCallbacks(bufferingUiStart)
                        // Example: gate end 10_700 and buffering at 10_200 wait 500 ms; if still
                        // buffering then, 701 is sent, and READY first cancels it. With under
                        // 1_500 ms buffered at the change, the branches below apply.
                        val delay =
                            (speedChangeGateUntilElapsed - SystemClock.elapsedRealtime())
                                .coerceIn(1L, SPEED_CHANGE_GATE_MS)
                        bufferingUiHandler.postDelayed(bufferingUiStart, delay)
                    }
                    // Steady playback with at least 350 ms buffered waits 350 ms before the
                    // notice; anything else reports 701 at once.
                    mSteadyPlayback.get() && bufferedMs >= BUFFERING_UI_DEBOUNCE_MS ->
                        scheduleBufferingUiStart(BUFFERING_UI_DEBOUNCE_MS)
                    else -> {
                        cancelBufferingUiDelay()
                        // 701: buffering start
                        listener.onInfo(701, getBufferedPercentage())
                    }
                }
            }
            Player.STATE_READY -> {
                // Reaching READY outside preparation also marks playback steady.
                mSteadyPlayback.set(true)
                // 702: buffering end
                listener.onInfo(702, getBufferedPercentage())
                maybeReportRenderingStartForAudioOnly()
            }
            Player.STATE_ENDED -> listener.onCompletion()
        }
    }

    override fun onTracksChanged(tracks: Tracks) {
        maybeReportRenderingStartForAudioOnly()
    }

    private fun dispatchPlayerError(error: PlaybackException, message: String) {
        // 91001 replaces the Media3 code only for mode 1 video decode failures; otherwise the
        // Media3 code is passed through.
        val code =
            if (
                mEffectiveFfmpegMode == 1 &&
                isVideoHardwareDecodeFailure(error)
            ) {
                91001
            } else {
                error.errorCode
            }
        mPlayerEventListener?.onError(code, message)
    }

    // --- internal ---

    /** Decoder error codes (4001..4005). */
    private fun isHardwareDecodeError(code: Int): Boolean = when (code) {
        PlaybackException.ERROR_CODE_DECODING_FAILED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
        PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
        -> true
        else -> false
    }

    /** Reports 1 for a software video decoder, 0 otherwise. */
    private fun notifyVideoDecoderMode(decoderName: String) {
        // The name is judged by isSoftwareDecoderName.
        val mode = if (isSoftwareDecoderName(decoderName)) 1 else 0
        mPlayerEventListener?.onInfo(10002, mode)
    }

    private fun resetErrorState() {
        mRetriedTimes = 0
    }

    /**
     * Clears the ffmpeg play guard; an armed guard that was never marked safe is disarmed first.
     */
    private fun resetFfmpegPlayGuardState() {
        // An armed guard never marked is disarmed with f10.b before all three flags are cleared.
        if (mFfmpegPlayGuarded && !mFfmpegPlayMarkedSafe) {
            f10.b(mAppContext)
        }
        mFfmpegPlayGuarded = false
        mFfmpegPlayMarkedSafe = false
        mFfmpegVideoDecoderUsed = false
    }

    /**
     * Marks the guarded ffmpeg play as safe once playback got going.
     */
    private fun markFfmpegPlaySafe(@Suppress("UNUSED_PARAMETER") reason: String) {
        // Runs at most once per arming.
        if (!mFfmpegPlayGuarded || mFfmpegPlayMarkedSafe) return
        // f10.g is called with "SAFE" only when f10.e does not already return that value.
        if (f10.e(mAppContext, "ffmpeg_play") != "SAFE") {
            f10.g(mAppContext, "ffmpeg_play", "SAFE")
        }
        mFfmpegPlayMarkedSafe = true
    }

    /**
     * Rebuilds the player without ffmpeg, keeping the view, surface and speed.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private fun rebuildPlayerHardDecode() {
        // Flags are cleared here without calling f10.b.
        mFfmpegEngaged = false
        mFfmpegPlayGuarded = false
        mFfmpegPlayMarkedSafe = false
        mFfmpegVideoDecoderUsed = false

        // View, surface and speed are captured before the old player is released.
        val pv = mPlayerView
        val surface = mSurface
        val speed = mSpeedPlaybackParameters

        val old = mMediaPlayer
        mMediaPlayer = null

        runCatching { pv?.player = null }
        old?.let {
            runCatching { it.setScrubbingModeEnabled(false) }
            runCatching { it.removeListener(this) }
            runCatching { it.release() }
        }

        // Force the renderers to be rebuilt
        mRenderersFactory = null
        // With the factory cleared, initPlayer checks the arm condition again; if f10.a again
        // returns false, the mode is 0 and the gw1 factory without extension renderers is used.
        initPlayer()

        mSpeedPlaybackParameters = speed
        speed?.let { mMediaPlayer?.playbackParameters = it }
        // A PlayerView is preferred over a raw surface.
        if (pv != null) {
            setPlayerView(pv)
        } else if (surface != null) {
            mMediaPlayer?.setVideoSurface(surface)
        }
    }

    private fun finishPreparingIfNeeded() {
        // Called from both the first frame and READY; the second call returns here.
        if (!mIsPreparing) return
        mSteadyPlayback.set(true)
        // When an ffmpeg video decoder was initialized, marking waits for the first frame.
        if (mFfmpegPlayGuarded && !mFfmpegVideoDecoderUsed) {
            markFfmpegPlaySafe("ready")
        }
        mIsPreparing = false
        mPlayerEventListener?.onPrepared()
    }

    private fun maybeStartPreCache() {
        stopPreCache()
        // With low memory preferred, no pre-cache is started for any prepare.
        if (sPreferLowMemory) return
        val path = mPath ?: return
        val player = mMediaPlayer ?: return
        val factory = mRenderersFactory ?: return
        // Needs caching on for this source and a path that VodPreCache.canPreCache accepts.
        if (!mUseCache || !VodPreCache.canPreCache(path)) return
        runCatching {
            val cache = VodPreCache(mAppContext)
            cache.start(player, path, mHeaders, factory)
            mPreCache = cache
        }.onFailure { error ->
            mPreCache = null
        }
    }

    private fun reportRenderingStart() {
        if (!mReportedRenderingStart) {
            mReportedRenderingStart = true
            // 3: rendering start
            mPlayerEventListener?.onInfo(3, 0)
        }
    }

    private fun maybeReportRenderingStartForAudioOnly() {
        // Media with audio groups but no video groups has no video frame to fire
        // onRenderedFirstFrame, so rendering start is reported once READY is reached.
        if (mReportedRenderingStart) return
        val player = mMediaPlayer ?: return
        if (player.playbackState != Player.STATE_READY) return

        val tracks = player.currentTracks
        val hasVideo = hasTrackType(tracks, C.TRACK_TYPE_VIDEO)
        val hasAudio = hasTrackType(tracks, C.TRACK_TYPE_AUDIO)
        if (!hasVideo && hasAudio) {
            reportRenderingStart()
        }
    }

    private fun hasTrackType(tracks: Tracks, trackType: Int): Boolean {
        // Groups with no tracks do not count.
        return tracks.groups.any { it.type == trackType && it.length > 0 }
    }

    private fun stopPreCache() {
        val cache = mPreCache ?: return
        runCatching { cache.release() }
        mPreCache = null
    }

    private fun cancelBufferingUiDelay() {
        bufferingUiHandler.removeCallbacks(bufferingUiStart)
    }

    private fun scheduleBufferingUiStart(delayMs: Long) {
        bufferingUiHandler.removeCallbacks(bufferingUiStart)
        bufferingUiHandler.postDelayed(bufferingUiStart, delayMs)
    }

    private fun clearSpeedChangeGate() {
        speedChangeGateUntilElapsed = 0L
        bufferedMsAtSpeedChange = 0L
    }

    /**
     * A cleared gate with end 0 is never open.
     */
    private fun isSpeedChangeGateOpen(): Boolean =
        SystemClock.elapsedRealtime() < speedChangeGateUntilElapsed

    private fun dumpPlayerViewState(pv: PlayerView?): String {
        if (pv == null) {
            return "pv=null"
        }
        val videoSurfaceView = pv.videoSurfaceView
        val valid = (videoSurfaceView as? SurfaceView)?.holder?.surface?.isValid == true
        return "pv=${pv.width}x${pv.height} vis=${pv.visibility} att=${pv.isAttachedToWindow}" +
            " svType=${videoSurfaceView?.javaClass?.simpleName}" +
            " sv=${videoSurfaceView?.width}x${videoSurfaceView?.height}" +
            " valid=$valid bound=${pv.player != null}"
    }

    companion object {
        private const val TAG = "ExoMediaPlayer"
        private const val SURFACE_FLOW = "SurfaceFlow"

        /**
         * Weak references keep the list from holding released players; the copy-on-write list lets
         * forEach run while instances register or leave.
         */
        private val sActiveInstances = CopyOnWriteArrayList<WeakReference<ExoMediaPlayer>>()

        private fun pruneActive() {
            sActiveInstances.removeAll { it.get() == null }
        }

        private fun registerActive(player: ExoMediaPlayer) {
            pruneActive()
            // Each instance is listed at most once.
            if (sActiveInstances.any { it.get() === player }) return
            sActiveInstances.add(WeakReference(player))
        }

        private fun unregisterActive(player: ExoMediaPlayer) {
            sActiveInstances.removeAll { it.get() == null || it.get() === player }
        }

        @JvmStatic
        fun setPreferLowMemory(prefer: Boolean) {
            // Read by maybeStartPreCache on each prepare.
            sPreferLowMemory = prefer
        }

        @JvmStatic
        fun isPreferLowMemory(): Boolean = sPreferLowMemory

        @JvmStatic
        fun setLivePlaybackActive(active: Boolean) {
            // Read when a load control or player is built.
            sLivePlaybackActive = active
        }

        @JvmStatic
        fun clearLivePlaybackHints() {
            sLivePlaybackActive = false
            sLiveBufferMode = LIVE_BUFFER_STANDARD
        }

        @JvmStatic
        fun isLivePlaybackActive(): Boolean = sLivePlaybackActive

        @JvmStatic
        fun setLiveBufferMode(mode: Int) {
            // Unknown modes, such as 5, fall back to standard.
            sLiveBufferMode = when (mode) {
                LIVE_BUFFER_LOW, LIVE_BUFFER_STABLE -> mode
                else -> LIVE_BUFFER_STANDARD
            }
        }

        @JvmStatic
        fun stopActivePreCacheForMemory() {
            // Only pre-caching is stopped; playback of each instance continues.
            sActiveInstances.forEach { ref ->
                runCatching { ref.get()?.stopPreCache() }
            }
            pruneActive()
        }

        @JvmStatic
        fun isSoftwareDecoderName(name: String): Boolean =
            se0.isSoftwareDecoderName(name)

        /**
         * Whether the decoder name belongs to an ffmpeg decoder.
         */
        @JvmStatic
        fun isFfmpegDecoderName(name: String?): Boolean {
            if (name.isNullOrEmpty()) return false
            // Case-insensitive substring test: "LibFFmpegAudio" gives true, null or empty gives
            // false.
            return name.lowercase(Locale.US).contains("ffmpeg")
        }

        /**
         * Preferred subtitle languages for the track selector, in order.
         */
        private val PREFERRED_TEXT_LANGUAGES = arrayOf("zh", "zh-Hans", "zh-CN", "zh-Hant", "zh-TW", "chi", "zho")

        /**
         * Delay before showing the buffering UI during steady playback.
         */
        private const val BUFFERING_UI_DEBOUNCE_MS = 350L
        /**
         * Gate length after a speed change, and the buffer at the change needed for the delayed
         * notice.
         */
        private const val SPEED_CHANGE_GATE_MS = 700L
        private const val SPEED_CHANGE_HEALTHY_BUFFER_MS = 1_500L

        /**
         * Live buffer profiles for setLiveBufferMode.
         */
        const val LIVE_BUFFER_LOW = 0
        const val LIVE_BUFFER_STANDARD = 1
        const val LIVE_BUFFER_STABLE = 2
        /**
         * Volatile so values set from any thread are seen by later builds.
         */
        @Volatile
        private var sLiveBufferMode = LIVE_BUFFER_STANDARD
        @Volatile
        private var sLivePlaybackActive = false
        @Volatile
        private var sPreferLowMemory = false
    }

    /** Tracks which decoders get initialized. */
    @UnstableApi
    inner class DecoderAnalyticsListener : AnalyticsListener {
        override fun onVideoDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            // The flag makes finishPreparingIfNeeded leave guard marking to the first frame.
            if (isFfmpegDecoderName(decoderName)) {
                mFfmpegVideoDecoderUsed = true
            }
            notifyVideoDecoderMode(decoderName)
        }

        override fun onAudioDecoderInitialized(
            eventTime: AnalyticsListener.EventTime,
            decoderName: String,
            initializedTimestampMs: Long,
            initializationDurationMs: Long,
        ) {
            val mime = mMediaPlayer?.audioFormat?.sampleMimeType
            if (mFfmpegEngaged) {
                ad.shouldBlockSurroundHardware(mime)
            }
            isFfmpegDecoderName(decoderName)
        }
    }
}
