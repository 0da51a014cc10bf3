/*
 * Drives the library once from start to finish against a local VitrinaServer and prints each step.
 * It builds VitrinaTv from tech data and the device's agent, activates Vitrina and Mediascope, and
 * starts sending for one channel on a real ExoPlayer. It then plays, pauses, resumes, reports ad
 * and error events and stops, moving time forward with advance so that timed sends fire. At the
 * end it lists the requests the server recorded, the agent headers of the config request, and the
 * Mediascope lines read back from the log.
 */
package tv.alnera.vitrinaevents

import alnera.ru.ctv.Others.UserAgent
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.MockWebServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import tv.alnera.vitrinaevents.VitrinaServer.Companion.advance
import tv.alnera.vitrinaevents.data.data.AdTypeEnum
import tv.alnera.vitrinaevents.data.data.ChannelData
import tv.alnera.vitrinaevents.data.mediascopeData.MediascopeEnum
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEnum

/**
 * The library's example: the app's part, run under Robolectric. The normal test run leaves it out;
 * run it with `mvn -B -q test -Dtest=VitrinaExample`.
 */
@RunWith(RobolectricTestRunner::class)
class VitrinaExample {

    @Test
    fun run() {
        // Raises MockWebServer's log level to WARNING so that its info lines don't mix with the
        // printed steps.
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val context = RuntimeEnvironment.getApplication()

        // Step 4's advance counts two of these 10-second heartbeat periods.
        val server = VitrinaServer(heartbeatPeriodSec = 10)
        println("1. Local config and tracking server: ${server.configUrl}")

        VitrinaTv.Builder().setTechData(techData())
            .setXLhdAgent(UserAgent.getXLHDAgent(context)).build()
        VitrinaTv.setVitrinaActivate(1_700_000_000L, 1_750_000_000L)
        VitrinaTv.setMediascopeActivate(1_700_000_000L, 1_750_000_000L)
        VitrinaTv.onStart()
        println("2. Set up: Vitrina ${VitrinaTv.isVitrinaActivate()}, Mediascope ${VitrinaTv.isMediaScopeActivate()}")

        val player = StandInRenderer.newPlayer(context)
        println("3. Player: ExoPlayer with an hour of silence on the stand-in renderer")

        val channel = ChannelData("example-channel", "ExampleChannel", server.configUrl, true, true)
        // An extra first_play_or_ad URL besides the config's URLs; its sid=x and uid=x are filled
        // in the same way as a config template.
        val trackingMap = hashMapOf("first_play_or_ad" to listOf(server.url("extra_tracking", "sid=x&uid=x")))
        VitrinaTv.startSendEvents(channel, player, trackingMap)
        player.play()
        println("4. Playing: the 2.5 s start delay and two heartbeat periods")
        // 2,500 ms of start delay + two 10,000 ms periods + 1,000 ms of slack = 23,500 ms, enough
        // for two heartbeats.
        advance(2_500L + 2 * 10_000L + 1_000L)
        println("   Pause and resume")
        player.pause()
        // Each player call is paired with a playPauseEvent call, so the library is told about the
        // pause and the resume.
        VitrinaTv.playPauseEvent(false)
        player.play()
        VitrinaTv.playPauseEvent(true)
        // 2,600 ms covers the 2.5 s start delay again after the resume.
        advance(2_600L)
        println("   A preroll ad, a network error, stop")
        VitrinaTv.sendVitrinaAdEvent(VitrinaEnum.AD_CREATIVE_START, AdTypeEnum.PREROLL)
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_START)
        VitrinaTv.sendVitrinaAdEvent(VitrinaEnum.AD_CREATIVE_END, AdTypeEnum.PREROLL)
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_STOP)
        VitrinaTv.sendVitrinaNetworkErrorEvent()
        VitrinaTv.stopSendEvents()
        VitrinaTv.onStop()
        // Runs after onStop and before the listing, so that requests from the last calls appear in
        // it.
        server.settle()
        player.release()

        println("5. Requests the local server received:")
        server.requests.forEach {
            println("   ${it.path}")
            // Headers are printed only for the config request, the one whose agent headers the
            // tests check.
            if (it.requestUrl.encodedPath() == "/config") {
                println("     User-Agent: ${it.getHeader("User-Agent")}")
                println("     X-LHD-Agent: ${it.getHeader("X-LHD-Agent")}")
            }
        }
        println("   Mediascope (its counter can't be reached here), from the library's log:")
        // Mediascope sends can only be seen here as log lines under the tag vitrinaEventsM.
        ShadowLog.getLogsForTag("vitrinaEventsM").forEach { println("   ${it.msg}") }
        server.shutdown()
    }
}
