package tv.alnera.vitrinaevents

import android.content.Context
import android.os.Handler
import com.google.android.exoplayer2.BaseRenderer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.decoder.DecoderInputBuffer
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.video.VideoRendererEventListener

/**
 * Stand-in for the device's output, which Robolectric does not have: the one renderer of a real
 * ExoPlayer. It drops the media's samples as playback passes them and hands a video format to the
 * player's video listener, so that player.videoFormat is set as on a device.
 */
class StandInRenderer(
    private val handler: Handler,
    private val videoListener: VideoRendererEventListener
) : BaseRenderer(C.TRACK_TYPE_AUDIO) {
    private val buffer = DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL)
    private var isFormatHanded = false

    override fun getName() = "StandInRenderer"

    override fun supportsFormat(format: Format) = RendererCapabilities.create(C.FORMAT_HANDLED)

    override fun isReady() = !isStalled

    override fun isEnded() = hasReadStreamToEnd()

    override fun render(positionUs: Long, elapsedRealtimeUs: Long) {
        if (!isFormatHanded) {
            isFormatHanded = true
            handler.post { videoListener.onVideoInputFormatChanged(VIDEO_FORMAT, null) }
        }
        skipSource(positionUs)
        buffer.clear()
        readSource(formatHolder, buffer, 0)
    }

    companion object {
        /** While set, the renderer is not ready, so a playing player rebuffers. */
        @Volatile
        var isStalled = false

        val VIDEO_FORMAT: Format = Format.Builder()
            .setSampleMimeType(MimeTypes.VIDEO_H264)
            .setAverageBitrate(2_500_000)
            .setWidth(1280)
            .setHeight(720)
            .build()

        /** A real ExoPlayer, prepared with silence of the given length on the stand-in renderer. */
        fun newPlayer(context: Context, durationUs: Long = 3_600_000_000L): ExoPlayer =
            ExoPlayer.Builder(context, RenderersFactory { handler, video, _, _, _ ->
                arrayOf(StandInRenderer(handler, video))
            }).build().apply {
                setMediaSource(SilenceMediaSource(durationUs))
                prepare()
            }
    }
}
