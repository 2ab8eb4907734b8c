/*
 * Forwards everything to another audio sink except its answers about format support. Compressed
 * formats that ad.shouldBlockSurroundHardware flags are refused for both playback and offload. PCM
 * with more than eight channels that the wrapped sink rejects is reported as needing transcoding.
 */
package xyz.doikki.videoplayer.exo

import android.annotation.SuppressLint
import androidx.base.ad
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes.AUDIO_RAW
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioOffloadSupport
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.ForwardingAudioSink

@SuppressLint("UnsafeOptInUsageError")
@UnstableApi
class SoftwareDecodeAudioSink(sink: AudioSink): ForwardingAudioSink(sink) {

    // 声道数超过 8 的 PCM 格式
    private fun isInflatedPcmChannelCount(format: Format) =
        AUDIO_RAW == format.sampleMimeType && format.channelCount != Format.NO_VALUE && format.channelCount > 8

    // 非 PCM 且被 ad 判定需屏蔽环绕声硬件的压缩格式
    private fun shouldRejectCompressedPassthrough(format: Format): Boolean {
        // A format with no sample MIME type is never rejected here and falls through to the
        // wrapped sink.
        val mime = format.sampleMimeType ?: return false
        // Raw PCM is excluded, so only encoded audio can be blocked by this check.
        return mime != AUDIO_RAW && ad.shouldBlockSurroundHardware(mime)
    }

    override fun getFormatOffloadSupport(format: Format): AudioOffloadSupport {
        // The check runs before delegating, so a blocked format is reported unsupported for
        // offload even if the wrapped sink could handle it.
        if (shouldRejectCompressedPassthrough(format)) {
            return AudioOffloadSupport.DEFAULT_UNSUPPORTED
        }
        return super.getFormatOffloadSupport(format)
    }

    override fun getFormatSupport(format: Format): Int {
        if (shouldRejectCompressedPassthrough(format)) {
            return AudioSink.SINK_FORMAT_UNSUPPORTED
        }
        // For example, 10-channel PCM reported UNSUPPORTED becomes SUPPORTED_WITH_TRANSCODING,
        // while 6-channel PCM or an unknown count stays UNSUPPORTED.
        val s = super.getFormatSupport(format)
        // 多声道 PCM 被拒时改报为需转码支持
        return if (s == AudioSink.SINK_FORMAT_UNSUPPORTED && isInflatedPcmChannelCount(format)) AudioSink.SINK_FORMAT_SUPPORTED_WITH_TRANSCODING else s
    }

    /**
     * Derived from getFormatSupport, so the boolean answer follows the same rejection and
     * channel-count rules.
     */
    override fun supportsFormat(format: Format): Boolean = getFormatSupport(format) != AudioSink.SINK_FORMAT_UNSUPPORTED
}
