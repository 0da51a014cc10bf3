/*
 * Checks the rules that the job tests build on, each one directly or through a short play. URL
 * templates fill known keys in place and keep unknown pairs in order, TNS templates work the same
 * way, and Mediascope URLs keep a fixed key order with optional keys at the end. Config tests
 * cover values from first_play_or_ad filling macros in other events, missing event keys, and three
 * kinds of failure after which the first play loads the config again. The rest check figures:
 * repeat filtering for Mediascope, buffering, content time across sessions and midrolls, initial
 * buffering and bitrate.
 */
package tv.alnera.vitrinaevents

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.SilenceMediaSource
import com.google.android.exoplayer2.upstream.DataSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import tv.alnera.vitrinaevents.VitrinaServer.Companion.advance
import tv.alnera.vitrinaevents.VitrinaServer.Companion.mediascopeLogged
import tv.alnera.vitrinaevents.VitrinaServer.Companion.query
import tv.alnera.vitrinaevents.data.data.ChannelData
import tv.alnera.vitrinaevents.data.mediascopeData.MediaScopeData
import tv.alnera.vitrinaevents.data.mediascopeData.MediaScopeEvent
import tv.alnera.vitrinaevents.data.tnsData.TnsData
import tv.alnera.vitrinaevents.data.tnsData.TnsEvent
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaData
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEnum
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEvent

/** The rules the jobs rest on: URL building, config loading, Mediascope's filter and the figures. */
@RunWith(RobolectricTestRunner::class)
class VitrinaRulesTest : VitrinaTestBase() {

    /**
     * Keys of a Mediascope URL in order, taken after ec01&, with the values dropped so that only
     * the order is compared.
     */
    private fun keys(url: String) = url.substringAfter("ec01&").split("&").map { it.substringBefore("=") }

    @Test
    fun urlTemplatesFillKnownKeysAndKeepTheRestInOrder() {
        // sid and content_sec are filled in, while foo=1 and the bare bar stay where they were.
        assertEquals("event=hb&sid=s1&foo=1&content_sec=7&bar",
            VitrinaEvent(VitrinaData(ChannelData(), sid = "s1", contentSec = 7L)).generateUrl("event=hb&sid=x&foo=1&content_sec=x&bar"))
        // Template keys in any order are filled in place; an empty advid gives advid=.
        assertEquals("http://h/t?a=1&app=pkg&fts=5&vts=6&advid=&dvid=d",
            TnsEvent(TnsData("pkg", "", "d", 5L, 6L)).generateUrl("http://h/t?a=1&app=x&fts=x&vts=x&advid=x&dvid=x"))
        val ms = MediaScopeData(ChannelData(), idlc = "ch", view = 1, fts = 9L)
        val fixed = listOf("cid", "typ", "tms", "uidc", "uidt", "uid", "appn", "appv", "os", "idc", "idlc")
        val device = listOf("dvid", "dvt", "dvi", "dvn", "dvm")
        // Without hid and media, both URLs end with the device keys, and the audience URL lacks
        // urlc, ver, view and fts.
        assertEquals(fixed + listOf("urlc", "ver", "type", "view", "fts") + device, keys(MediaScopeEvent(ms).generateEventUrl()))
        assertEquals(fixed + "type" + device, keys(MediaScopeEvent(ms).generateAudienceEventUrl()))
        // Once set, hid and media are appended after dvm: both on the event URL, only hid on the
        // audience URL.
        ms.hid = "h"
        ms.media = "m"
        assertTrue(MediaScopeEvent(ms).generateEventUrl().endsWith("&dvm=${ms.dvm}&hid=h&media=m"))
        assertTrue(MediaScopeEvent(ms).generateAudienceEventUrl().endsWith("&dvm=${ms.dvm}&hid=h"))
    }

    @Test
    fun sendFillsPlayerVitrinaEpgAndDbAndDropsLeftoverMacros() {
        // The config's first_play_or_ad entry supplies player_id, vitrina_id, epg_id and db.
        server.events["first_play_or_ad"] = "sid=x&player_id=42&vitrina_id=7&epg_id=9&db=3"
        server.events["ad_slot_end"] = "p=PLAYER_ID&v=VITRINA_ID&e=EPG_ID&d=DB&m=[MACRO]&n={{X}}[A]y[B]&s=a b"
        play()
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        // PLAYER_ID, VITRINA_ID, EPG_ID and DB are replaced by those values, any other [..] or
        // {{..}} macro is removed, and spaces are dropped: m is empty, n keeps y, and s=a b
        // becomes s=ab.
        assertEquals("/ad_slot_end?event=ad_slot_end&p=42&v=7&e=9&d=3&m=&n=y&s=ab", server.await("ad_slot_end").path)
    }

    @Test
    fun missingEventKeysGiveEmptyLists() {
        // Without these keys the config still loads: heartbeats are sent but no first_play_or_ad
        // is.
        server.events.remove("first_play_or_ad")
        server.events.remove("heartbeat_tns")
        start()
        playThroughStartDelay()
        advance(5_000L)
        server.await("heartbeat")
        assertTrue(server.paths("first_play_or_ad").isEmpty())
    }

    /**
     * The config load fails at start; after mend, the first play must ask for the config a second
     * time and send first_play_or_ad.
     */
    private fun configFailsThenLoadsOnFirstPlay(failure: () -> Unit, mend: () -> Unit) {
        failure()
        start()
        server.await("config")
        server.settle()
        mend()
        playThroughStartDelay()
        server.await("config", 2)
        server.await("first_play_or_ad")
    }

    @Test
    fun aConfigWithoutHeartbeatPeriodFailsAndTheFirstPlayAsksAgain() =
        configFailsThenLoadsOnFirstPlay({ server.heartbeatPeriodSec = null }, { server.heartbeatPeriodSec = 5 })

    @Test
    fun aConfigErrorStatusFailsAndTheFirstPlayAsksAgain() =
        configFailsThenLoadsOnFirstPlay({ server.failures.add("/config") }, {})

    @Test
    fun aMalformedConfigUrlFailsAndTheFirstPlayAsksAgain() {
        // A space in the host makes the URL unusable; the failure is logged once at start and once
        // at the first play.
        start(url = "http://bad host/config")
        playThroughStartDelay()
        assertEquals(2, ShadowLog.getLogsForTag("vitrinaEventsV").count { it.msg.startsWith("Something in requestVitrinaEvents") })
    }

    @Test
    fun mediascopeSendsARepeatedViewOnceButEveryHeartbeat() {
        play()
        // A repeated playPauseEvent(true) adds no START, while 10,000 ms still gives two
        // heartbeats.
        VitrinaTv.playPauseEvent(true)
        advance(10_000L)
        VitrinaTv.stopSendEvents()
        assertEquals(listOf("START", "HEARTBEAT", "HEARTBEAT", "STOP"), mediascopeLogged())
    }

    @Test
    fun bufferingFiguresAreIntervalDeltasAndTimeWithoutACountCountsOne() {
        play()
        // Stall 2,500 ms, play 2,600, stall 7,000, play 8,000; the first and third heartbeats must
        // report 2/1 and the fourth, with no stall, 0/0.
        StandInRenderer.isStalled = true
        advance(2_500L)
        StandInRenderer.isStalled = false
        advance(2_600L)
        StandInRenderer.isStalled = true
        advance(7_000L)
        StandInRenderer.isStalled = false
        advance(8_000L)
        val figures = (1..4).map { server.await("heartbeat", it) }
            .map { "${query(it, "buffering_sec")}/${query(it, "buffering_count")}" }
        assertEquals("2/1", figures[0])
        assertEquals("2/1", figures[2])
        assertEquals("0/0", figures[3])
    }

    @Test
    fun aPlaybackSessionThatEndsCarriesItsUnsentTimeIntoTheNextHeartbeat() {
        play()
        advance(7_000L)
        // Preparing a new source ends the session at 7 s; its unsent seconds must reach the second
        // heartbeat as at least 3.
        player.setMediaSource(SilenceMediaSource(3_600_000_000L))
        player.prepare()
        advance(3_500L)
        assertTrue(query(server.await("heartbeat", 2), "content_sec")!!.toInt() >= 3)
    }

    @Test
    fun midrollTimeIsTakenOutOfContentTime() {
        play()
        // 5,100 ms minus 1,500 ms of midroll leaves 3,600 ms, which is sent as content_sec 3.
        VitrinaTv.startMidroll()
        advance(1_500L)
        VitrinaTv.endMidroll()
        advance(3_600L)
        assertEquals("3", query(server.await("heartbeat"), "content_sec"))
    }

    @Test
    fun initialBufferingIsRandomForZeroAndZeroForAnythingElse() {
        // A value of 0 makes the first play send a value between 248 and 2,673; after a nonzero
        // setting, heartbeats send 0.
        VitrinaTv.setStreamOrAdInitialBufferingMsec(0L)
        val firstPlay = play()
        assertTrue(query(firstPlay, "stream_or_ad_initial_buffering_msec")!!.toLong() in 248L..2673L)
        VitrinaTv.setStreamOrAdInitialBufferingMsec(300L)
        advance(5_100L)
        assertEquals("0", query(server.await("heartbeat"), "stream_or_ad_initial_buffering_msec"))
    }

    @Test
    fun bitrateIsKbpsFromTheEstimateUntilALoadGivesOne() {
        play()
        // An estimate of 1,200,000 bits/s becomes bitrate 1200, in kbps.
        player.analyticsCollector.onBandwidthSample(100, 1_000L, 1_200_000L)
        advance(5_100L)
        assertEquals("1200", query(server.await("heartbeat"), "bitrate"))
        // Once a load reports the video format, its 2,500,000 average bitrate (2500 kbps) is used
        // instead of the later 800,000 estimate.
        player.analyticsCollector.onLoadCompleted(0, null, LoadEventInfo(1L, DataSpec(android.net.Uri.EMPTY), 0L),
            MediaLoadData(C.DATA_TYPE_MEDIA, C.TRACK_TYPE_VIDEO, StandInRenderer.VIDEO_FORMAT, C.SELECTION_REASON_UNKNOWN, null, 0L, 1_000L))
        player.analyticsCollector.onBandwidthSample(100, 1_000L, 800_000L)
        advance(5_000L)
        assertEquals("2500", query(server.await("heartbeat", 2), "bitrate"))
    }
}
