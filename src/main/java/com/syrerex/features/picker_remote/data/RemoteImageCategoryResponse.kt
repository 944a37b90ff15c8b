/*
 * Wraps the list of remote image categories as one response.
 */
package com.syrerex.features.picker_remote.data

import androidx.annotation.Keep

@Keep
data class RemoteImageCategoryResponse(
    internal val categories: List<RemoteImageCategory>,
)
