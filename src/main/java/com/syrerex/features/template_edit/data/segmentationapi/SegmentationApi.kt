/*
 * A Retrofit service that POSTs an UploadImageRequest to /v1/mask with the given Authorization
 * header and suspends until it returns the parsed RemoteSegmentation. Non-2xx replies throw
 * HttpException.
 */
package com.syrerex.features.template_edit.data.segmentationapi

import com.syrerex.features.template_edit.data.remote.model.RemoteSegmentation
import com.syrerex.features.template_edit.data.remote.model.request.UploadImageRequest
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface SegmentationApi {

    @POST("/v1/mask")
    suspend fun uploadMask(@Header("Authorization") authHeader: String,
                           @Body request: UploadImageRequest): RemoteSegmentation

}
