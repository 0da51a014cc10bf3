package tv.alnera.vitrinaevents

import alnera.ru.ctv.Others.UserAgent
import android.app.Application
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import com.google.android.exoplayer2.ExoPlayer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import tv.alnera.vitrinaevents.VitrinaServer.Companion.advance
import tv.alnera.vitrinaevents.data.data.ChannelData
import tv.alnera.vitrinaevents.data.mediascopeData.MediascopeEnum

/**
 * Sets the library up as an app does before each test and lets it go after. VitrinaTv runs on
 * Robolectric's clock, so that its own times follow the player's. The player is a real ExoPlayer on
 * the stand-in renderer.
 */
@Config(instrumentedPackages = ["tv.alnera.vitrinaevents.VitrinaTv"])
abstract class VitrinaTestBase {
    val context: Application = RuntimeEnvironment.getApplication()
    lateinit var server: VitrinaServer
    lateinit var player: ExoPlayer
    lateinit var channel: ChannelData

    @Before
    fun setUp() {
        // Robolectric starts each test's clock anew, but VitrinaTv's stats listener lives on and
        // refuses time that goes back, as a device's clock never does.
        ShadowSystemClock.advanceBy(clock - SystemClock.uptimeMillis() + 1_000L, TimeUnit.MILLISECONDS)
        server = VitrinaServer()
        VitrinaTv.Builder().setTechData(techData()).setXLhdAgent(UserAgent.getXLHDAgent(context)).build()
        VitrinaTv.setVitrinaActivate(100L, 200L)
        VitrinaTv.setMediascopeActivate(100L, 200L)
        player = StandInRenderer.newPlayer(context)
    }

    @After
    fun tearDown() {
        StandInRenderer.isStalled = false
        VitrinaTv.sendMediascopeAdEvent(MediascopeEnum.AD_CREATIVE_STOP)
        VitrinaTv.stopSendEvents()
        VitrinaTv.dispose()
        VitrinaTv.onStop()
        player.release()
        server.shutdown()
        clock = SystemClock.uptimeMillis()
    }

    /** Starts a new channel on the player, as an app does when the user picks one. */
    fun start(trackingMap: HashMap<String, List<String>> = hashMapOf(), url: String = server.configUrl) {
        channels++
        channel = ChannelData("ch$channels", "Channel$channels", url, true, true)
        VitrinaTv.startSendEvents(channel, player, trackingMap)
    }

    /** Starts a channel, plays through the start delay and returns the first play request. */
    fun play(afterStart: () -> Unit = {}): RecordedRequest {
        start()
        afterStart()
        playThroughStartDelay()
        return server.await("first_play_or_ad")
    }

    /** Plays until the player is ready and playing, then through the library's 2.5 s start delay. */
    fun playThroughStartDelay() {
        player.play()
        var steps = 0
        while (!player.isPlaying && steps++ < 500) advance(10L)
        advance(2_600L)
    }

    companion object {
        private var channels = 0
        private var clock = 0L
    }
}
