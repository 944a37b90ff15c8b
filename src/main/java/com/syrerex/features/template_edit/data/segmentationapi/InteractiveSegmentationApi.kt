/*
 * A Retrofit service that POSTs an InteractiveSegmentationRequest with the given Authorization
 * header and suspends until the RemoteInteractiveSegmentation response is parsed.
 */
package com.syrerex.features.template_edit.data.segmentationapi

import com.syrerex.features.template_edit.data.remote.model.RemoteInteractiveSegmentation
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface InteractiveSegmentationApi {

    /**
     * Because of the leading slash, Retrofit resolves this path from the host root and drops any
     * path in the base URL.
     */
    @POST("/v1/interactive_segmentation")
    suspend fun requestInteractiveSegmentation(@Header("Authorization") authHeader: String,
                                               @Body request: InteractiveSegmentationRequest): RemoteInteractiveSegmentation

}
