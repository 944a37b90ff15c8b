package app.template.sync

import com.syrerex.features.picker_font.data.PhotoRoomFont
import java.util.function.Predicate

/**
 * Matches a stored font with the same name and family as font, the pair that identifies a
 * favourite.
 */
class FontMatchPredicate(private val font: PhotoRoomFont) : Predicate<PhotoRoomFont> {
    override fun test(other: PhotoRoomFont): Boolean =
        other.name == font.name && other.familyName == font.familyName
}
