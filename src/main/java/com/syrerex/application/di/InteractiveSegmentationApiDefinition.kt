/*
 * Creates InteractiveSegmentationApi from the Retrofit qualified "RetrofitArtizans", so it shares
 * that instance's base URL, converters and client instead of building its own.
 */
package com.syrerex.application.di

import com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import retrofit2.Retrofit

@Suppress("ClassName")
internal object InteractiveSegmentationApiDefinition {
    val instance: Definition<InteractiveSegmentationApi> =  {
        get<Retrofit>(named("RetrofitArtizans")).create(InteractiveSegmentationApi::class.java)
    }
}
