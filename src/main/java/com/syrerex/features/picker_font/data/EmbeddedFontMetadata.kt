/*
 * Font bundled with the app, built from name and family, whose source always reports "embedded".
 */
package com.syrerex.features.picker_font.data

import androidx.annotation.Keep

@Keep
class EmbeddedFontMetadata(
    name: String,
    familyName: String
) : PhotoRoomFont(name, familyName) {

    override val source: String
        get() = FontSource.EMBEDDED.toString()

    companion object
}
