/*
 * Exercises the library only through public VitrinaTv calls, against a recording server and a real
 * ExoPlayer set up by the test base. Each test sets some state, drives playback or sends events,
 * and then checks the recorded requests' query values through params and query, and the Mediascope
 * sends through mediascopeLogged. Time moves only through advance. The first first_play_or_ad
 * follows a 2.5 s start delay, and the heartbeat tests advance 5,000 ms and expect content_sec 5
 * for one period.
 */
package tv.alnera.vitrinaevents

import alnera.ru.ctv.Others.UserAgent
import android.app.UiModeManager
import android.content.res.Configuration
import android.provider.Settings
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import tv.alnera.vitrinaevents.VitrinaServer.Companion.advance
import tv.alnera.vitrinaevents.VitrinaServer.Companion.mediascopeLogged
import tv.alnera.vitrinaevents.VitrinaServer.Companion.query
import tv.alnera.vitrinaevents.data.data.AdTypeEnum
import tv.alnera.vitrinaevents.data.mediascopeData.MediascopeEnum
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEnum

/** One test a job of ../shared/JOBS.md, each through the calls an app makes. */
@RunWith(RobolectricTestRunner::class)
class VitrinaJobsTest : VitrinaTestBase() {

    /**
     * Puts Robolectric's UiModeManager into television mode; the tests below then expect
     * getDeviceType to return tv and the agent's platform to be android.tv.
     */
    private fun television() = shadowOf(context.getSystemService(UiModeManager::class.java))
        .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)

    /**
     * Gives the query values of several keys of one recorded request in key order, so that a test
     * can compare them as a single list.
     */
    private fun params(request: okhttp3.mockwebserver.RecordedRequest, vararg keys: String) =
        keys.map { query(request, it) }

    @Test
    fun setUpCarriesTechDataIntoVitrinaAndTns() {
        // Uses TV-mode tech data and a fixed agent string, so that the product and the header
        // checked below differ from what a phone setup gives.
        VitrinaTv.Builder().setTechData(techData(isTvMode = true)).setXLhdAgent("tv-agent").build()
        // Stopping right after build must leave isInitialized true, and sending must still work
        // afterwards.
        VitrinaTv.onStop()
        assertTrue(VitrinaTv.isInitialized)
        val firstPlay = play()
        assertEquals("tv-agent", server.await("config").getHeader("X-LHD-Agent"))
        // With isTvMode true the product is app_androidtv; without it (see the first-play test) it
        // is app_android.
        assertEquals(listOf("uid-1", "alnera.ru.ctv", "app_androidtv"), params(firstPlay, "uid", "application_id", "product"))
        // One 5,000 ms period brings the heartbeat_tns request.
        advance(5_000L)
        // The TNS app, advid and dvid values come from the tech data rather than staying as x
        // placeholders.
        assertEquals(listOf("alnera.ru.ctv", "adv-1", "user-1"), params(server.await("heartbeat_tns"), "app", "advid", "dvid"))
    }

    @Test
    fun activationNeedsADateAndAnInstallFromItAndRestartsTheAudience() {
        // A zero first value, or a first value greater than the second, leaves the activation off;
        // only (100, 200) turns it on.
        VitrinaTv.setVitrinaActivate(0L, 200L)
        assertFalse(VitrinaTv.isVitrinaActivate())
        VitrinaTv.setVitrinaActivate(300L, 200L)
        assertFalse(VitrinaTv.isVitrinaActivate())
        VitrinaTv.setMediascopeActivate(300L, 200L)
        assertFalse(VitrinaTv.isMediaScopeActivate())
        VitrinaTv.setMediascopeActivate(100L, 200L)
        assertTrue(VitrinaTv.isMediaScopeActivate())
        // From onStart, one switch off and two identical switches on, exactly two AUDIENCE sends
        // are logged.
        VitrinaTv.onStart()
        VitrinaTv.setMediascopeActivate(0L, 200L)
        assertFalse(VitrinaTv.isMediaScopeActivate())
        VitrinaTv.setMediascopeActivate(100L, 200L)
        VitrinaTv.setMediascopeActivate(100L, 200L)
        VitrinaTv.onStop()
        assertEquals(listOf("AUDIENCE", "AUDIENCE"), mediascopeLogged())
    }

    @Test
    fun startLoadsTheConfigWithHeadersANewSessionAndExtraTracking() {
        // The extra URL's ref holds an encoded & and =, and it must come back as a&b=c, so filling
        // the template must not split the encoded value.
        start(hashMapOf("first_play_or_ad" to listOf(server.url("extra", "sid=x&ref=a%26b%3Dc"))))
        val config = server.await("config")
        assertEquals("ExampleApp/1.0.7", config.getHeader("User-Agent"))
        assertEquals(UserAgent.getXLHDAgent(context), config.getHeader("X-LHD-Agent"))
        playThroughStartDelay()
        // The extra URL and the config's first_play_or_ad share one session, so their sid values
        // must be equal.
        val sid = query(server.await("extra"), "sid")
        assertEquals("a&b=c", query(server.await("extra"), "ref"))
        assertEquals(sid, query(server.await("first_play_or_ad"), "sid"))
        // A stop followed by a new start opens a new session, so the second first_play_or_ad must
        // carry a different sid.
        VitrinaTv.stopSendEvents()
        start()
        advance(2_600L)
        assertNotEquals(sid, query(server.await("first_play_or_ad", 2), "sid"))
        // A new channel on the same player, with no stop between, attaches the listeners again.
        start()
        // Seeking to the end ends the media; the test waits for a second content_end to show the
        // listeners work after the restart.
        player.seekTo(player.duration)
        advance(1_000L)
        server.await("content_end", 2)
    }

    @Test
    fun firstPlaySendsFirstPlayOrAdAndMediascopeStartAndQueuedEvents() {
        start()
        // An event sent before the first play must still reach the server.
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        server.await("ad_slot_end")
        playThroughStartDelay()
        val firstPlay = server.await("first_play_or_ad")
        // When nothing has been set, the values are mode live, product app_android and is_muted 0.
        assertEquals(listOf("uid-1", "live", "app_android", "0"), params(firstPlay, "uid", "mode", "product", "is_muted"))
        // No x placeholder may remain in the filled URL.
        assertFalse(firstPlay.path.contains("=x"))
        assertEquals(listOf("START"), mediascopeLogged())
    }

    @Test
    fun heartbeatsCarryTheIntervalFiguresToVitrinaTnsAndMediascope() {
        // With a user time error of 1,000, stream_ts must equal event_ts minus 1,000.
        VitrinaTv.setUserTimeErrorSec(1_000L)
        play()
        advance(5_000L)
        val heartbeat = server.await("heartbeat")
        // One 5,000 ms period with no stall gives content_sec 5 and no buffering.
        assertEquals(listOf("5", "0", "0"), params(heartbeat, "content_sec", "buffering_sec", "buffering_count"))
        assertFalse(heartbeat.path.contains("=x"))
        val eventTs = query(heartbeat, "event_ts")!!.toLong()
        assertEquals((eventTs - 1_000L).toString(), query(heartbeat, "stream_ts"))
        // The TNS fts and vts values equal the Vitrina heartbeat's stream_ts and event_ts, in that
        // order.
        assertEquals(params(heartbeat, "stream_ts", "event_ts"), params(server.await("heartbeat_tns"), "fts", "vts"))
        assertEquals(listOf("START", "HEARTBEAT"), mediascopeLogged())
    }

    @Test
    fun pauseSendsContentEndAndResumeStartsAgain() {
        // Pausing sends content_end and Mediascope PAUSE; resuming waits out the start delay again
        // and sends a second first_play_or_ad and a second START.
        play()
        player.pause()
        VitrinaTv.playPauseEvent(false)
        server.await("content_end")
        player.play()
        VitrinaTv.playPauseEvent(true)
        advance(2_600L)
        server.await("first_play_or_ad", 2)
        assertEquals(listOf("START", "PAUSE", "START"), mediascopeLogged())
    }

    @Test
    fun theMediaEndingStopsSendingAndLetsThePlayerGo() {
        player.release()
        // A 5,000,000 µs (5 s) medium ends within the advance below, which sends content_end and
        // Mediascope STOP.
        player = StandInRenderer.newPlayer(context, 5_000_000L)
        play()
        advance(3_000L)
        server.await("content_end")
        assertEquals(listOf("START", "STOP"), mediascopeLogged())
        // Replaying after the end sends no new first_play_or_ad, so the count stays at one.
        player.seekTo(0L)
        advance(2_600L)
        // After dispose the library drops any event that is sent.
        VitrinaTv.dispose()
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        server.settle()
        assertEquals(1, server.paths("first_play_or_ad").size)
        assertTrue(server.paths("ad_slot_end").isEmpty())
    }

    @Test
    fun anErrorIsSentOncePerGoodStart() {
        play()
        // Two network errors in a row produce a single error request, with a fixed pair of error
        // and error_adv values.
        VitrinaTv.sendVitrinaNetworkErrorEvent()
        VitrinaTv.sendVitrinaNetworkErrorEvent()
        val error = server.await("error")
        server.settle()
        assertEquals(1, server.paths("error").size)
        assertEquals(listOf("netWorkError", "(ERROR_CODE_REMOTE_ERROR, netWorkError)"), params(error, "error", "error_adv"))
        // The error also ends Mediascope with STOP.
        assertEquals(listOf("START", "STOP"), mediascopeLogged())
    }

    @Test
    fun adEventsCarryPositionAdTimeErrorsAndTracking() {
        play()
        // Tracking is set mid-session: a known event name adds its URLs and an unknown name is
        // ignored.
        VitrinaTv.setTrackingEvents(hashMapOf("ad_slot_end" to listOf(server.url("extra", "position=x")),
            "no_such_event" to listOf(server.url("ignored", "sid=x"))))
        VitrinaTv.sendVitrinaAdEvent(VitrinaEnum.AD_CREATIVE_START, AdTypeEnum.MIDROLL)
        // 3,000 ms between the ad's start and end gives client_ad_sec 3 with position midroll.
        advance(3_000L)
        VitrinaTv.sendVitrinaAdEvent(VitrinaEnum.AD_CREATIVE_END, AdTypeEnum.MIDROLL)
        // The ad error's type sets the position to preroll, and the later ad_slot_end extra URL
        // carries that position too.
        VitrinaTv.sendVitrinaAdErrorEvent(AdTypeEnum.PREROLL, "adFail", "no ad")
        VitrinaTv.sendVitrinaTvisErrorEvent("tvisFail", "no tvis")
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        assertEquals(listOf("midroll", "3"), params(server.await("ad_creative_end"), "position", "client_ad_sec"))
        assertEquals(listOf("preroll", "adFail", "no ad"), params(server.await("ad_error"), "position", "error", "error_adv"))
        assertEquals(listOf("tvisFail", "no tvis"), params(server.await("tvis_error"), "error", "error_adv"))
        assertEquals("preroll", query(server.await("extra"), "position"))
        server.await("ad_slot_end")
        server.settle()
        assertTrue(server.paths("ignored").isEmpty())
    }

    @Test
    fun mediascopeAdEventsAndTheAdHeartbeat() {
        play()
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_START)
        // 5,000 ms inside an ad creative logs an ADV_HEARTBEAT between the start and the pause.
        advance(5_000L)
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_PAUSE)
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_STOP)
        assertEquals(listOf("ADV_START", "ADV_HEARTBEAT", "ADV_PAUSE", "ADV_STOP"),
            mediascopeLogged().filter { it.startsWith("ADV_") })
    }

    @Test
    fun startedScreensKeepTheAudienceHeartbeatAndTheLastStopPausesAndStops() {
        play()
        // A second onStart during playback; counted across the whole test, exactly two AUDIENCE
        // sends are expected.
        VitrinaTv.onStart()
        advance(5_000L)
        VitrinaTv.setMutedMode(true)
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_START)
        // This onStop pauses the running ad (ADV_PAUSE), stops Mediascope (STOP) and sends
        // content_end.
        VitrinaTv.onStop()
        server.await("content_end")
        advance(10_000L)
        val logged = mediascopeLogged()
        assertEquals(2, logged.count { it == "AUDIENCE" })
        assertEquals(listOf("ADV_START", "ADV_PAUSE", "STOP"), logged.takeLast(3))
        // A new start sends is_muted 0, even though setMutedMode(true) was called before the stop.
        VitrinaTv.startSendEvents(channel, player, hashMapOf())
        advance(2_600L)
        assertEquals("0", query(server.await("first_play_or_ad", 2), "is_muted"))
    }

    @Test
    fun settingsAreCarriedIntoTheEvents() {
        VitrinaTv.setSubtitleMode(true)
        VitrinaTv.setFullscreenMode(true)
        VitrinaTv.setMutedMode(true)
        VitrinaTv.setUserRegion("RU-SPE")
        VitrinaTv.setInitBeforeStreamOrAdRequestMsec(700L)
        // setOnline(false, 0L) makes the first play's mode dvr.
        assertEquals("dvr", query(play { VitrinaTv.setOnline(false, 0L) }, "mode"))
        advance(5_000L)
        val heartbeat = server.await("heartbeat")
        VitrinaTv.setFullscreenMode(false)
        assertEquals(listOf("1", "1", "1", "RU-SPE", "700"), params(heartbeat, "is_subtitles_mode",
            "is_fullscreen_mode", "is_muted", "user_region_iso3166_2", "init_before_stream_or_ad_request_msec"))
        // In dvr mode, after this 5,000 ms advance, stream_ts must lie between 5,000 and 9,000.
        assertTrue(query(heartbeat, "stream_ts")!!.toLong() in 5_000L..9_000L)
    }

    @Test
    fun failedSendsAreRetriedAfterALaterSuccess() {
        play()
        // The server fails the next two ad_slot_end requests; a later successful send makes both
        // go again, four ad_slot_end requests in all.
        server.failures.addAll(listOf("/ad_slot_end", "/ad_slot_end"))
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        VitrinaTv.sendVitrinaEvent(VitrinaEnum.AD_SLOT_END)
        server.await("ad_slot_end", 2)
        server.settle()
        VitrinaTv.sendVitrinaAdEvent(VitrinaEnum.AD_CREATIVE_START, AdTypeEnum.PREROLL)
        server.await("ad_slot_end", 4)
    }

    @Test
    fun deviceHelpersGiveAKeptUidTheDeviceIdAndType() {
        // getUid returns the same UUID string on each call.
        val uid = VitrinaTv.getUid(context)
        assertEquals(uid, VitrinaTv.getUid(context))
        UUID.fromString(uid)
        // getDeviceId returns the ANDROID_ID setting.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        assertEquals("android-1", VitrinaTv.getDeviceId(context))
        // The device type is mobile by default, tablet with the large qualifier, and tv in
        // television mode.
        assertEquals("mobile", VitrinaTv.getDeviceType(context))
        RuntimeEnvironment.setQualifiers("+large")
        assertEquals("tablet", VitrinaTv.getDeviceType(context))
        television()
        assertEquals("tv", VitrinaTv.getDeviceType(context))
    }

    @Test
    fun userAgentBuildsTheJsonAgentTheDeviceNameAndInfo() {
        // With no DEVICE_NAME set, the name is built from the brand and model as Xiaomi+redmi Note
        // 8; the manufacturer does not appear in it.
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setModel("Redmi note 8")
        ShadowBuild.setManufacturer("HUAWEI")
        assertEquals("Xiaomi+redmi Note 8", UserAgent.getThisDeviceName(context))
        // A DEVICE_NAME setting takes precedence and comes back title-cased.
        Settings.Global.putString(context.contentResolver, Settings.Global.DEVICE_NAME, "Xiaomi redmi note 8")
        assertEquals("Xiaomi Redmi Note 8", UserAgent.getThisDeviceName(context))
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "android-1")
        // The agent JSON holds the platform, the name with + in place of spaces, ANDROID_ID as
        // device_id, and is_huawei 1 derived from the manufacturer.
        val agent = JSONObject(UserAgent.getXLHDAgent(context))
        assertEquals(listOf("android", "Xiaomi+Redmi+Note+8", "android-1", "1"),
            listOf("platform", "name", "device_id", "is_huawei").map { agent.getString(it) })
        // The kids agent is expected to equal the normal agent here.
        assertEquals(agent.toString(), JSONObject(UserAgent.getKidsXLHDAgent(context)).toString())
        television()
        assertEquals("android.tv", JSONObject(UserAgent.getXLHDAgent(context)).getString("platform"))
        val info = UserAgent.getDevInfo(context)
        // getDevInfo is checked only by its frame and a fixed middle part that holds the version
        // code and version name.
        assertTrue(info, info.startsWith(" {os:") && info.endsWith("} ") && info.contains(":vc:8:vn:1.0.7:india:X-LHD-Agent: {"))
        assertEquals("android-1", UserAgent.getDeviceId(context))
    }
}
