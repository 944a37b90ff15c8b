/*
 * Holds a paged reply: a nullable next value, a count and string-keyed template categories.
 */
package com.syrerex.features.home.data

import androidx.annotation.Keep
import com.syrerex.features.home.data.model.RemoteTemplateCategory

@Keep
data class RemoteTemplateResponse(internal val next: String?, internal var count: Int, internal var results: Map<String, RemoteTemplateCategory>)
