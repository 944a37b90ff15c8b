/*
 * Creates SegmentationApi from the Retrofit qualified "RetrofitArtizans", sharing that instance's
 * base URL, converters and client with InteractiveSegmentationApiDefinition.
 */
package com.syrerex.application.di

import com.syrerex.features.template_edit.data.segmentationapi.SegmentationApi
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit

@Suppress("ClassName")
internal object SegmentationApiDefinition {
    val instance : Definition<SegmentationApi> = {
        get<Retrofit>(named("RetrofitArtizans")).create(SegmentationApi::class.java)
    }
}
