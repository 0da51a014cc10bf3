package tv.alnera.vitrinaevents

import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.alnera.vitrinaevents.data.data.TechDataVitrinaTv

/**
 * A local server standing in for a channel's config server and for the tracking URLs it lists:
 * /config answers the config JSON built from [events], a path in [failures] gets 500 once, every
 * other path 200, and each request is kept.
 */
class VitrinaServer(var heartbeatPeriodSec: Int? = 5) {
    val server = MockWebServer()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val failures = CopyOnWriteArrayList<String>()
    val configUrl: String
    val events = linkedMapOf(
        "first_play_or_ad" to "sid=x&uid=x&event_ts=x&bitrate=x&mode=x&product=x&application_id=x&is_muted=x&is_subtitles_mode=x&stream_or_ad_initial_buffering_msec=x",
        "heartbeat" to "sid=x&content_sec=x&buffering_sec=x&buffering_count=x&bitrate=x&event_ts=x&stream_ts=x&is_muted=x&is_subtitles_mode=x&is_fullscreen_mode=x&user_region_iso3166_2=x&stream_or_ad_initial_buffering_msec=x&init_before_stream_or_ad_request_msec=x",
        "heartbeat_tns" to "app=x&advid=x&dvid=x&fts=x&vts=x",
        "content_end" to "sid=x&content_sec=x",
        "error" to "sid=x&error=x&error_adv=x",
        "ad_creative_start" to "sid=x&position=x",
        "ad_creative_end" to "sid=x&position=x&client_ad_sec=x",
        "ad_error" to "sid=x&position=x&error=x&error_adv=x",
        "tvis_error" to "sid=x&error=x&error_adv=x",
        "ad_slot_end" to "sid=x&position=x"
    )

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val path = request.requestUrl.encodedPath()
                return when {
                    failures.remove(path) -> MockResponse().setResponseCode(500)
                    path == "/config" -> MockResponse().setBody(config())
                    else -> MockResponse()
                }
            }
        }
        server.start()
        configUrl = server.url("/config").toString()
    }

    fun url(event: String, params: String) = server.url("/$event").toString() + "?event=$event&$params"

    fun config(): String {
        val lists = events.entries.joinToString(",") { (event, params) -> "\"$event\":[\"${url(event, params)}\"]" }
        val period = heartbeatPeriodSec?.let { "\"heartbeat_period_sec\":$it," } ?: ""
        return "{\"result\":{\"tracking\":{$period\"events\":{$lists}}}}"
    }

    fun paths(event: String) = requests.filter { it.requestUrl.encodedPath() == "/$event" }

    /** Runs the main looper until [count] requests to the event's path have arrived; returns the last. */
    fun await(event: String, count: Int = 1): RecordedRequest {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            paths(event).let { if (it.size >= count) return it[count - 1] }
            Thread.sleep(10)
        }
        throw AssertionError("no request to /$event arrived; got ${requests.map { it.path }}")
    }

    fun shutdown() = server.shutdown()

    /** Lets the requests in flight arrive and their callbacks run. */
    fun settle() = repeat(30) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    companion object {
        /** Advances the main looper's clock in steps, so that the player's thread keeps up. */
        fun advance(ms: Long) {
            var left = ms
            while (left > 0) {
                val step = minOf(100L, left)
                shadowOf(Looper.getMainLooper()).idleFor(step, TimeUnit.MILLISECONDS)
                Thread.sleep(3)
                left -= step
            }
        }

        /** The Mediascope events the library logged as sent: START, HEARTBEAT, ADV_STOP, AUDIENCE... */
        fun mediascopeLogged() = ShadowLog.getLogsForTag("vitrinaEventsM").map { it.msg }
            .filter { it.startsWith("Выполнился MEDIASCOPE_") }
            .map { it.removePrefix("Выполнился MEDIASCOPE_").substringBefore(",") }

        fun query(request: RecordedRequest, key: String): String? = request.requestUrl.queryParameter(key)
    }
}

/** The app's tech data, as an app hands it to VitrinaTv.Builder. */
fun techData(packageName: String = "alnera.ru.ctv", isTvMode: Boolean = false) = TechDataVitrinaTv(
    userTimeErrorSec = 0L, userAgent = "ExampleApp/1.0.7", packageName = packageName,
    versionName = "1.0.7", userRegionISO3166_2 = "RU-MOW", deviceType = "mobile", uid = "uid-1",
    isSubtitlesMode = false, advertisingID = "adv-1", userId = "user-1", hardId = "hard-1",
    isTvMode = isTvMode
)
