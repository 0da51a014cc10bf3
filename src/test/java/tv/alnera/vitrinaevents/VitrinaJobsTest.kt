package tv.alnera.vitrinaevents

import alnera.ru.ctv.Others.UserAgent
import android.app.Application
import com.google.android.exoplayer2.ExoPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.alnera.vitrinaevents.VitrinaServer.Companion.advance
import tv.alnera.vitrinaevents.VitrinaServer.Companion.query
import tv.alnera.vitrinaevents.data.data.ChannelData
import tv.alnera.vitrinaevents.data.data.TechDataVitrinaTv

@RunWith(RobolectricTestRunner::class)
class VitrinaJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var server: VitrinaServer
    private lateinit var player: ExoPlayer
    private lateinit var channel: ChannelData

    @Before
    fun setUp() {
        server = VitrinaServer(heartbeatPeriodSec = 5)
        VitrinaTv.Builder().setTechData(techData()).setXLhdAgent(UserAgent.getXLHDAgent(context)).build()
        VitrinaTv.setVitrinaActivate(100L, 200L)
        VitrinaTv.setMediascopeActivate(100L, 200L)
        player = StandInRenderer.newPlayer(context)
    }

    @After
    fun tearDown() {
        VitrinaTv.stopSendEvents()
        VitrinaTv.dispose()
        VitrinaTv.onStop()
        player.release()
        server.shutdown()
    }

    private fun techData() = TechDataVitrinaTv(
        userTimeErrorSec = 0L, userAgent = "test-agent", packageName = "alnera.ru.ctv",
        versionName = "1.0.7", userRegionISO3166_2 = "RU-MOW", deviceType = "mobile", uid = "uid-1",
        isSubtitlesMode = false, advertisingID = "adv-1", userId = "user-1", hardId = "hard-1",
        isTvMode = false
    )

    private fun start() {
        channel = ChannelData("ch${++channels}", "Channel$channels", server.configUrl, true, true)
        VitrinaTv.startSendEvents(channel, player, hashMapOf())
        player.play()
    }

    @Test
    fun firstPlaySendsFirstPlayOrAdWithFilledParameters() {
        start()
        val config = server.await("config")
        assertEquals("test-agent", config.getHeader("User-Agent"))
        assertTrue(config.getHeader("X-LHD-Agent").contains("\"platform\":\"android\""))
        advance(2600)
        val firstPlay = server.await("first_play_or_ad")
        assertEquals("uid-1", query(firstPlay, "uid"))
        assertEquals("live", query(firstPlay, "mode"))
        println(firstPlay.path)
    }

    companion object {
        private var channels = 0
    }
}
