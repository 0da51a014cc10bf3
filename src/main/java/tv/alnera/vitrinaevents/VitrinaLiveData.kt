/*
 * Loads a remote tracking configuration into this LiveData and sends analytics pings built from
 * its URL templates. requestVitrinaEvents parses the response into a VitrinaModel. Until that
 * succeeds, vitrinaEvents and vitrinaEventsTns park their event data in maps, and
 * sendEventFromList replays and clears those maps once the config is in place. Every ping goes out
 * through a new Retrofit client built from the URL's scheme and authority, with getPath supplying
 * the relative part. A failed ping is kept as a finished URL string and retried one at a time
 * after a later ping succeeds. Mediascope pings take a separate path with their own retry list and
 * a check that skips a repeated view state.
 */
package tv.alnera.vitrinaevents

import androidx.lifecycle.LiveData
import java.net.URI
import okhttp3.ResponseBody
import org.json.JSONObject
import tv.alnera.vitrinaevents.data.mediascopeData.MediaScopeData
import tv.alnera.vitrinaevents.data.mediascopeData.MediaScopeEvent
import tv.alnera.vitrinaevents.data.model.VitrinaModel
import tv.alnera.vitrinaevents.data.tnsData.TnsData
import tv.alnera.vitrinaevents.data.tnsData.TnsEnum
import tv.alnera.vitrinaevents.data.tnsData.TnsEvent
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaData
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEnum
import tv.alnera.vitrinaevents.data.vitrinaData.VitrinaEvent
import tv.alnera.vitrinaevents.netwoking.RequestCallback
import tv.alnera.vitrinaevents.netwoking.ResponseData
import tv.alnera.vitrinaevents.netwoking.VitrinaService
import tv.alnera.vitrinaevents.netwoking.retrofit.VitrinaRetrofitClient

/**
 * The held value is the parsed config. It is null until the first successful load, and again after
 * setValueNull; the send methods read it through value each time they run.
 */
class VitrinaLiveData : LiveData<VitrinaModel>() {
    /**
     * Event data received before the config loaded, grouped by event type. The default
     * mutableMapOf keeps insertion order, so replay goes type by type in the order each type first
     * arrived.
     */
    private val eventsMap = mutableMapOf<VitrinaEnum, MutableList<VitrinaData>>()
    /**
     * Only the HEARTBEAT_TNS key is ever written here, whatever enum the caller passes.
     */
    private val eventsTnsMap = mutableMapOf<TnsEnum, MutableList<TnsData>>()

    /**
     * The only assignment sets this to true after a successful parse. Nothing in this class sets
     * it back, including setValueNull.
     */
    private var isUrlLoaded = false

    /**
     * Finished URLs whose send failed, other than tns-counter.ru URLs. They are retried from the
     * head, one for each later successful sendVitrinaEvent.
     */
    private val eventsVitrina = mutableListOf<String>()
    /**
     * Failed URLs whose text contains tns-counter.ru. They drain the same way as eventsVitrina,
     * one per success.
     */
    private val eventsTns = mutableListOf<String>()
    /**
     * Failed Mediascope URLs. Only a successful sendMediascopeParam drains them, one per success.
     */
    private val eventsMediascope = mutableListOf<String>()

    private var lastEventVitrina = VitrinaEnum.DEFAULT
    /**
     * Last view code that mediascopeEvent sent. It starts at -1, so any first view other than -1
     * counts as a change.
     */
    private var lastEventMediascope = -1

    /**
     * Extra URL templates per event type, filled by setTracking. They are sent after the config's
     * own URLs for that type.
     */
    private val trackingMap = hashMapOf<VitrinaEnum, List<String>>()
    /**
     * Extra HEARTBEAT_TNS templates from setTracking. vitrinaEventsTns sends them whether or not
     * the config has loaded.
     */
    private val trackingMapTns = hashMapOf<TnsEnum, List<String>>()

    private val USER_AGENT = "User-Agent"
    private val X_LHD_AGENT = "X-LHD-Agent"

    /**
     * The config host is split in two: scheme plus authority become the Retrofit base URL, and
     * getPath supplies path and query. A URL with no scheme falls back to https. The two header
     * values are sent on the config request only, not on later pings.
     */
    internal fun requestVitrinaEvents(
        url: String,
        name: String,
        userAgent: String,
        xLhdAgent: String,
    ) {
        // Catches synchronous failures such as a malformed URL in the URI constructor. Failures
        // delivered later arrive in the callback instead.
        try {
            val client = VitrinaRetrofitClient()
            val vitrinaUrlRequestHeaders =
                mutableMapOf(USER_AGENT to userAgent, X_LHD_AGENT to xLhdAgent)

            client
                .getRetrofit("${URI(url).scheme ?: "https"}://${URI(url).authority}/")
                .create(VitrinaService::class.java)
                .loadVitrinaEvents(getPath(url), vitrinaUrlRequestHeaders)
                .enqueue(object : RequestCallback<ResponseBody>() {
                    // A null body is turned into an exception. That way it follows the same
                    // failRequest path as a JSON parse error.
                    override fun onSuccess(successData: ResponseBody?, code: Int) {
                        try {
                            if (successData != null) {
                                // The payload must have result.tracking.events, and tracking must
                                // have heartbeat_period_sec. If any of these is missing, a
                                // JSONException is thrown and the load counts as failed.
                                val jsonResponse =
                                    JSONObject(successData.string())
                                        .getJSONObject("result")
                                        .getJSONObject("tracking")
                                val events =
                                    jsonResponse.getJSONObject("events")

                                LogD.d("vitrinaEventsV", "Url'ы загрузились для канала $name")
                                // Each events key is optional, because getListFromJson returns an
                                // empty list when the key is absent. The tvis_* fields are filled
                                // here even though setTracking has no cases for them.
                                this@VitrinaLiveData.value = VitrinaModel(
                                    heartbeatPeriod = jsonResponse.getLong("heartbeat_period_sec"),
                                    adCreativeClick = getListFromJson(events, "ad_creative_click"),
                                    adCreativeEnd = getListFromJson(events, "ad_creative_end"),
                                    adCreativeSkip = getListFromJson(events, "ad_creative_skip"),
                                    adCreativeStart = getListFromJson(events, "ad_creative_start"),
                                    adError = getListFromJson(events, "ad_error"),
                                    adRequestNoWrapper = getListFromJson(events,
                                        "ad_request_no_wrapper"),
                                    adSlotEnd = getListFromJson(events, "ad_slot_end"),
                                    contentEnd = getListFromJson(events, "content_end"),
                                    error = getListFromJson(events, "error"),
                                    firstPlayOrAd = getListFromJson(events, "first_play_or_ad"),
                                    heartbeat = getListFromJson(events, "heartbeat"),
                                    heartbeatTns = getListFromJson(events, "heartbeat_tns"),
                                    pauseEnd = getListFromJson(events, "pause_end"),
                                    tvisCreativeEnd = getListFromJson(events, "tvis_creative_end"),
                                    tvisCreativeStart = getListFromJson(events,
                                        "tvis_creative_start"),
                                    tvisCreativeExpanded = getListFromJson(events,
                                        "tvis_creative_expanded"),
                                    tvisError = getListFromJson(events, "tvis_error"),
                                    tvisRequestNoWrapper = getListFromJson(events,
                                        "tvis_request_no_wrapper")
                                )
                                // The flag is set and value assigned before sendEventFromList,
                                // because the replay reads both. If the flag were still false,
                                // replayed events would be added back into eventsMap while it is
                                // being iterated.
                                // It is set only after value, so a config that fails to parse
                                // leaves the events queued for a later load.
                                this@VitrinaLiveData.isUrlLoaded = true
                                // Sends everything queued before the load. By now isUrlLoaded is
                                // true, so each replayed event is sent directly.
                                sendEventFromList()
                                // The shared flag is raised only after the replay has been
                                // dispatched.
                                VitrinaTv.isUrlResponse = true
                            } else {
                                throw Exception("response body is empty")
                            }
                        } catch (e: Exception) {
                            // This is the anonymous callback's own failRequest, so a parse error
                            // also sets isUrlResponse to false.
                            failRequest(ResponseData(e.message.toString(),
                                code,
                                javaClass.simpleName,
                                e))
                        }
                        // The body is closed on both the success and error paths.
                        successData?.close()
                    }

                    // Only marks the failure and logs it. Nothing here retries the config request,
                    // so queued events wait until requestVitrinaEvents is called again.
                    override fun failRequest(errorData: ResponseData) {
                        VitrinaTv.isUrlResponse = false
                        LogD.e("vitrinaEventsV", "Урлы не получены $errorData")
                    }

                })
        } catch (e: Exception) {
            // Any failure that surfaces before the call is enqueued is treated as a failed config
            // load.
            LogD.e("vitrinaEventsV", "Something in requestVitrinaEvents is not good - ${e.message}")
            VitrinaTv.isUrlResponse = false
        }
    }

    /**
     * fromList only changes the log text. Retries from the string queues pass true.
     */
    internal fun sendVitrinaEvent(vitrinaEvent: String, fromList: Boolean = false) {
        try {
            // An empty template is dropped without sending and without queuing.
            if (vitrinaEvent.isEmpty()) return
            // All spaces are removed before any substitution, so spaces in the template never
            // reach the URL.
            val newVitrinaEvent = vitrinaEvent.replace(" ", "")
            // Parameter values are taken from the first firstPlayOrAd URL. Before the config loads
            // there is no such URL, so all four values are empty strings.
            val firstPlayOrAdUrl = this.value?.firstPlayOrAd?.getOrNull(0) ?: ""
            // Takes the first &-separated piece that contains the name anywhere in its text, then
            // the part after its first =. For example, player_id=7 gives 7. A matching piece with
            // no = makes get(1) throw, and the catch below handles it.
            val player_id = firstPlayOrAdUrl.split("&")
                .firstOrNull { it.contains("player_id") }
                ?.split("=")?.get(1) ?: ""
            val vitrina_id = firstPlayOrAdUrl.split("&")
                .firstOrNull { it.contains("vitrina_id") }
                ?.split("=")?.get(1) ?: ""
            val epg_id = firstPlayOrAdUrl.split("&")
                .firstOrNull { it.contains("epg_id") }
                ?.split("=")?.get(1) ?: ""
            val db = firstPlayOrAdUrl.split("&")
                .firstOrNull { it.contains("db") }
                ?.split("=")?.get(1) ?: ""

            // Literal placeholders are replaced first. Then any leftover [..] or {{..}} groups are
            // stripped. The patterns are lazy, so [a]b[c] becomes b, not an empty string. DB is
            // replaced wherever it appears in upper case.
            val setVitrinaEvent = newVitrinaEvent
                .replace("PLAYER_ID", player_id)
                .replace("VITRINA_ID", vitrina_id)
                .replace("EPG_ID", epg_id)
                .replace("DB", db)
                .replace("[\\[].*?[\\]]".toRegex(), "")
                .replace("[{][{].*?[}][}]".toRegex(), "")

            // A new client is built for every ping, because each URL can point to a different
            // host.
            val client = VitrinaRetrofitClient()
            client
                .getRetrofit("${URI(setVitrinaEvent).scheme ?: "https"}://${URI(setVitrinaEvent).authority}/")
                .create(VitrinaService::class.java)
                .sendVitrinaEventsParam(getPath(setVitrinaEvent))
                .enqueue(object : RequestCallback<ResponseBody>() {
                    // Each success retries at most one URL from each failure queue. The head is
                    // sent first and then removed. The send is asynchronous, so a retry that fails
                    // again is appended after removal. For example, [a,b] becomes [b,a].
                    override fun onSuccess(successData: ResponseBody?, code: Int) {
                        LogD.d("vitrinaEventsV",
                            "${if (fromList) "Выполнено из очереди. " else ""}Very good! $code, $setVitrinaEvent")
                        if (eventsVitrina.isNotEmpty()) {
                            sendVitrinaEvent(eventsVitrina[0], true)
                            eventsVitrina.removeAt(0)
                        }
                        if (eventsTns.isNotEmpty()) {
                            sendVitrinaEvent(eventsTns[0], true)
                            eventsTns.removeAt(0)
                        }

                        // The body is closed even though it is never read.
                        successData?.close()
                    }

                    // The stored URL is already substituted. Re-sending it repeats the
                    // replacements, but they no longer match anything.
                    override fun failRequest(errorData: ResponseData) {
                        // Routing is decided by host text, so the TNS queue only takes URLs
                        // containing tns-counter.ru.
                        if (setVitrinaEvent.contains("tns-counter.ru")) {
                            eventsTns.add(setVitrinaEvent)
                        } else {
                            eventsVitrina.add(setVitrinaEvent)
                        }
                        LogD.e("vitrinaEventsV",
                            "Нет, не выполнился добавлен в очередь $errorData \n${
                                setVitrinaEvent.split("&").firstOrNull { it.contains("event") }
                                    ?.split("=")?.get(1)
                            } - $setVitrinaEvent"
                        )
                    }

                })
        } catch (e: Exception) {
            // Unlike the config request, a failure while building a ping also clears
            // VitrinaTv.isUrlResponse.
            LogD.e("vitrinaEventsV", "Something in sendVitrinaEvent is not good - ${e.message}")
            VitrinaTv.isUrlResponse = false
        }
    }

    /**
     * isAudience and fromList only affect logging. URLs retried from the queue are always logged
     * as non-audience.
     */
    private fun sendMediascopeParam(
        vitrinaEvent: String,
        isAudience: Boolean = false,
        fromList: Boolean = false,
    ) {
        try {
            val client = VitrinaRetrofitClient()
            client
                .getRetrofit("${URI(vitrinaEvent).scheme ?: "https"}://${URI(vitrinaEvent).authority}/")
                .create(VitrinaService::class.java)
                .sendVitrinaEventsParam(getPath(vitrinaEvent))
                .enqueue(object : RequestCallback<ResponseBody>() {
                    // The log level separates audience pings, ad pings whose URL contains
                    // VitrinaTv.ADV_MS, and the rest.
                    override fun onSuccess(successData: ResponseBody?, code: Int) {
                        if (isAudience) LogD.i("vitrinaEventsM",
                            "${if (fromList) "Выполнено из очереди. " else ""}Very good! $code, $vitrinaEvent"
                        )
                        else if (vitrinaEvent.contains(VitrinaTv.ADV_MS)) LogD.e("vitrinaEventsM",
                            "${if (fromList) "Выполнено из очереди. " else ""}Very good! $code, $vitrinaEvent"
                        )
                        else LogD.w("vitrinaEventsM",
                            "${if (fromList) "Выполнено из очереди. " else ""}Very good! $code, $vitrinaEvent"
                        )
                        // One queued Mediascope URL is retried per success. It uses the same
                        // send-then-remove order as sendVitrinaEvent.
                        if (eventsMediascope.isNotEmpty()) {
                            sendMediascopeParam(eventsMediascope[0], false, true)
                            eventsMediascope.removeAt(0)
                        }
                        successData?.close()
                    }

                    override fun failRequest(errorData: ResponseData) {
                        // The URL is stored as built, so its retry skips MediaScopeEvent
                        // generation.
                        eventsMediascope.add(vitrinaEvent)
                        LogD.e("vitrinaEventsM",
                            "Нет, не выполнился добавлен в очередь $errorData"
                        )
                    }

                })
        } catch (e: Exception) {
            // Unlike sendVitrinaEvent, a failure here leaves VitrinaTv.isUrlResponse untouched.
            LogD.e("vitrinaEventsM", "Something in sendMediascopeParam is not good - ${e.message}")
        }
    }

    /**
     * A missing key gives an empty list. A key that is present but not an array throws
     * JSONException to the caller. Each element becomes text through toString, so a number 5
     * becomes "5" and a JSON null becomes "null".
     */
    internal fun getListFromJson(jsonResponse: JSONObject, arrayName: String): List<String> {
        if (!jsonResponse.has(arrayName)) return emptyList()
        val array = arrayListOf<String>()
        for (i in 0 until jsonResponse.getJSONArray(arrayName).length()) {
            array.add(jsonResponse.getJSONArray(arrayName).get(i).toString())
        }
        return array
    }

    /**
     * Must run only after isUrlLoaded is true, otherwise each replayed event would be put back
     * into the map being iterated. All Vitrina events are replayed before any TNS events.
     */
    internal fun sendEventFromList() {
        eventsMap.forEach { (key, list) ->
            list.forEach { data ->
                vitrinaEvents(data, key, true)
            }
        }
        // Both maps are cleared only after every stored item has been dispatched. A replay that
        // fails to send then moves into the string queues instead.
        eventsMap.clear()
        eventsTnsMap.forEach { (key, list) ->
            list.forEach { data ->
                vitrinaEventsTns(data, key, true)
            }
        }
        eventsTnsMap.clear()
    }

    /**
     * When the config has loaded, every template listed for the type is filled by
     * VitrinaEvent.generateUrl and sent. If the value is null at that point, nothing from the
     * config goes out, but the log line and the tracking URLs still run.
     */
    internal fun vitrinaEvents(
        vitrinaData: VitrinaData,
        vitrinaEnum: VitrinaEnum,
        fromList: Boolean = false,
        isLoadVitrinaAds: Boolean = false
    ) {
        if (this.isUrlLoaded) {
            // Types with no branch here, such as DEFAULT, return at once. No log line is written
            // and no tracking URLs are sent for them.
            when (vitrinaEnum) {
                VitrinaEnum.CONTENT_END -> value?.contentEnd?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.ERROR -> value?.error?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_CREATIVE_CLICK -> value?.adCreativeClick?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_CREATIVE_END -> value?.adCreativeEnd?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_CREATIVE_SKIP -> value?.adCreativeSkip?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_CREATIVE_START -> value?.adCreativeStart?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_ERROR -> value?.adError?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.AD_REQUEST_NO_WRAPPER -> value?.adRequestNoWrapper?.forEach {
                    sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                }

                VitrinaEnum.AD_SLOT_END -> value?.adSlotEnd?.forEach {
                    sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                }

                VitrinaEnum.FIRST_PLAY_OR_AD -> value?.firstPlayOrAd?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.HEARTBEAT -> value?.heartbeat?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.PAUSE_END -> value?.pauseEnd?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.TVIS_CREATIVE_END -> value?.tvisCreativeEnd?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.TVIS_CREATIVE_START -> value?.tvisCreativeStart?.forEach {
                    sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                }

                VitrinaEnum.TVIS_CREATIVE_EXPANDED -> value?.tvisCreativeExpanded?.forEach {
                    sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                }

                VitrinaEnum.TVIS_ERROR -> value?.tvisError?.forEach { sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it)) }

                VitrinaEnum.TVIS_REQUEST_NO_WRAPPER -> value?.tvisRequestNoWrapper?.forEach {
                    sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                }

                else -> return
            }
            LogD.d("vitrinaEventsV",
                "Выполнился $vitrinaEnum${if (fromList) " из очереди" else ""}" + ", канал - ${vitrinaData.channelData.channelName}"
            )

            // Tracking URLs are reached only for types that have a branch above. They are not sent
            // while the event is still queued.
            trackingMap[vitrinaEnum]?.forEach {
                sendVitrinaEvent(VitrinaEvent(vitrinaData).generateUrl(it))
                LogD.d("vitrinaEventsV",
                    "Выполнился TRACKING - $vitrinaEnum${if (fromList) " из очереди" else ""}" + ", канал - ${vitrinaData.channelData.channelName}"
                )
            }
        } else {
            // собираем запросы в список
            if (!eventsMap.containsKey(vitrinaEnum)) {
                // Creates the list on the first queued event of this type. Later events are
                // appended in arrival order.
                eventsMap[vitrinaEnum] = mutableListOf()
            }
            eventsMap[vitrinaEnum]?.add(vitrinaData)

            LogD.d("vitrinaEventsV",
                "Url'ы еще не получены, ${vitrinaEnum.name} добавлен в очередь, канал - ${vitrinaData.channelData.channelName}"
            )
        }
    }

    /**
     * Unlike vitrinaEvents, the tracking loop at the end runs in both branches. A queued heartbeat
     * therefore sends its tracking URLs once when it is queued and again when sendEventFromList
     * replays it.
     */
    internal fun vitrinaEventsTns(tnsData: TnsData, tnsEnum: TnsEnum, fromList: Boolean = false) {
        if (this.isUrlLoaded) {
            // Skipped only when the first heartbeat_tns template is exactly an empty string. An
            // empty list gives null, which passes the check, and the loop then sends nothing.
            if (this.value?.heartbeatTns?.getOrNull(0) != "") {

                // HEARTBEAT_TNS is the only branch, so any other TnsEnum value sends no config
                // URLs but still writes the log line.
                when (tnsEnum) {
                    TnsEnum.HEARTBEAT_TNS -> value?.heartbeatTns?.forEach {
                        sendVitrinaEvent(TnsEvent(tnsData).generateUrl(it))
                    }
                }
                LogD.d("vitrinaEventsV",
                    "Выполнился HEARTBEAT_TNS ${if (fromList) "из очереди" else ""}"
                )
            }
        } else {
            // Before loading, value is normally null, so this check passes and the event is
            // queued.
            if (this.value?.heartbeatTns?.getOrNull(0) != "") {
                // собираем запросы в список
                if (!eventsTnsMap.containsKey(TnsEnum.HEARTBEAT_TNS)) {
                    eventsTnsMap[TnsEnum.HEARTBEAT_TNS] = mutableListOf()
                }
                // Stored under HEARTBEAT_TNS even when tnsEnum is something else, so a replay
                // always runs as a heartbeat.
                eventsTnsMap[TnsEnum.HEARTBEAT_TNS]?.add(tnsData)

                LogD.d("vitrinaEventsV",
                    "Url'ы еще не получены, HEARTBEAT_TNS добавлен в очередь"
                )
            }
        }
        // The lookup uses the caller's tnsEnum. setTracking only fills HEARTBEAT_TNS.
        trackingMapTns[tnsEnum]?.forEach {
            sendVitrinaEvent(TnsEvent(tnsData).generateUrl(it))
            LogD.d("vitrinaEventsV",
                "Выполнился HEARTBEAT_TNS ${if (fromList) "из очереди" else ""}"
            )
        }
    }

    /**
     * Skips a view code that repeats the last one sent, except heartbeats, which are always sent.
     * For example, START, START, HEARTBEAT, HEARTBEAT, PAUSE sends START once, both heartbeats,
     * then PAUSE.
     */
    internal fun mediascopeEvent(mediaScopeData: MediaScopeData) {
        if (mediaScopeData.view != this.lastEventMediascope || mediaScopeData.view == VitrinaTv.MEDIASCOPE_HEARTBEAT) {
            // Updated only when a ping is actually sent, so a skipped duplicate leaves the stored
            // code as it was.
            this.lastEventMediascope = mediaScopeData.view
            sendMediascopeParam(MediaScopeEvent(mediaScopeData).generateEventUrl())

            // The tag is for the log only. The URL itself comes from MediaScopeEvent.
            val adv = if (mediaScopeData.idlc.contains(VitrinaTv.ADV_MS)) VitrinaTv.ADV_MS.uppercase() else ""

            // Unknown view codes are logged with an empty name but are still sent.
            val mediascopeEventName = when (mediaScopeData.view) {
                VitrinaTv.MEDIASCOPE_STOP -> "STOP"
                VitrinaTv.MEDIASCOPE_START -> "START"
                VitrinaTv.MEDIASCOPE_HEARTBEAT -> "HEARTBEAT"
                VitrinaTv.MEDIASCOPE_PAUSE -> "PAUSE"
                else -> ""
            }
            LogD.w("vitrinaEventsM",
                "Выполнился MEDIASCOPE_$adv$mediascopeEventName, канал - ${mediaScopeData.channelData.channelName}"
            )

        }
    }

    /**
     * Never deduplicated and never touches lastEventMediascope. Every call sends one audience URL.
     */
    internal fun mediascopeAudienceEvent(mediaScopeData: MediaScopeData) {
        sendMediascopeParam(MediaScopeEvent(mediaScopeData).generateAudienceEventUrl(),
            isAudience = true)
        LogD.i("vitrinaEventsM",
            "Выполнился MEDIASCOPE_AUDIENCE"
        )
    }

    /**
     * Shares the URL builder with mediascopeEvent but skips the repeat check, so every call is
     * sent. Because lastEventMediascope is not updated, the next mediascopeEvent still compares
     * against the last non-ad view.
     */
    internal fun mediascopeAdEvent(mediaScopeData: MediaScopeData) {
        sendMediascopeParam(MediaScopeEvent(mediaScopeData).generateEventUrl())

        val adv = if (mediaScopeData.idlc.contains(VitrinaTv.ADV_MS)) VitrinaTv.ADV_MS.uppercase() else ""

        val mediascopeEventName = when (mediaScopeData.view) {
            VitrinaTv.MEDIASCOPE_STOP -> "STOP"
            VitrinaTv.MEDIASCOPE_START -> "START"
            VitrinaTv.MEDIASCOPE_HEARTBEAT -> "HEARTBEAT"
            VitrinaTv.MEDIASCOPE_PAUSE -> "PAUSE"
            else -> ""
        }

        LogD.e("vitrinaEventsM",
            "Выполнился MEDIASCOPE_$adv$mediascopeEventName, канал - ${mediaScopeData.channelData.channelName}"
        )

    }

    /**
     * postValue applies the null later on the main thread. isUrlLoaded, the queues and the
     * tracking maps are left as they are.
     */
    internal fun setValueNull() {
        postValue(null)
    }

    /**
     * Replaces both maps wholesale, so a key absent from the new map loses its earlier URLs. Keys
     * with no case, such as the tvis_* names, are ignored.
     */
    internal fun setTracking(trackingMap: HashMap<String, List<String>>) {
        this.trackingMap.clear()
        this.trackingMapTns.clear()
        trackingMap.keys.forEach {
            when (it) {
                "ad_slot_end" -> this.trackingMap[VitrinaEnum.AD_SLOT_END] = trackingMap[it]
                    ?: arrayListOf()

                "heartbeat_tns" -> this.trackingMapTns[TnsEnum.HEARTBEAT_TNS] = trackingMap[it]
                    ?: arrayListOf()

                "first_play_or_ad" -> this.trackingMap[VitrinaEnum.FIRST_PLAY_OR_AD] =
                    trackingMap[it] ?: arrayListOf()

                "ad_error" -> this.trackingMap[VitrinaEnum.AD_ERROR] = trackingMap[it]
                    ?: arrayListOf()

                "ad_request_no_wrapper" -> this.trackingMap[VitrinaEnum.AD_REQUEST_NO_WRAPPER] =
                    trackingMap[it] ?: arrayListOf()

                "content_end" -> this.trackingMap[VitrinaEnum.CONTENT_END] = trackingMap[it]
                    ?: arrayListOf()

                "ad_creative_click" -> this.trackingMap[VitrinaEnum.AD_CREATIVE_CLICK] =
                    trackingMap[it] ?: arrayListOf()

                "ad_creative_start" -> this.trackingMap[VitrinaEnum.AD_CREATIVE_START] =
                    trackingMap[it] ?: arrayListOf()

                "error" -> this.trackingMap[VitrinaEnum.ERROR] = trackingMap[it] ?: arrayListOf()

                "heartbeat" -> this.trackingMap[VitrinaEnum.HEARTBEAT] = trackingMap[it]
                    ?: arrayListOf()

                "pause_end" -> this.trackingMap[VitrinaEnum.PAUSE_END] = trackingMap[it]
                    ?: arrayListOf()

                "ad_creative_end" -> this.trackingMap[VitrinaEnum.AD_CREATIVE_END] =
                    trackingMap[it] ?: arrayListOf()

                "ad_creative_skip" -> this.trackingMap[VitrinaEnum.AD_CREATIVE_SKIP] =
                    trackingMap[it] ?: arrayListOf()
            }
        }
    }

    /**
     * Uses rawPath and rawQuery, so percent-escapes pass through unchanged. For example, path /a
     * and query x=1&y=2 give /a?x=1&y=2, and with no query just /a. Any fragment is dropped.
     */
    private fun getPath(vitrinaEvent: String): String =
        "${URI(vitrinaEvent).rawPath}${if (URI(vitrinaEvent).rawQuery != null) "?${URI(vitrinaEvent).rawQuery}" else ""}"
}
