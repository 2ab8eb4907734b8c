/*
 * Builds audio and video renderers on top of pl1, overriding the extension renderer mode the
 * caller passes in. Audio always uses EXTENSION_RENDERER_MODE_ON. Video uses ON or OFF depending
 * only on the constructor flag. The base class's audio sink is wrapped with the NextLib policies
 * before it is returned.
 */
package xyz.doikki.videoplayer.exo

import android.content.Context
import android.os.Handler
import androidx.base.pl1
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.VideoRendererEventListener
import java.util.ArrayList

@UnstableApi
class AudioFallbackNextRenderersFactory(context: Context,private val videoFfmpegFallback: Boolean = false) : pl1(context) {
    /**
     * The extensionRendererMode argument is ignored, so callers cannot turn the audio extension
     * mode off through this factory.
     */
    override fun buildAudioRenderers(context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean, audioSink: AudioSink, eventHandler: Handler, eventListener: AudioRendererEventListener, out: ArrayList<Renderer>
    ) {
        // 音频始终启用 FFmpeg 扩展解码器
        super.buildAudioRenderers(
            context,
            EXTENSION_RENDERER_MODE_ON,
            mediaCodecSelector,
            enableDecoderFallback,
            audioSink,
            eventHandler,
            eventListener,
            out
        )
    }

    /**
     * If the base sink is null, the safe call skips wrapping and null is returned. Otherwise the
     * result is SoftwareDecodeAudioSink(TolerantAudioSink(sink)).
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink? {
        // 套用容错与软解音频策略
        return super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams)?.withNextLibAudioPolicies()
    }

    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // For example, with the default videoFfmpegFallback = false, a caller passing ON still
        // gets OFF for video.
        val mode = if (videoFfmpegFallback) EXTENSION_RENDERER_MODE_ON else EXTENSION_RENDERER_MODE_OFF
        super.buildVideoRenderers(context, mode, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
    }
}
