/*
 * Holds an optional LabeledMask, which is null when none is given.
 */
package com.syrerex.features.picker_remote.data

import com.syrerex.models.LabeledMask

class RemoteImageHolder(
    val model: LabeledMask? = null,
)
