/*
 * Declares the print station's HTTP calls as a Retrofit interface: one streamed file download, one
 * per-printer print-job fetch, one job-status update, and two information reads. Each is a suspend
 * function, so callers must run it in a coroutine.
 */
package com.fenletor.printstation.webservice

import com.fenletor.printstation.model.Information
import com.fenletor.printstation.model.printjob.PrintRequests
import com.fenletor.printstation.model.printjob.SinglePrintRequest
import com.fenletor.printstation.model.printjob.UploadPrintRequestState

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.Path
import retrofit2.http.Streaming

interface PrintingRESTfulAPIs {
    /**
     * Retrofit hands this body back without reading it into memory first, so the caller must
     * consume and close it.
     */
    @Streaming
    @GET("{filePath}")
    suspend fun downloadFile(@Path(value = "filePath") filePath: String): ResponseBody

    @GET("/api/printers/{printer}/printjobs")
    suspend fun fetchPrintJobs(@Path(value = "printer") printer: String): Response<PrintRequests>

    /**
     * Sends the given state as the request body and returns the job record in the response.
     */
    @PATCH("/api/printjobs/{id}")
    suspend fun updateStatus(@Path(value = "id") id: String, @Body request: UploadPrintRequestState): Response<SinglePrintRequest>

    @GET("/api/appversion/printStation")
    suspend fun getAppVersion(): Response<Information>

    @GET("/api/devices/{id}")
    suspend fun getInformation(@Path(value = "id") deviceId: String): Response<Information>
}
