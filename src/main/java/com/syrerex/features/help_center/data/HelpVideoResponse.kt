/*
 * Holds help videos keyed by string under results; @Keep stops shrinking from renaming or removing
 * it.
 */
package com.syrerex.features.help_center.data

import androidx.annotation.Keep
import com.syrerex.features.help_center.data.model.HelpVideo

@Keep
internal data class HelpVideoResponse(internal var results: Map<String, HelpVideo>)
