/*
 * Wraps the audio sink the same way as the audio fallback factory, but enables the audio extension
 * mode only when ad.isEnabled() returns true. It leaves video renderer building entirely to pl1,
 * so the incoming video mode is passed through unchanged.
 */
package xyz.doikki.videoplayer.exo

import android.content.Context
import android.os.Handler
import androidx.base.ad
import androidx.base.pl1
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import java.util.ArrayList

@UnstableApi
class PreferSoftNextRenderersFactory(context: Context) : pl1(context) {
    /**
     * ad.isEnabled() is re-read on every call, so the chosen mode depends on its value when
     * renderers are built, not when the factory is created.
     */
    override fun buildAudioRenderers(context: Context, extensionRendererMode: Int, mediaCodecSelector: MediaCodecSelector, enableDecoderFallback: Boolean, audioSink: AudioSink, eventHandler: Handler, eventListener: AudioRendererEventListener, out: ArrayList<Renderer>
    ) {
        // ad.isEnabled() 为 true 时启用 FFmpeg 扩展音频解码器，否则沿用传入的模式
        super.buildAudioRenderers(
            context,
            if (ad.isEnabled()) EXTENSION_RENDERER_MODE_ON else extensionRendererMode,
            mediaCodecSelector, enableDecoderFallback, audioSink, eventHandler, eventListener, out
        )
    }

    /**
     * A null base sink stays null, because wrapping happens only through the safe call.
     */
    override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioOutputPlaybackParams: Boolean): AudioSink? {
        // 同 AudioFallbackNextRenderersFactory：套用容错与软解音频策略
        return super.buildAudioSink(context, enableFloatOutput, enableAudioOutputPlaybackParams)?.withNextLibAudioPolicies()
    }
}
