/*
 * Creates Retrofit instances for any base URL, and every instance shares one OkHttpClient held in
 * the companion object.
 */
package tv.alnera.vitrinaevents.netwoking.retrofit

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit

class VitrinaRetrofitClient {

    companion object {
        /**
         * Failed connections are not retried. Connecting, reading and writing each have 15
         * seconds, but a whole call is cut off at 30.
         */
        private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
            .retryOnConnectionFailure(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Each call builds a new Retrofit with no converter factory, so services return ResponseBody.
     */
    fun getRetrofit(baseUrl: String): Retrofit {

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .build()
    }

}
