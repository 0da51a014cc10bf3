package tv.alnera.vitrinaevents.netwoking

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * A successful response goes to onSuccess with its body and status code. An unsuccessful status or
 * a failed call goes to failRequest.
 */
abstract class RequestCallback<T> : Callback<T> {

    abstract fun onSuccess(successData: T?, code: Int)

    abstract fun failRequest(errorData: ResponseData)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        if (response.isSuccessful) {
            onSuccess(response.body(), response.code())
        } else {
            response.errorBody()?.close()
            failRequest(ResponseData(response.message(), response.code(), javaClass.name,
                HttpException(response)))
        }
    }

    override fun onFailure(call: Call<T>, t: Throwable) {
        // A failure has no status code, so 0 is reported.
        failRequest(ResponseData(t.message.toString(), 0, javaClass.name,
            t as? Exception ?: Exception(t)))
    }
}
