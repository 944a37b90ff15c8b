/*
 * Pairs an action name with a mutable map of attribute values keyed by string.
 */
package com.syrerex.models

import androidx.annotation.Keep

@Keep
data class CodedAction(
    var name: String,
    var attributes: HashMap<String, Any>
)
