/*
 * Carries one page of templates: a total count, nullable next and now strings, and a mutable
 * results list.
 */
package com.syrerex.models

import androidx.annotation.Keep

@Keep
data class RemoteUserTemplateResponse(
    internal val count: Int,
    internal val next: String?,
    internal val now: String?,
    internal var results: ArrayList<Template>,
)
