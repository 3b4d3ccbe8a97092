/*
 * Submits user feedback and fetches a page of the user's past feedback over HTTP. Each call is
 * registered under the caller's tag with addCall. Each callback removes its call with cancelCall,
 * parses the body, and reports to the ResultCallback on the main thread. A successful business
 * result goes to onSuccess; otherwise onFailure gets the business code, the response code or a
 * code derived from the exception.
 */
package com.bravevo.withme.model

import com.bravevo.withme.base.http.HttpClient
import com.bravevo.withme.model.response.BaseResponse
import com.bravevo.withme.model.response.QueryCommentResponse
import org.json.JSONObject

/**
 * 意见反馈 Model
 */
object OpinionModel : BaseModel() {

    fun submitOpinion(
        content: String, callback: ResultCallback<BaseResponse<Void>>,  tag: String) {
        val json = JSONObject()
        json.put("opinion", content)
        val requestBody = json.toString()
        val url = ApiConfig.baseUrl + "api/user/opinion/submit"

        val call = HttpClient.postJson(requestBody, url, OpinionSubmitCallback(callback))
        // The callbacks below remove this call again with cancelCall once a response or error
        // arrives.
        addCall(call, tag)
    }

    class OpinionSubmitCallback(private val callback: ResultCallback<BaseResponse<Void>>) :
        HttpClient.Callback {

        override fun onSuccess(response: HttpClient.HttpResponse) {
            cancelCall(response.call)
            if (response.isSuccessful) {
                // Parsed with the raw BaseResponse class only to read the success flag and code.
                val result = parseResponse(response.body, BaseResponse::class.java)
                runOnMainThread {
                    if (result.isSuccess) {
                        // The parsed body is discarded, and the caller gets a freshly built
                        // success response instead.
                        callback.onSuccess(BaseResponse.successBaseResp())
                    } else {
                        callback.onFailure(result.code)
                    }
                }
            } else {
                // A response that is not successful passes its own code, and the body is not
                // parsed.
                runOnMainThread { callback.onFailure(response.code) }
            }
        }

        override fun onFailure(error: HttpClient.RequestError) {
            runOnMainThread {
                callback.onFailure(toErrorCode(error.exception))
                // error.call may be null here, in which case removal is skipped; this happens on
                // the main thread after the caller has been notified.
                error.call?.let { cancelCall(it) }
            }
        }
    }

    /**
     * 查询个人反馈意见列表
     */
    fun queryUserOptions(
        pageId: Long,
        pageSize: Int,
        tag: String,
        callback: ResultCallback<QueryCommentResponse>
    ) {
        // For example, pageId 2 and pageSize 20 give ".../queryUserOption?pageId=2&pageSize=20".
        val url =
            (ApiConfig.baseUrl + "api/user/opinion/queryUserOption" + "?pageId=" + pageId) + "&pageSize=" + pageSize
        val call = HttpClient.get(url, QueryOptionsCallback(callback))
        addCall(call, tag)
    }

    class QueryOptionsCallback(private val callback: ResultCallback<QueryCommentResponse>) :
        HttpClient.Callback {
        override fun onSuccess(response: HttpClient.HttpResponse) {
            // Removed before parsing and dispatch, so the tracked call is dropped whatever the
            // outcome.
            cancelCall(response.call)
            if (response.isSuccessful) {
                val queryCommentResponse =
                    parseResponse(response.body, QueryCommentResponse::class.java)
                // Results are delivered on the main thread through runOnMainThread.
                runOnMainThread {
                    if (queryCommentResponse.isSuccess) {
                        callback.onSuccess(queryCommentResponse)
                    } else {
                        callback.onFailure(queryCommentResponse.code)
                    }
                }
            } else {
                runOnMainThread { callback.onFailure(response.code) }
            }
        }

        override fun onFailure(error: HttpClient.RequestError) {
            // Unlike OpinionSubmitCallback, this removes the call before notifying and without a
            // null check.
            cancelCall(error.call)
            runOnMainThread { callback.onFailure(toErrorCode(error.exception)) }
        }
    }

}
