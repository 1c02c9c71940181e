package media

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.media.MediaCodecList
import android.os.Build

/** The device's decoders of a type (secure or tunneled playback required when asked), and fallback types. */
object DecoderList {
    fun getDecoders(mime: String, secure: Boolean, tunneling: Boolean): List<DecoderInfo> = try {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.mapNotNull { info ->
            val type = info.supportedTypes.firstOrNull { it.equals(mime, true) }
            val caps = if (info.isEncoder || type == null) null else info.getCapabilitiesForType(type)
            if (caps == null ||
                secure && !caps.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback) ||
                tunneling && !caps.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)
            ) null else DecoderInfo(caps)
        }
    } catch (e: Exception) {
        throw DecoderQueryException(e)
    }

    fun getFallbackMimeType(format: Format): String? =
        if (format.sampleMimeType == "video/dolby-vision") "video/hevc" else null
}

/** A decoder's capabilities for one type. */
class DecoderInfo(val capabilities: CodecCapabilities)

/** The reference performance point: 1280x720 at 60 fps (API 29+). */
object PerformancePoints {
    fun checkApi() = check(Build.VERSION.SDK_INT >= 29) { "Performance points need API 29" }

    fun reference() = PerformancePoint(1280, 720, 60)
}

/** The decoder list could not be read. */
class DecoderQueryException(cause: Throwable) : Exception(cause)
