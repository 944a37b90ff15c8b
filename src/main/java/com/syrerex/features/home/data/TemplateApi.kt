/*
 * Declares Retrofit suspend endpoints for templates: a single web template by id, paged
 * recommendations, and listing, creating, patching and deleting a user's templates, which each
 * need an Authorization header. Reads return parsed bodies, so HTTP errors surface as exceptions;
 * writes return Response wrappers, leaving status checks to callers.
 */
package com.syrerex.features.home.data

import com.syrerex.models.RemoteUserTemplateResponse
import com.syrerex.models.Template
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface TemplateApi {
    @GET("/web/template/{template_id}")
    suspend fun getWebTemplate(
        @Path("template_id") templateId: String,
        @Query("package") packageName: String
    ): Template

    /**
     * A null forLabeled drops the for_label parameter; isDebug goes out as an integer flag.
     */
    @GET("/v1/recommend/")
    suspend fun getRecommendedTemplates(
        @Query("page_size") itemPerPage: Int,
        @Query("page") page: Int,
        @Query("is_debug") isDebug: Int,
        @Query("package") apiPackageName: String,
        @Query("for_label") forLabeled: String?
    ): RemoteTemplateResponse

    /**
     * showDeleted is an integer flag, and timeGreaterThan is passed unparsed as the updatedAt__gte
     * value.
     */
    @GET("/v1/template/")
    suspend fun getUserTemplates(
        @Header("Authorization") authorization: String,
        @Query("page") page: Int,
        @Query("page_size") itemPerPage: Int,
        @Query("show_deleted") showDeleted: Int,
        @Query("updatedAt__gte") timeGreaterThan: String,
    ): RemoteUserTemplateResponse

    @POST("/v1/template/")
    suspend fun createTemplate(
        @Header("Authorization") authorization: String,
        @Body template: Template
    ): Response<Template>

    @PATCH("/v1/template/{template_id}/")
    suspend fun updateTemplate(
        @Header("Authorization") authorization: String,
        @Path("template_id") templateId: String,
        @Body template: Template
    ): Response<Template>

    /**
     * Response<Unit> exposes the status of a delete without parsing any body.
     */
    @DELETE("/v1/template/{template_id}/")
    suspend fun deleteTemplate(
        @Header("Authorization") authorization: String,
        @Path("template_id") templateId: String,
    ): Response<Unit>

}
