/*
 * Lists the fonts bundled with the app and maps each one to a family name for display and to its
 * asset file name without the extension. Several constants are weights or styles of one family, so
 * they share a display name.
 */
package com.syrerex.models

enum class BundledFont {
    ABRILFATFACE_REGULAR,
    AILERON_REGULAR,
    ANTON_REGULAR,
    ARCHIVO_BLACK_REGULAR,
    AZOSANS_BOLD,
    AZOSANS_REGULAR,
    BAGNARD,
    COOPERHEWITT_MEDIUM,
    GRAVITASONE_REGULAR,
    LATO_BLACK,
    LATO_THIN,
    LEAGUEGOTHIC_ITALIC,
    LIBREBASKERVILLE_REGULAR,
    OPENSANS_BOLD_ITALIC,
    PLAYFAIRDISPLAY_BLACK,
    PLAYFAIRDISPLAY_BLACK_ITALIC,
    POPPINS_REGULAR,
    RIBES_BLACK,
    TERMINALGROTESQUE_OPEN,
    YOUNGSERIF_REGULAR;

    /**
     * Not unique across constants: LATO_THIN and LATO_BLACK both give "Lato", and the two Playfair
     * Display and two Azo Sans entries also collide, so only the constant itself tells weight and
     * style apart.
     */
    val displayName: String get() {
        return when (this) {
            ANTON_REGULAR -> "Anton"
            LATO_THIN -> "Lato"
            LATO_BLACK -> "Lato"
            LIBREBASKERVILLE_REGULAR -> "Libre Baskerville"
            PLAYFAIRDISPLAY_BLACK -> "Playfair Display"
            PLAYFAIRDISPLAY_BLACK_ITALIC -> "Playfair Display"
            LEAGUEGOTHIC_ITALIC -> "League Gothic"
            POPPINS_REGULAR -> "Poppins"
            AZOSANS_REGULAR -> "Azo Sans"
            AZOSANS_BOLD -> "Azo Sans"
            AILERON_REGULAR -> "Aileron"
            ARCHIVO_BLACK_REGULAR -> "Archivo"
            COOPERHEWITT_MEDIUM -> "Cooper Hewitt"
            BAGNARD -> "Bagnard"
            RIBES_BLACK -> "Ribes"
            YOUNGSERIF_REGULAR -> "Young Serif"
            ABRILFATFACE_REGULAR -> "Abril Fatface"
            TERMINALGROTESQUE_OPEN -> "Terminal Grotesque"
            GRAVITASONE_REGULAR -> "Gravitas One"
            OPENSANS_BOLD_ITALIC -> "Open Sans"
        }
    }

    /**
     * Returns the base name only: "Lato-Thin.ttf" splits on "." into ["Lato-Thin", "ttf"] and the
     * first part, "Lato-Thin", is kept. Whether the file is .ttf or .otf is lost, and a name with
     * an extra dot would be cut at its first dot.
     */
    val fileName: String get() {
        return when (this) {
            ANTON_REGULAR -> "Anton-Regular.ttf"
            LATO_THIN -> "Lato-Thin.ttf"
            LATO_BLACK -> "Lato-Black.ttf"
            LIBREBASKERVILLE_REGULAR -> "LibreBaskerville-Regular.ttf"
            PLAYFAIRDISPLAY_BLACK -> "PlayfairDisplay-Black.ttf"
            PLAYFAIRDISPLAY_BLACK_ITALIC -> "PlayfairDisplay-BlackItalic.ttf"
            LEAGUEGOTHIC_ITALIC -> "LeagueGothic-Italic.otf"
            POPPINS_REGULAR -> "Poppins-Regular.ttf"
            AZOSANS_REGULAR -> "AzoSans-Regular.otf"
            AZOSANS_BOLD -> "AzoSans-Bold.otf"
            AILERON_REGULAR -> "Aileron-Regular.otf"
            ARCHIVO_BLACK_REGULAR -> "ArchivoBlack-Regular.ttf"
            COOPERHEWITT_MEDIUM -> "CooperHewitt-Medium.otf"
            BAGNARD -> "Bagnard.otf"
            RIBES_BLACK -> "Ribes-Black.otf"
            YOUNGSERIF_REGULAR -> "YoungSerif-Regular.otf"
            ABRILFATFACE_REGULAR -> "AbrilFatface-Regular.ttf"
            TERMINALGROTESQUE_OPEN -> "TerminalGrotesque-Open.otf"
            GRAVITASONE_REGULAR -> "GravitasOne-Regular.ttf"
            OPENSANS_BOLD_ITALIC -> "OpenSans-BoldItalic.ttf"
        }.split(".").firstOrNull() ?: ""
    }
}
