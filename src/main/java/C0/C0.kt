package C0

import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.VideoCapabilities.PerformancePoint
import android.media.MediaCodecList
import android.os.Build
import m0.o

/** The device's decoders of a type (secure or tunneled playback required when asked), and fallback types. */
object F_2 {
    fun e(mime: String, secure: Boolean, tunneling: Boolean): List<u_2> = try {
        MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.mapNotNull { info ->
            val type = info.supportedTypes.firstOrNull { it.equals(mime, true) }
            val caps = if (info.isEncoder || type == null) null else info.getCapabilitiesForType(type)
            if (caps == null ||
                secure && !caps.isFeatureSupported(CodecCapabilities.FEATURE_SecurePlayback) ||
                tunneling && !caps.isFeatureSupported(CodecCapabilities.FEATURE_TunneledPlayback)
            ) null else u_2(caps)
        }
    } catch (e: Exception) {
        throw D_2(e)
    }

    fun c(format: o): String? = if (format.n == "video/dolby-vision") "video/hevc" else null
}

/** A decoder's capabilities for one type. */
class u_2(val d: CodecCapabilities)

/** The reference performance point: 1280x720 at 60 fps (API 29+). */
object v_2 {
    fun n() = check(Build.VERSION.SDK_INT >= 29) { "Performance points need API 29" }

    fun e() = PerformancePoint(1280, 720, 60)
}

/** The decoder list could not be read. */
class D_2(cause: Throwable) : Exception(cause)

/** Client settings: a type only. */
interface p_2
