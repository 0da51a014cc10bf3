/*
 * Collects ExoPlayer playback and ad activity and turns it into reports built from three shared
 * records: data, sent through liveData.vitrinaEvents; tnsData, sent with each data heartbeat; and
 * msData, sent through the mediascope calls on liveData. All state lives in the companion object,
 * so the whole app shares one tracker. Builder.setTechData fills the device and app fields, build
 * marks the tracker initialized, and startSendEvents binds a channel and a player. Player
 * callbacks run onPlayStateChanged, which sends the first-play reports after a settle delay and
 * starts heartbeats that reschedule themselves on main-looper handlers. Pause, stop, playback end
 * and dispose close the sessions, and buffering and content time are reported as deltas since the
 * previous report.
 */
package tv.alnera.vitrinaevents

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.hls.HlsManifest
import com.google.android.exoplayer2.analytics.PlaybackStats
import com.google.android.exoplayer2.analytics.PlaybackStatsListener
import tv.alnera.vitrinaevents.data.data.AdTypeEnum
import tv.alnera.vitrinaevents.data.data.ChannelData
import tv.alnera.vitrinaevents.data.data.TechDataVitrinaTv
import tv.alnera.vitrinaevents.data.mediascopeData.MediaScopeData
import tv.alnera.vitrinaevents.data.mediascopeData.MediascopeEnum
import tv.alnera.vitrinaevents.data.tnsData.TnsData
import tv.alnera.vitrinaevents.data.tnsData.TnsEnum
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaData
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEnum
import java.util.HashMap
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.UUID

class VitrinaTv {

    /**
     * Every member is static state shared by all callers. Handlers bound to the main looper run
     * the heartbeat runnables, so those runnables run on the main thread.
     */
    companion object {
        private const val SHARED_PREF = "shared_pref"
        private const val UID = "uid_for_vitrinaTv"
        private const val SUBTITLE = "subtitle_shared_pref_key"
        @JvmField
        var isInitialized = false

        /**
         * Milliseconds to wait after the player reports ready before first-play reports go out.
         * The conditions are checked again when the delay ends, so a ready state that does not
         * last sends nothing.
         */
        private const val FIX_DELAY = 2500L

        /**
         * Seconds subtracted from the device clock when getStreamTimeStamp cannot read an HLS
         * manifest. It is set by setTechData or setUserTimeErrorSec.
         */
        private var userTimeErrorSec = 0L
        @JvmField
        var isChromeCast = false
        @JvmField
        var isOnlySound = false
        /**
         * While false, every first-play and heartbeat report on the data track asks
         * liveData.requestVitrinaEvents again for the events URL. It is reset to false when
         * startSendEvents or setTechData fails.
         */
        internal var isUrlResponse = false
        private var isMediascopeActivate = false
        private var isVitrinaActivate = false
        /**
         * Marks that a data-track session is open: set when its first-play report is sent and
         * cleared when its CONTENT_END report is sent. It blocks a second first-play report and
         * gates the data heartbeat.
         */
        private var isFirstPlayEventSendVitrina = false
        /**
         * Marks that an msData START was sent and the session has not yet been paused or stopped.
         * The msData heartbeat, pause, stop and error reports all require it.
         */
        private var isFirstPlayEventSendMediascope = false
        private var isVOD = false
        private var isOnline = true
        /**
         * Start of the content in seconds, passed in by setOnline. getMediascopeFts adds the
         * playback position to it for VOD or offline playback.
         */
        private var startTs = 0L
        /**
         * Wall-clock time in ms at which the current data-track ad creative began. A value of 0
         * means no creative is being timed, and getClientAdSec then returns 0.
         */
        private var startAdMillis = 0L
        /**
         * Start time in ms of the msData ad creative used by getMediascopeAdSec. 0 means no ad is
         * being timed.
         */
        private var startAdMediascopeMillis = 0L


        private val data = VitrinaData(ChannelData())
        private val tnsData = TnsData()
        private val msData: MediaScopeData = MediaScopeData(ChannelData())
        /**
         * Is replaced with a new instance when startSendEvents switches to a channel that reports
         * on the data track. All reports and the heartbeat period read from whichever instance is
         * current.
         */
        private var liveData: VitrinaLiveData = VitrinaLiveData()

        /**
         * Each report stream has its own handler, so removeCallbacksAndMessages(null) can cancel
         * one heartbeat without touching the others.
         */
        private val handlerVitrina = Handler(Looper.getMainLooper())
        private val handlerMediascope = Handler(Looper.getMainLooper())
        private val handlerMediascopeAudience = Handler(Looper.getMainLooper())
        private val handlerMediascopeAdHeartbeat = Handler(Looper.getMainLooper())

        private var player: ExoPlayer? = null

        /**
         * Set whenever the player reaches playing-and-ready, and cleared after an error report.
         * This limits a run of errors to one data-track ERROR report until playback is good again.
         */
        private var flagIsGoodStart = false

        /**
         * True between an msData ad START and its STOP. onStart and onStop read it to resume or
         * pause the ad report when the app returns to or leaves the foreground.
         */
        private var isAdMediascopeStart = false

        // Vitrina
        private var bufferTimeTemp = 0L
        /**
         * Rebuffer count already reported. getBufferingCount subtracts it so each report carries
         * only the rebuffers since the last one.
         */
        private var bufferCountTemp = 0
        private var contentTimeTemp = 0L
        /**
         * Milliseconds of midroll ads not yet taken out of content time. endMidroll and
         * getTrackContentSec add to it, and getTrackContentSec uses it up.
         */
        private var midrollAdsTime = 0L
        /**
         * Wall-clock ms at which the open midroll began, or at which it was last measured. 0 means
         * no midroll is open.
         */
        private var startMidrollMillis = 0L

        // Mediascope
        internal const val MEDIASCOPE_START = 1
        /**
         * Values stored in msData.view. START is 1, HEARTBEAT 2, PAUSE 3 and STOP 0.
         */
        internal const val MEDIASCOPE_HEARTBEAT = 2
        internal const val MEDIASCOPE_PAUSE = 3
        internal const val MEDIASCOPE_STOP = 0

        /**
         * Prefix added to msData.idlc in every msData ad report, so ad reports carry a different
         * id from the content reports of the same channel.
         */
        const val ADV_MS = "adv_"

        private val runnableVitrina = ::sendHeartBeatVitrina
        private val runnableMediascope = ::sendHeartBeatMediascope
        private val runnableMediascopeAudience = ::sendHeartBeatAudienceMediascope
        private val runnableMediascopeAdHeartbeat = ::sendMediascopeAdHeartbeat

        private var userAgentVitrina = ""
        private var xLhdAgentVitrina = ""

        /**
         * Last known bitrate in kbps, taken from loaded media chunks or from the bandwidth
         * estimate. Reports copy it into data.bitrate only when it is nonzero.
         */
        private var currentBitrate = 0

        /**
         * Returns an install-scoped id. The first call stores a random UUID in private shared
         * preferences, and later calls read back the same string until app data is cleared.
         */
        @JvmStatic
        fun getUid(context: Context): String {
            val sharedPreferences = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE)
            return if (sharedPreferences.contains(UID)) {
                sharedPreferences.getString(UID, null).toString()
            } else {
                val uuid = UUID.randomUUID().toString()
                sharedPreferences.edit().putString(UID, uuid).apply()
                uuid
            }
        }

        /**
         * Returns the platform ANDROID_ID, or an empty string when the settings provider returns
         * null.
         */
        @JvmStatic
        fun getDeviceId(context: Context): String {
            return Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID
            ) ?: ""
        }

        /**
         * Classifies the device. A UI mode of television gives "tv". Otherwise a screen-size class
         * of large or larger gives "tablet", and anything smaller gives "mobile".
         */
        @JvmStatic
        fun getDeviceType(context: Context): String {
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            return if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                "tv"
            } else {
                // The masked screenLayout is a size class such as small, normal, large or xlarge,
                // and the >= check accepts both large and xlarge.
                if ((context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    "tablet"
                } else {
                    "mobile"
                }
            }
        }

        private val analyticsListener = object : AnalyticsListener {
            override fun onLoadCompleted(
                eventTime: AnalyticsListener.EventTime,
                loadEventInfo: LoadEventInfo,
                mediaLoadData: MediaLoadData
            ) {
                // Format bitrate is in bits per second, so 2_500_000 becomes 2500 kbps. Chunks
                // with no format or an unset bitrate give 0 or less and leave the stored value as
                // it is.
                val bitrate = (mediaLoadData.trackFormat?.bitrate ?: 0) / 1000
                if (bitrate > 0) {
                    currentBitrate = bitrate
                }
            }

            override fun onBandwidthEstimate(
                eventTime: AnalyticsListener.EventTime,
                totalLoadTimeMs: Int,
                totalBytesLoaded: Long,
                bitrateEstimate: Long
            ) {
                // The bandwidth estimate is used only until a real chunk bitrate has been seen, so
                // it never overwrites a format bitrate.
                if (currentBitrate == 0) {
                    currentBitrate = (bitrateEstimate.toInt()) / 1000
                }
            }
        }

        private val eventListener = object : Player.Listener {
            // Every change of play-when-ready or playback state is handed to onPlayStateChanged,
            // which reads the current state from the player itself.
            override fun onPlayerStateChanged(
                playWhenReady: Boolean,
                playbackState: Int
            ) {
                onPlayStateChanged()
            }

            // Reports a playback failure on both tracks. sendVitrinaNetworkErrorEvent also calls
            // it with a made-up exception.
            override fun onPlayerError(error: PlaybackException) {
                // flagIsGoodStart is required and then cleared, so repeated errors before playback
                // becomes ready again produce a single ERROR report.
                if (data.channelData.isNeedSendVitrina && isVitrinaActivate() && flagIsGoodStart) {
                    flagIsGoodStart = false
                    LogD.d("vitrinaEventsE", "Player.ERROR - ${msData.channelData.channelName}")

                    // Offset of local time from UTC in seconds at this moment, including daylight
                    // saving time, for example 10800 for UTC+3.
                    data.clientTimeZoneOffset =
                        (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                    data.eventTs = System.currentTimeMillis() / 1000
                    data.bufferingSec = getBufferingSec()
                    data.contentSec = getTrackContentSec()
                    data.bufferingCount = getBufferingCount()
                    data.errorTitle = error.message.toString()
                    // Builds "(codeName, causeMessage)" with quotes and newlines turned into
                    // underscores and spaces removed, then URL-encodes it. A cause message
                    // "Response code: 404" becomes "Responsecode:404", and a missing cause gives
                    // the text null.
                    data.errorAdv = Uri.encode(
                        "(${error.errorCodeName}, ${
                            error.cause?.message?.replace(
                                "\"",
                                "_"
                            )?.replace(" ", "")?.replace("\n", "_")
                        })"
                    )
                    if (getBitrate() != 0) {
                        data.bitrate = getBitrate()
                    }

                    // A copy is sent so that resetting the counters below does not change the
                    // report. The counters start again from zero for the next report.
                    liveData.vitrinaEvents(data.copy(), VitrinaEnum.ERROR)
                    data.bufferingSec = 0L
                    data.bufferingCount = 0
                    data.contentSec = 0L
                }
                // An error also closes the msData session with a STOP, and clearing the flag lets
                // the next ready state open a new session.
                if (isFirstPlayEventSendMediascope && msData.channelData.isNeedSendMediascope) {
                    isFirstPlayEventSendMediascope = false
                    msData.fts = getMediascopeFts()
                    msData.view = MEDIASCOPE_STOP
                    liveData.mediascopeEvent(msData)
                }
            }

            // A new timeline, such as a refreshed live playlist, moves the stream position, so
            // both stored timestamps are refreshed.
            override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                data.streamTs = getStreamTimeStamp()
                msData.fts = getMediascopeFts()
            }
        }

        /**
         * Position in seconds for msData. For VOD, or offline playback with a known start, it is
         * startTs plus the player position, so startTs 5000 with position 12_500 ms gives 5012.
         * Otherwise it is the live stream timestamp.
         */
        private fun getMediascopeFts(): Long {
            return if (isVOD || (!isOnline && startTs != 0L))
                (startTs + (player?.currentPosition ?: 0) / 1000)
            else
                getStreamTimeStamp()
        }

        /**
         * Moves the event, stats and bitrate listeners to a new player. A null argument or the
         * same player changes nothing, so this call never detaches a player; stopSendEvents and
         * dispose do that.
         */
        @JvmStatic
        fun setPlayer(player: ExoPlayer?) {
            LogD.e("logos", "setPlayer $player")
            if (this.player != player) {
                if (player != null) {
                    this.player?.removeListener(eventListener)
                    this.player?.removeAnalyticsListener(playbackStatsListener)
                    this.player?.removeAnalyticsListener(analyticsListener)
                    this.player = player
                    this.player?.addListener(eventListener)
                    this.player?.addAnalyticsListener(playbackStatsListener)
                    this.player?.addAnalyticsListener(analyticsListener)
                }
            }
        }

        /**
         * Runs on every player state change and from startSendEvents. Playing-and-ready, with
         * isChromeCast false, schedules the first-play reports, and STATE_ENDED closes the
         * sessions.
         */
        private fun onPlayStateChanged() {
            if (player?.playWhenReady == true && player?.playbackState == Player.STATE_READY && !isChromeCast) {
                flagIsGoodStart = true
                // No delayed start is scheduled while an msData session is open, so a session that
                // is still running is not restarted.
                if (!isFirstPlayEventSendMediascope
                    && msData.channelData.isNeedSendMediascope
                    && isMediascopeActivate
                ) {
                    // After FIX_DELAY every condition is checked again against the live player, so
                    // a pause, a cast switch or a session started in the meantime cancels the
                    // START.
                    Handler().postDelayed({
                        if (!isFirstPlayEventSendMediascope
                            && msData.channelData.isNeedSendMediascope
                            && isMediascopeActivate
                            && player?.playWhenReady == true && player?.playbackState == Player.STATE_READY && !isChromeCast
                        ) {
                            isFirstPlayEventSendMediascope = true
                            // Clears any pending msData heartbeat before the START, so only the
                            // heartbeat scheduled below runs.
                            handlerMediascope.removeCallbacksAndMessages(null)
                            msData.idlc = msData.channelData.channelId

                            // For live or DVR playback, urlc is the URL-encoded URI of the current
                            // media item. For VOD it keeps the value set by setVOD.
                            if (!isVOD) {
                                val uri = player?.currentMediaItem?.localConfiguration?.uri
                                msData.urlc = Uri.encode(uri.toString())
                            }

                            msData.media = if (isVOD) "" else Uri.encode(msData.channelData.channelName)
                            msData.fts = getMediascopeFts()
                            msData.view = MEDIASCOPE_START
                            // Type precedence is VOD first, then sound-only, then offline,
                            // otherwise 1. The same expression appears in startSendEvents and
                            // playPauseEvent, and these must be kept the same.
                            msData.type =
                                if (isVOD) 2 else if (isOnlySound) 6 else if (!isOnline) 3 else 1
                            liveData.mediascopeEvent(msData)

                            // The first heartbeat follows after heartbeatPeriod seconds, or after
                            // 30 s when liveData has no value yet, and sendHeartBeatMediascope
                            // schedules each one after it.
                            handlerMediascope.postDelayed(
                                runnableMediascope,
                                (liveData.value?.heartbeatPeriod ?: 30) * 1000
                            )
                        }
                    }, FIX_DELAY)
                }

                // The data-track first play needs a known video format, so audio-only playback,
                // where videoFormat is null, does not start this path.
                if (player?.videoFormat?.bitrate != null
                    && data.channelData.isNeedSendVitrina
                    && isVitrinaActivate()
                ) {
                    data.mode = if (isOnline) "live" else "dvr"

                    LogD.d(
                        "VitrinaDebugger",
                        "first play or ad #1 point! " +
                                "player state is ${player?.playbackState} " +
                                "was sent = was sent = $isFirstPlayEventSendVitrina"
                    )
                    // Only the player state is checked again here. sendFirstPlayOrAdEvent checks
                    // the channel and the already-sent flag itself.
                    Handler().postDelayed({
                        if (player?.playWhenReady == true && player?.playbackState == Player.STATE_READY && !isChromeCast) {
                            sendFirstPlayOrAdEvent(data.channelData.channelId)
                        }
                    }, FIX_DELAY)
                }
            } else if (player?.playbackState == Player.STATE_ENDED) {
                // The end of playback closes both sessions and detaches the player, the same as an
                // explicit stop.
                stopSendEvents()
            }
        }

        private fun getBitrate(): Int {
            LogD.e("logos", "Current bitrate: $currentBitrate")
            return currentBitrate
        }

        /**
         * Opens a data-track session with a FIRST_PLAY_OR_AD report and starts its heartbeat. It
         * does nothing unless data and msData hold the same channel and no session is open yet.
         */
        @JvmStatic
        fun sendFirstPlayOrAdEvent(channelId: String) {
            LogD.e("logos", "sendFirstPlayOrAdEvent 1")
            if (msData.channelData.channelId == data.channelData.channelId
                && data.channelData.isNeedSendVitrina
                && isVitrinaActivate()
                && !isFirstPlayEventSendVitrina
            ) {
                LogD.e("logos", "sendFirstPlayOrAdEvent 2")
                data.bufferingSec = getBufferingSec()
                data.contentSec = getTrackContentSec()
                data.bufferingCount = getBufferingCount()
                data.drm = 1
                data.drmSystemName = "limeDRM"

                // A channelId different from the current channel makes a new random session id in
                // hex. The internal callers pass the current id, so they keep the sid.
                if (data.channelData.channelId != channelId) data.sid =
                    java.lang.Long.toHexString(Random().nextLong())
                isFirstPlayEventSendVitrina = true

                if (!isUrlResponse) {
                    liveData.requestVitrinaEvents(
                        data.channelData.vitrinaEventsUrl,
                        data.channelData.channelName,
                        userAgentVitrina,
                        xLhdAgentVitrina
                    )
                }

                // Cancels any pending data heartbeat before scheduling the new one below, so two
                // heartbeat chains never run at once.
                handlerVitrina.removeCallbacksAndMessages(null)
                data.clientTimeZoneOffset =
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                data.eventTs = System.currentTimeMillis() / 1000

                // When no initial buffering value was set beforehand, the buffer the player holds
                // ahead is used. The field is cleared after the send, so only this first-play
                // report carries it.
                if (data.streamOrAdInitialBufferingMsec == 0L) {
                    data.streamOrAdInitialBufferingMsec = player?.totalBufferedDuration ?: 0L
                }

                // Unlike the other reports, this one copies the bitrate even when it is 0.
                data.bitrate = getBitrate()

                data.streamTs = getStreamTimeStamp()

                liveData.vitrinaEvents(data.copy(), VitrinaEnum.FIRST_PLAY_OR_AD)
                data.streamOrAdInitialBufferingMsec = 0L

                handlerVitrina.postDelayed(
                    runnableVitrina,
                    (liveData.value?.heartbeatPeriod ?: 30) * 1000
                )
            }
        }

        /**
         * Sends a periodic data report with buffering, content time and bitrate since the last
         * report, plus a tnsData heartbeat, and then schedules itself again. When the session is
         * closed it stops without rescheduling.
         */
        private fun sendHeartBeatVitrina() {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate() && isFirstPlayEventSendVitrina) {

                if (!isUrlResponse) {
                    liveData.requestVitrinaEvents(
                        data.channelData.vitrinaEventsUrl,
                        data.channelData.channelName,
                        userAgentVitrina,
                        xLhdAgentVitrina
                    )
                }

                data.clientTimeZoneOffset =
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                data.eventTs = System.currentTimeMillis() / 1000

                // Each getter moves its baseline to the current total, so these are deltas. For
                // example, 40 s of total play at the last report and 70 s now gives contentSec 30,
                // less any midroll time.
                data.bufferingSec = getBufferingSec()
                data.contentSec = getTrackContentSec()
                data.bufferingCount = getBufferingCount()

                if (getBitrate() != 0) {
                    data.bitrate = getBitrate()
                }

                data.streamTs = getStreamTimeStamp()

                liveData.vitrinaEvents(data.copy(), VitrinaEnum.HEARTBEAT)

                // The counters are zeroed after the copy was sent, so a stats callback or a
                // closing report does not send the same seconds twice.
                data.contentSec = 0L
                data.bufferingSec = 0L
                data.bufferingCount = 0

                // tnsData takes the same stream and event timestamps as the data report it goes
                // with.
                tnsData.tnsFTS = data.streamTs
                tnsData.tnsVTS = data.eventTs

                liveData.vitrinaEventsTns(tnsData.copy(), TnsEnum.HEARTBEAT_TNS)

                handlerVitrina.postDelayed(
                    runnableVitrina,
                    (liveData.value?.heartbeatPeriod ?: 30) * 1000
                )
            }
        }

        /**
         * Sends an msData HEARTBEAT with the current position and schedules itself again while the
         * msData session is open. Pausing or stopping clears the flag, which ends the chain.
         */
        private fun sendHeartBeatMediascope() {
            if (isFirstPlayEventSendMediascope && msData.channelData.isNeedSendMediascope && isMediascopeActivate) {
                msData.fts = getMediascopeFts()
                msData.view = MEDIASCOPE_HEARTBEAT
                liveData.mediascopeEvent(msData)

                handlerMediascope.postDelayed(
                    runnableMediascope,
                    (liveData.value?.heartbeatPeriod ?: 30) * 1000
                )
            }
        }

        /**
         * Collects ExoPlayer PlaybackStats without keeping per-session history. When the listener
         * delivers the stats of a finished session, the callback writes buffering and content
         * values into data.
         */
        private var playbackStatsListener =
            PlaybackStatsListener(false) { _: AnalyticsListener.EventTime?, playbackStats: PlaybackStats ->
                data.bufferingSec = getBufferingSec(playbackStats.totalRebufferTimeMs)
                data.contentSec = getTrackContentSec(playbackStats.totalPlayTimeMs)
                data.bufferingCount = getBufferingCount(playbackStats.totalRebufferCount)
            }


        /**
         * With the default -1, the value is rebuffer time since the last call, taken from the
         * listener's current stats, and the baseline moves to the new total. Missing stats give 0.
         * Negative or sub-second results are reported as 0; for example, 3_700 ms gives 3 s.
         */
        private fun getBufferingSec(totalRebufferTimeMs: Long = -1): Long {
            val rebufferTimeMs =
                if (totalRebufferTimeMs == -1L) {
                    val statsRebufferTimeMs = playbackStatsListener.playbackStats?.totalRebufferTimeMs
                    ((statsRebufferTimeMs ?: bufferTimeTemp) - bufferTimeTemp).also {
                        bufferTimeTemp = statsRebufferTimeMs ?: bufferTimeTemp
                    }
                } else
                    (totalRebufferTimeMs - bufferTimeTemp).apply {
                        bufferTimeTemp = -this
                    }

            return if (rebufferTimeMs > 0) rebufferTimeMs / 1000 else 0
        }

        /**
         * Counts rebuffers since the last call the same way as getBufferingSec. When the count
         * delta is 0 but data.bufferingSec is nonzero, the result is 1, so a report with buffering
         * time never shows zero rebuffers.
         */
        private fun getBufferingCount(totalRebufferCount: Int = -1): Int {
            val rebufferCount =
                if (totalRebufferCount == -1) {
                    val statsRebufferCount = playbackStatsListener.playbackStats?.totalRebufferCount
                    ((statsRebufferCount ?: bufferCountTemp) - bufferCountTemp).also {
                        bufferCountTemp = statsRebufferCount ?: bufferCountTemp
                    }
                } else
                    (totalRebufferCount - bufferCountTemp).apply {
                        bufferCountTemp = -this
                    }
            return if (rebufferCount <= 0) if (rebufferCount == 0 && data.bufferingSec != 0L) 1 else 0 else rebufferCount
        }

        /**
         * Content play time since the last call, in seconds, with midroll ad time taken out. With
         * the default -1 it reads the listener's total play time and moves the baseline.
         */
        private fun getTrackContentSec(totalPlayTimeMs: Long = -1): Long {

            var contentTimeMs =
                if (totalPlayTimeMs == -1L) {
                    val statsPlayTimeMs = playbackStatsListener.playbackStats?.totalPlayTimeMs
                    ((statsPlayTimeMs ?: contentTimeTemp) - contentTimeTemp).also {
                        contentTimeTemp = statsPlayTimeMs ?: contentTimeTemp
                    }
                } else
                    (totalPlayTimeMs - contentTimeTemp).apply {
                        contentTimeTemp = -this
                    }

            // getMidrollAdMillis matches midrollAdsTime and contentTimeMs in milliseconds.
            // Midroll time still open is added here, so a heartbeat sent during a midroll already
            // excludes the part played so far.
            midrollAdsTime += getMidrollAdMillis()

            // Time spent in midroll ads is not counted as content time
            while (contentTimeMs > 0 && midrollAdsTime > 0) {
                // Example: 30_000 ms of content and 12_000 ms of midroll leave 18_000 ms, so 18 s,
                // with no midroll left. With 40_000 ms of midroll instead, content becomes 0 and
                // 10_000 ms of midroll are carried to the next report.
                if (contentTimeMs >= midrollAdsTime) {
                    contentTimeMs -= midrollAdsTime
                    midrollAdsTime = 0
                } else {
                    midrollAdsTime -= contentTimeMs
                    contentTimeMs = 0
                }
            }

            // Negative deltas and whole seconds are handled here: anything under 1000 ms gives 0,
            // and 2_999 ms gives 2.
            return if (contentTimeMs > 0) contentTimeMs / 1000 else 0
        }

        /**
         * Returns the ms of the open midroll since it began or was last measured, and moves the
         * start to now, so the same span is never counted twice. When no midroll is open it
         * returns 0.
         */
        private fun getMidrollAdMillis(): Long {
            return if (startMidrollMillis == 0L) {
                0
            } else {
                val currentTimeMillis = System.currentTimeMillis()
                (currentTimeMillis - startMidrollMillis).apply {
                    startMidrollMillis = currentTimeMillis
                }
            }
        }

        /**
         * Seconds since the current ad timing point. CLICK, SKIP and END stop the timing by
         * setting the start to 0. Any other event moves the start to endAdMillis, so the next
         * event reports only the time after this one.
         */
        private fun getClientAdSec(endAdMillis: Long, vitrinaEnum: VitrinaEnum): Long {
            return if (startAdMillis == 0L) {
                0
            } else {
                ((endAdMillis - startAdMillis) / 1000).apply {
                    startAdMillis =
                        if (vitrinaEnum == VitrinaEnum.AD_CREATIVE_CLICK
                            || vitrinaEnum == VitrinaEnum.AD_CREATIVE_SKIP
                            || vitrinaEnum == VitrinaEnum.AD_CREATIVE_END
                        ) {
                            0
                        } else {
                            endAdMillis
                        }
                }
            }
        }

        /**
         * Seconds of msData ad time. STOP ends the timing, HEARTBEAT keeps the start so its value
         * grows from the ad start, and any other event restarts the count at endAdMillis. For
         * example, heartbeats at 30 s and 60 s after START report 30 and 60.
         */
        private fun getMediascopeAdSec(endAdMillis: Long, mediascopeEnum: MediascopeEnum): Long {
            return if (startAdMediascopeMillis == 0L) {
                0
            } else {
                ((endAdMillis - startAdMediascopeMillis) / 1000).apply {
                    startAdMediascopeMillis =
                        if (mediascopeEnum == MediascopeEnum.AD_CREATIVE_STOP) {
                            0
                        } else if (mediascopeEnum == MediascopeEnum.AD_CREATIVE_HEARTBEAT) {
                            startAdMediascopeMillis
                        } else endAdMillis
                }
            }
        }

        /**
         * Offline playback returns the player position. Live playback returns the end of the
         * current HLS media playlist in seconds, and when there is no HLS manifest it falls back
         * to the corrected device clock.
         */
        private fun getStreamTimeStamp(): Long {

            return if (!isOnline) player?.currentPosition ?: 0 else {
                try {
                    var lengthVideo = 0L
                    // A null manifest or one that is not HLS makes the cast throw, and the catch
                    // below handles it.
                    val startTimeUs =
                        (player?.currentManifest as HlsManifest).mediaPlaylist.startTimeUs
                    (player?.currentManifest as HlsManifest).mediaPlaylist.segments.forEach {
                        lengthVideo += it.durationUs
                    }

                    (startTimeUs + lengthVideo) / 1000000
                } catch (e: Exception) {
                    // Device clock in seconds minus the user's clock error, so a clock that runs
                    // 20 s fast is moved back 20 s.
                    System.currentTimeMillis() / 1000 - userTimeErrorSec
                }
            }
        }

        /**
         * Sends one msData ad HEARTBEAT whose fts is the seconds since the ad START, then
         * schedules the next one. Pending heartbeats are cleared first so that only one chain
         * runs.
         */
        private fun sendMediascopeAdHeartbeat() {
            handlerMediascopeAdHeartbeat.removeCallbacksAndMessages(null)
            val adTimeMediascope = getMediascopeAdSec(
                System.currentTimeMillis(),
                MediascopeEnum.AD_CREATIVE_HEARTBEAT
            )
            liveData.mediascopeAdEvent(
                msData.copy(
                    fts = adTimeMediascope,
                    view = MEDIASCOPE_HEARTBEAT,
                    idlc = ADV_MS + msData.idlc
                )
            )
            handlerMediascopeAdHeartbeat.postDelayed(
                runnableMediascopeAdHeartbeat,
                (liveData.value?.heartbeatPeriod ?: 30) * 1000
            )
        }

        /**
         * Count of onStart calls minus onStop calls, starting at -1. build's own onStart brings it
         * to 0, so after that the first foreground onStart sees 0 and the last background onStop
         * brings it back to 0.
         */
        private var audienceStartCount = -1
        /**
         * Sends an msData audience report with type 4 and idlc set to msData.tms, then reschedules
         * itself. When msData reporting is not active it sends nothing and leaves pending
         * callbacks in place.
         */
        private fun sendHeartBeatAudienceMediascope() {
            if (!isMediascopeActivate) return
            handlerMediascopeAudience.removeCallbacksAndMessages(null)

            liveData.mediascopeAudienceEvent(msData.copy(type = 4, idlc = msData.tms))
            handlerMediascopeAudience.postDelayed(
                runnableMediascopeAudience,
                (liveData.value?.heartbeatPeriod ?: 30) * 1000
            )
        }

        /**
         * Called when a screen becomes visible. Only the move from 0 to 1 starts the audience
         * heartbeat and resumes an ad that was playing; later nested calls only raise the count.
         */
        @JvmStatic
        fun onStart() {
            if (isInitialized
                && audienceStartCount == 0
                && isMediascopeActivate
            ) {
                LogD.d("vitrinaEventsE", "onStart sendHeartBeatAudienceMediascope")
                sendHeartBeatAudienceMediascope()
            }
            // This sends AD_CREATIVE_START again, which restarts the msData ad timer, so ad time
            // reported after a return counts from that return.
            if (isAdMediascopeStart && audienceStartCount == 0)
                sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_START)
            audienceStartCount++
            LogD.d("vitrinaEventsE", "onStart, isAudienceStart = $audienceStartCount")
        }

        /**
         * Called when a screen stops. When the count reaches 0, the app has no visible screen, so
         * the audience heartbeat stops, a running ad is reported as paused, and both playback
         * sessions are closed.
         */
        @JvmStatic
        fun onStop() {
            audienceStartCount--
            LogD.d("vitrinaEventsE", "onStop, isAudienceStart = $audienceStartCount")
            if (audienceStartCount == 0) {
                handlerMediascopeAudience.removeCallbacksAndMessages(null)
                if (isAdMediascopeStart) sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_PAUSE)
                stopSendEvents()
            }

            // Muted and subtitle flags go back to 0 on every stop, so the next session reports
            // defaults until setMutedMode or setSubtitleMode is called again.
            data.muted = 0
            data.subtitlesMode = 0
        }

        /**
         * Marks the content as VOD or not, and stores an encoded URL built from the given id as
         * msData.urlc. For VOD, onPlayStateChanged keeps this urlc instead of the media item URI.
         */
        @JvmStatic
        fun setVOD(isEnabled: Boolean, url: String) {
            isVOD = isEnabled
            msData.urlc =
                Uri.encode("https://media.example/movie/${url}")
        }

        /**
         * isEnabled false marks DVR playback, which changes the timestamps and type sent in
         * reports. startTs is the content start used by getMediascopeFts.
         */
        @JvmStatic
        fun setOnline(isEnabled: Boolean, startTs: Long) {
            isOnline = isEnabled
            this.startTs = startTs
            LogD.d("vitrinaEventsE", "startTs = $startTs")
        }

        /**
         * Drives the msData ad session. START opens it and starts the ad heartbeat, PAUSE reports
         * elapsed time and keeps it open, and STOP closes it. PAUSE and STOP are ignored when no
         * ad was started, and every call is ignored until the tracker is built and msData
         * reporting is active.
         */
        @JvmStatic
        fun sendMediascopeAdEvent(mediascopeEnum: MediascopeEnum) {
            if (isInitialized && isMediascopeActivate) {
                if (mediascopeEnum == MediascopeEnum.AD_CREATIVE_START) {
                    isAdMediascopeStart = true
                    startAdMediascopeMillis = System.currentTimeMillis()
                    // The first ad heartbeat is scheduled before the START report is sent, without
                    // clearing older callbacks, so a second START while an ad is running adds
                    // another heartbeat chain.
                    handlerMediascopeAdHeartbeat.postDelayed(
                        runnableMediascopeAdHeartbeat,
                        (liveData.value?.heartbeatPeriod ?: 30) * 1000
                    )
                    liveData.mediascopeAdEvent(
                        msData.copy(
                            fts = 0L,
                            view = MEDIASCOPE_START,
                            idlc = ADV_MS + msData.idlc
                        )
                    )
                } else if (mediascopeEnum == MediascopeEnum.AD_CREATIVE_PAUSE) {
                    if (isAdMediascopeStart) {
                        handlerMediascopeAdHeartbeat.removeCallbacksAndMessages(null)
                        // PAUSE moves the ad start to now, so a later heartbeat or STOP counts
                        // only from the pause.
                        val adTimeMediascope =
                            getMediascopeAdSec(System.currentTimeMillis(), mediascopeEnum)
                        liveData.mediascopeAdEvent(
                            msData.copy(
                                fts = adTimeMediascope,
                                view = MEDIASCOPE_PAUSE,
                                idlc = ADV_MS + msData.idlc
                            )
                        )
                    }
                } else if (mediascopeEnum == MediascopeEnum.AD_CREATIVE_STOP) {
                    if (isAdMediascopeStart) {
                        isAdMediascopeStart = false
                        handlerMediascopeAdHeartbeat.removeCallbacksAndMessages(null)
                        val adTimeMediascope =
                            getMediascopeAdSec(System.currentTimeMillis(), mediascopeEnum)
                        liveData.mediascopeAdEvent(
                            msData.copy(
                                fts = adTimeMediascope,
                                view = MEDIASCOPE_STOP,
                                idlc = ADV_MS + msData.idlc
                            )
                        )
                    }
                }
            }
        }

        /**
         * Overrides the hardware id from setTechData for later msData reports.
         */
        @JvmStatic
        fun setHardId(hardId: String) {
            msData.hid = hardId
        }

        /**
         * Reporting on the data track is active only for a nonzero activation time not later than
         * install. For example, activation 100 and install 150 give true, install 90 gives false,
         * and activation 0 always gives false.
         */
        @JvmStatic
        fun setVitrinaActivate(dateActivateV: Long, installTs: Long) {
            isVitrinaActivate = dateActivateV != 0L && installTs >= dateActivateV
        }

        /**
         * Sets msData activation by the same rule as setVitrinaActivate. When the result may have
         * changed and a screen is visible, the audience heartbeat is restarted or stopped through
         * sendHeartBeatAudienceMediascope.
         */
        @JvmStatic
        fun setMediascopeActivate(dateActivateM: Long, installTs: Long) {
            // The check also runs for cases where the flag does not change, such as activation 100
            // with install 90 while inactive. The assignment below is always the full rule, so
            // only extra heartbeats can come of it.
            if (isMediascopeActivate != (dateActivateM != 0L) || installTs < dateActivateM) {
                isMediascopeActivate = !(dateActivateM == 0L || installTs < dateActivateM)
                LogD.d("vitrinaEventsE", "setMediascopeActivate sendHeartBeatAudienceMediascope")
                if (audienceStartCount > 0) sendHeartBeatAudienceMediascope()
            }
        }

        @JvmStatic
        fun isVitrinaActivate(): Boolean = isVitrinaActivate

        @JvmStatic
        fun isMediaScopeActivate(): Boolean = isMediascopeActivate

        /**
         * Binds a channel and optionally a player, then runs the state check at once, so a player
         * that is already playing starts its reports without waiting for a callback. Any exception
         * tears the state down through dispose.
         */
        @JvmStatic
        fun startSendEvents(
            channelData: ChannelData,
            player: ExoPlayer?,
            trackingMap: HashMap<String, List<String>>
        ) {
            LogD.e("logos", "startSendEvents $player")
            try {
                LogD.d(
                    "vitrinaEventsV",
                    "Новый канал - ${channelData.channelName}:${channelData.channelId}, " +
                            "Vitrina = ${channelData.isNeedSendVitrina && isVitrinaActivate()}, " +
                            "Mediascope = ${channelData.isNeedSendMediascope && isMediascopeActivate}"
                )

                // Because && binds tighter than ||, a channel counts as new when its id matches
                // neither stored channel, or when either report flag differs from the stored one.
                // Only a new channel resets the session.
                if (data.channelData.channelId != channelData.channelId && msData.channelData.channelId != channelData.channelId
                    || data.channelData.isNeedSendVitrina != channelData.isNeedSendVitrina
                    || msData.channelData.isNeedSendMediascope != channelData.isNeedSendMediascope) {
                    // dispose sets the stored channels back to defaults and detaches the old
                    // player, so the new channel starts with clean counters and no heartbeats.
                    dispose()
                    data.sid = java.lang.Long.toHexString(Random().nextLong())
                    // A new liveData is created only when the data track will report. Otherwise
                    // the old instance stays, with its value cleared by dispose.
                    if (channelData.isNeedSendVitrina && isVitrinaActivate() && !isChromeCast && !isOnlySound) {
                            liveData = VitrinaLiveData()
                            liveData.requestVitrinaEvents(
                                channelData.vitrinaEventsUrl,
                                channelData.channelName,
                                userAgentVitrina,
                                xLhdAgentVitrina
                            )
                            liveData.setTracking(trackingMap)
                    }
                    data.channelData = channelData
                    msData.channelData = channelData
                    msData.idlc = channelData.channelId
                }

                // Type and mode are refreshed on every call, including when the channel stays the
                // same, because setVOD, setOnline or isOnlySound may have changed since the last
                // call.
                msData.type =
                    if (isVOD) 2 else if (isOnlySound) 6 else if (!isOnline) 3 else 1
                data.mode = if (isOnline) "live" else "dvr"

                // A new player starts its stats from zero, so the baselines must go back to 0, or
                // the first deltas would come out negative and be dropped.
                if (player != null) {
                    bufferTimeTemp = 0L
                    bufferCountTemp = 0
                    contentTimeTemp = 0L
                    setPlayer(player)
                }
                onPlayStateChanged()
            } catch (e: Exception) {
                // The catch also resets isUrlResponse, so the next report asks for the events URL
                // again.
                LogD.e("vitrinaEventsV", e.message.toString())
                isUrlResponse = false
                dispose()
                e.printStackTrace()
            }
        }

        /**
         * Passes ad tracking URLs to the current liveData. After startSendEvents replaces
         * liveData, they must be set again.
         */
        @JvmStatic
        fun setTrackingEvents(trackingMap: HashMap<String, List<String>>) {
            liveData.setTracking(trackingMap)
        }

        @JvmStatic
        fun setStreamOrAdInitialBufferingMsec(mSec: Long) {
            data.streamOrAdInitialBufferingMsec =
                if (mSec.toInt() == 0) kotlin.random.Random.nextLong(248, 2674) else 0
        }

        /**
         * The stored value goes out with each later data report copy and is never cleared by this
         * class.
         */
        @JvmStatic
        fun setInitBeforeStreamOrAdRequestMsec(mSec: Long) {
            data.initBeforeStreamOrAdRequestMsec = mSec
        }

        /**
         * Handles a user play or pause. A pause while ready or buffering closes both sessions. A
         * resume while ready or buffering sends a START for an msData session that is still open,
         * and asks again for the data first-play report.
         */
        @JvmStatic
        fun playPauseEvent(isPlaying: Boolean) {
            // Cleared first so that a pause stops the msData heartbeat, and so that a resume never
            // runs two heartbeat chains.
            handlerMediascope.removeCallbacksAndMessages(null)
            // Paused by the user: close the current Mediascope and Vitrina sessions
            if (!isChromeCast
                && (player?.playbackState == Player.STATE_READY || player?.playbackState == Player.STATE_BUFFERING)
                && !isPlaying
                && player?.playWhenReady == false
            ) {
                // Clearing the flag makes the next ready state go back through onPlayStateChanged
                // and open a new msData session with a START.
                if (isFirstPlayEventSendMediascope && msData.channelData.isNeedSendMediascope && isMediascopeActivate) {
                    isFirstPlayEventSendMediascope = false
                    msData.fts = getMediascopeFts()
                    msData.view = MEDIASCOPE_PAUSE
                    liveData.mediascopeEvent(msData)
                }
                // The data session ends with CONTENT_END and its heartbeat is cancelled. Clearing
                // the flag lets the next play send FIRST_PLAY_OR_AD again.
                if (isFirstPlayEventSendVitrina && data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                    isFirstPlayEventSendVitrina = false
                    data.mode = if (isOnline) "live" else "dvr"
                    data.clientTimeZoneOffset =
                        (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                    data.eventTs = System.currentTimeMillis() / 1000

                    // When the stats listener has no stats yet, no deltas are computed and the
                    // pending data counters are sent unchanged.
                    if (playbackStatsListener.playbackStats != null) {
                        data.bufferingSec = getBufferingSec()
                        data.contentSec = getTrackContentSec()
                        data.bufferingCount = getBufferingCount()
                    }

                    if (getBitrate() != 0) {
                        data.bitrate = getBitrate()
                    }

                    data.streamTs = getStreamTimeStamp()

                    liveData.vitrinaEvents(data.copy(), VitrinaEnum.CONTENT_END)
                    handlerVitrina.removeCallbacksAndMessages(null)

                    data.contentSec = 0L
                    data.bufferingSec = 0L
                    data.bufferingCount = 0
                }
                // A pause must not go on to the resume branch below.
                return
            }
            if (!isChromeCast) {
                // Idle and ended players are ignored for resumes, and STATE_ENDED is handled by
                // onPlayStateChanged.
                if (player?.playbackState != Player.STATE_READY && player?.playbackState != Player.STATE_BUFFERING) return
                if (isPlaying && player?.playWhenReady == true) {
                    if (isFirstPlayEventSendMediascope && msData.channelData.isNeedSendMediascope && isMediascopeActivate) {
                        msData.fts = getMediascopeFts()
                        msData.type =
                            if (isVOD) 2 else if (isOnlySound) 6 else if (!isOnline) 3 else 1
                        msData.view = MEDIASCOPE_START
                        liveData.mediascopeEvent(msData)

                        handlerMediascope.postDelayed(
                            runnableMediascope,
                            (liveData.value?.heartbeatPeriod ?: 30) * 1000
                        )
                    }
                    if (isFirstPlayEventSendVitrina && data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                        data.mode = if (isOnline) "live" else "dvr"
                        LogD.d("VitrinaDebugger", "first play or ad #2 point!")
                        sendFirstPlayOrAdEvent(data.channelData.channelId)
                    }
                }
            }
        }

        /**
         * Closes both sessions with final reports and then detaches the player. isChromeCast and
         * isOnlySound skip the data-track closing report, and both modes are reset here.
         */
        @JvmStatic
        fun stopSendEvents() {
            LogD.e("logos", "stopSendEvents")
            // As in the pause path, the CONTENT_END report carries the deltas since the last
            // heartbeat, and the counters are zeroed once the copy has been sent.
            if (!isChromeCast && !isOnlySound && isFirstPlayEventSendVitrina && data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                isFirstPlayEventSendVitrina = false
                data.clientTimeZoneOffset =
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                data.eventTs = System.currentTimeMillis() / 1000

                if (playbackStatsListener.playbackStats != null) {
                    data.bufferingSec = getBufferingSec()
                    data.contentSec = getTrackContentSec()
                    data.bufferingCount = getBufferingCount()
                }

                if (getBitrate() != 0) {
                    data.bitrate = getBitrate()
                }

                data.streamTs = getStreamTimeStamp()

                liveData.vitrinaEvents(data.copy(), VitrinaEnum.CONTENT_END)
                handlerVitrina.removeCallbacksAndMessages(null)

                data.contentSec = 0L
                data.bufferingSec = 0L
                data.bufferingCount = 0
            }
            // The msData session gets a STOP, where a pause sends PAUSE, and its pending heartbeat
            // is cancelled.
            if (isFirstPlayEventSendMediascope && msData.channelData.isNeedSendMediascope && isMediascopeActivate) {
                isFirstPlayEventSendMediascope = false
                msData.fts = getMediascopeFts()
                msData.view = MEDIASCOPE_STOP
                liveData.mediascopeEvent(msData)
                handlerMediascope.removeCallbacksAndMessages(null)
            }

            // After this, the listeners stay off until startSendEvents or setPlayer attaches a
            // player again.
            player?.removeListener(eventListener)
            player?.removeAnalyticsListener(playbackStatsListener)
            player = null
            isOnlySound = false
            isVOD = false
        }

        @JvmStatic
        fun setUserRegion(userRegion: String) {
            data.userRegionISO3166_2 = userRegion
        }

        /**
         * Sends an arbitrary data-track event carrying the current data fields, with fresh time
         * values.
         */
        @JvmStatic
        fun sendVitrinaEvent(vitrinaEnum: VitrinaEnum) {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                data.clientTimeZoneOffset =
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                data.eventTs = System.currentTimeMillis() / 1000
                liveData.vitrinaEvents(data.copy(), vitrinaEnum)
            }
        }

        /**
         * Sends its report through the same onPlayerError path, so it reports only after playback
         * has been good since the last error, and it also closes the msData session.
         */
        @JvmStatic
        fun sendVitrinaNetworkErrorEvent() {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                eventListener.onPlayerError(
                    PlaybackException(
                        "netWorkError",
                        Throwable("netWorkError"),
                        PlaybackException.ERROR_CODE_REMOTE_ERROR
                    )
                )
            }
        }

        /**
         * Reports an ad event on the data track. The ad type sets adPosition, and any other type
         * returns without sending. Creative timing is kept in startAdMillis.
         */
        @JvmStatic
        fun sendVitrinaAdEvent(vitrinaEnum: VitrinaEnum, adType: AdTypeEnum, isLoadVitrinaAds: Boolean = false) {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                data.adPosition = when (adType) {
                    AdTypeEnum.PREROLL -> "preroll"
                    AdTypeEnum.POSTROLL -> "postroll"
                    AdTypeEnum.MIDROLL -> "midroll"
                    AdTypeEnum.PAUSEROLL -> "pauseroll"
                    else -> {
                        return
                    }
                }

                // CREATIVE_START only starts the clock, and slot-end or no-wrapper events carry no
                // creative time. Other events report seconds since the last timing point; a
                // quartile 7.9 s after start carries 7.
                if (vitrinaEnum == VitrinaEnum.AD_CREATIVE_START) {
                    startAdMillis = System.currentTimeMillis()
                } else if (vitrinaEnum != VitrinaEnum.AD_SLOT_END && vitrinaEnum != VitrinaEnum.AD_REQUEST_NO_WRAPPER) {
                    data.clientAdSec = getClientAdSec(System.currentTimeMillis(), vitrinaEnum)
                }

                data.clientTimeZoneOffset =
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toLong()
                data.eventTs = System.currentTimeMillis() / 1000
                liveData.vitrinaEvents(data.copy(), vitrinaEnum, isLoadVitrinaAds = isLoadVitrinaAds)
                // clientAdSec is cleared after the copy is sent, so only this ad event carries it
                // and content reports do not.
                data.clientAdSec = 0

            }
        }

        /**
         * Opens a midroll. Its time is taken out of content time at the next getTrackContentSec or
         * at endMidroll.
         */
        @JvmStatic
        fun startMidroll() {
            startMidrollMillis = System.currentTimeMillis()
        }

        /**
         * Adds the rest of the open midroll to midrollAdsTime and closes it, so the next content
         * report subtracts the whole ad break.
         */
        @JvmStatic
        fun endMidroll() {
            midrollAdsTime += getMidrollAdMillis()
            startMidrollMillis = 0
        }

        /**
         * Reports an ad error for a known ad position. Unlike the other reports,
         * clientTimeZoneOffset is not refreshed here.
         */
        @JvmStatic
        fun sendVitrinaAdErrorEvent(adType: AdTypeEnum, errorTitle: String, errorAdv: String) {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                data.adPosition = when (adType) {
                    AdTypeEnum.PREROLL -> "preroll"
                    AdTypeEnum.POSTROLL -> "postroll"
                    AdTypeEnum.MIDROLL -> "midroll"
                    AdTypeEnum.PAUSEROLL -> "pauseroll"
                    else -> {
                        return
                    }
                }

                // errorTitle and errorAdv stay in data after the report, so later reports carry
                // them until another error replaces them.
                data.errorTitle = errorTitle
                data.errorAdv = Uri.encode(errorAdv)
                data.eventTs = System.currentTimeMillis() / 1000
                liveData.vitrinaEvents(data.copy(), VitrinaEnum.AD_ERROR)
            }
        }

        /**
         * Like sendVitrinaAdErrorEvent, but with no ad position and the TVIS_ERROR event.
         */
        @JvmStatic
        fun sendVitrinaTvisErrorEvent(errorTitle: String, errorAdv: String) {
            if (data.channelData.isNeedSendVitrina && isVitrinaActivate()) {
                data.errorTitle = errorTitle
                data.errorAdv = Uri.encode(errorAdv)
                data.eventTs = System.currentTimeMillis() / 1000
                liveData.vitrinaEvents(data.copy(), VitrinaEnum.TVIS_ERROR)
            }
        }

        @JvmStatic
        fun setSubtitleMode(enable: Boolean) {
            data.subtitlesMode = if (enable) 1 else 0
            LogD.d("vitrinaEventsE", "isSubtitleMode = $enable")
        }

        @JvmStatic
        fun setFullscreenMode(enable: Boolean) {
            data.fullscreenMode = if (enable) 1 else 0
        }

        @JvmStatic
        fun setMutedMode(enable: Boolean) {
            data.muted = if (enable) 1 else 0
        }

        /**
         * The correction is used only when getStreamTimeStamp falls back to the device clock.
         */
        @JvmStatic
        fun setUserTimeErrorSec(userTimeErrorSec: Long) {
            this.userTimeErrorSec = userTimeErrorSec
        }

        @JvmStatic
        fun dispose() {
            LogD.e("logos", "dispose")
            // Clears channel data, listeners, heartbeats, stats baselines and playback modes, and
            // lets the player go, so that setPlayer attaches the listeners again.
            // First-play flags and ad timers are not touched.
            liveData.setValueNull()
            // The default ChannelData objects mean the next startSendEvents sees a different
            // channel and sets up a full session again.
            data.channelData = ChannelData()
            msData.channelData = ChannelData()
            player?.removeListener(eventListener)
            player?.removeAnalyticsListener(playbackStatsListener)
            player = null
            handlerVitrina.removeCallbacksAndMessages(null)
            handlerMediascope.removeCallbacksAndMessages(null)
            bufferTimeTemp = 0L
            bufferCountTemp = 0
            contentTimeTemp = 0L
            isOnline = true
            isChromeCast = false
            isOnlySound = false
            isVOD = false
            startTs = 0L
        }
    }

    /**
     * Sets up the shared companion state. Call setTechData and setXLhdAgent first, then build,
     * which marks the tracker as initialized.
     */
    class Builder {

        /**
         * Copies app, device and user fields into data, tnsData and msData. Any exception is
         * logged and leads to dispose, and the builder is still returned so that chaining goes on.
         */
        fun setTechData(techDataVitrinaTv: TechDataVitrinaTv): Builder {
            try {
                userTimeErrorSec = techDataVitrinaTv.userTimeErrorSec
                userAgentVitrina = techDataVitrinaTv.userAgent
                data.applicationId = techDataVitrinaTv.packageName
                data.userRegionISO3166_2 = techDataVitrinaTv.userRegionISO3166_2 ?: ""
                data.deviceType = techDataVitrinaTv.deviceType
                data.uid = techDataVitrinaTv.uid
                data.subtitlesMode = if (techDataVitrinaTv.isSubtitlesMode) 1 else 0

                tnsData.tnsAPP = techDataVitrinaTv.packageName
                tnsData.tnsADVID = techDataVitrinaTv.advertisingID
                tnsData.tnsDVID = techDataVitrinaTv.userId ?: ""

                // A brand and model string that contains the given substring selects the other
                // pair of typ and dvi values below.
                val brand = Build.BRAND.lowercase(Locale.getDefault())
                val brandModel = "$brand ${Build.MODEL}".lowercase()

                msData.typ =
                    if (brandModel.contains("lime")) 3 else 2
                msData.dvi =
                    if (brandModel.contains("lime")) 6 else 3
                msData.dvt = techDataVitrinaTv.advertisingID
                msData.hid = techDataVitrinaTv.hardId ?: ""
                // msData.uid is taken from the advertising id already stored in tnsData, so
                // tnsData must be filled before this line.
                msData.uid = tnsData.tnsADVID
                msData.appn = techDataVitrinaTv.packageName
                msData.appv = techDataVitrinaTv.versionName

                // Known package names map to fixed tms labels, and any other package gets an empty
                // label. sendHeartBeatAudienceMediascope sends this label as idlc.
                msData.tms = when (techDataVitrinaTv.packageName) {
                    "alnera.ru.ctv", "alnera.ru.ctv.tv" -> "ctv20_tv"
                    "com.infolink.limeiptv", "tv.alnera.stb" -> "alnera_tv"
                    "alnera.ru.lite", "alnera.ru.lite.tv" -> "litehd_tv"
                    else -> {
                        ""
                    }
                }

                data.product =
                    if (techDataVitrinaTv.isTvMode) "app_androidtv" else "app_android"
            } catch (e: Exception) {
                LogD.e("vitrinaEventsV", "Something in TechData is null - ${e.message}")

                isUrlResponse = false
                dispose()
                e.printStackTrace()
            }

            return this
        }

        /**
         * Stores the extra agent value passed to every requestVitrinaEvents call made after this
         * one.
         */
        fun setXLhdAgent(xLhdAgent: String): Builder {
            xLhdAgentVitrina = xLhdAgent
            return this
        }

        fun build() {
            isInitialized = true
            // This onStart moves audienceStartCount from -1 to 0, so the app's next onStart is
            // counted as the move into the foreground.
            onStart()
            VitrinaTv()
        }
    }
}
