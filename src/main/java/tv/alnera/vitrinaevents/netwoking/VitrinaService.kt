/*
 * Declares two Retrofit GET calls that each take their target through @Url, resolved against the
 * Retrofit base URL. Each also takes optional headers, which default to an empty map, and returns
 * the raw ResponseBody.
 */
package tv.alnera.vitrinaevents.netwoking

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Url

interface VitrinaService {

    @GET
    fun loadVitrinaEvents(@Url vitrinaEventUrl: String, @HeaderMap headers: Map<String, String> = mutableMapOf()): Call<ResponseBody>

    @GET
    fun sendVitrinaEventsParam(@Url sendVitrinaUrlWithParams: String, @HeaderMap headers: Map<String, String> = mutableMapOf()): Call<ResponseBody>
}
