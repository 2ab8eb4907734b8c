/*
 * Wraps a sink in TolerantAudioSink; withNextLibAudioPolicies adds SoftwareDecodeAudioSink as the
 * outer layer.
 */
@file:JvmName("SoftwareDecodeAudioSinkKt")

package xyz.doikki.videoplayer.exo

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.audio.AudioSink

@UnstableApi fun AudioSink.withDefaultAudioPolicies(): AudioSink = TolerantAudioSink(this)

@UnstableApi fun AudioSink.withNextLibAudioPolicies(): AudioSink = SoftwareDecodeAudioSink(TolerantAudioSink(this))
