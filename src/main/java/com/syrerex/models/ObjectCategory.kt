/*
 * Enumerates object categories, each with an English label used for lookup, an emoji, a string
 * resource for display and an optional icon resource. fromLabel maps text to an entry and falls
 * back to OBJECT. isAutoPickable rules out watermark and background entries.
 */
package com.syrerex.models

import com.syrerex.editorphotoscamera.R

/**
 * emoji and iconOverride are plain constructor parameters, not properties, so they cannot be read
 * back from an entry.
 */
enum class ObjectCategory(
    val label: String,
    emoji: String,
    val labelRes: Int,
    iconOverride: Int? = null
) {
    WATERMARK("Watermark", "\u2708\uFE0F", R.string.label_watermark),
    OVERLAY("Overlay", "\u2728", R.string.label_overlay),
    BACKGROUND("Background", "\uD83C\uDFDE", R.string.label_background),
    OBJECT("Object", "\u2753", R.string.label_object, R.drawable.ic_cube),
    PERSON("Person", "\uD83D\uDC64", R.string.label_person),
    TEXT("Text", "\uD83C\uDD30", R.string.label_text),
    FRAME("Frame", "\uD83D\uDDBC", R.string.label_frame),
    GRAPHICS("Graphics", "\u2666\uFE0F", R.string.label_graphics),
    PLANE("Plane", "\u2708\uFE0F\uFE0F", R.string.label_plane),
    BICYCLE("Bicycle", "\uD83D\uDEB2\uFE0F", R.string.label_bicycle),
    BOAT("Boat", "\uD83D\uDEA4", R.string.label_boat),
    BOTTLE("Bottle", "\uD83C\uDF7E", R.string.label_bottle),
    BUS("Bus", "\uD83D\uDE8C", R.string.label_bus),
    CAR("Car", "\uD83D\uDE97", R.string.label_car),
    CHAIR("Chair", "\uD83D\uDCBA", R.string.label_chair),
    COW("Cow", "\uD83D\uDC2E", R.string.label_cow),
    DINING_TABLE("Diningtable", "\uD83C\uDF7D", R.string.label_diningtable),
    MOTORBIKE("Motorbike", "\uD83C\uDFCD", R.string.label_motorbike),
    PLANT("Pottedplant", "\uD83D\uDC90", R.string.label_pottedplant),
    SHEEP("Sheep", "\uD83D\uDC11", R.string.label_sheep),
    SOFA("Sofa", "\uD83D\uDECB", R.string.label_sofa),
    TRAIN("Train", "\uD83D\uDE84", R.string.label_train),
    TV_MONITOR("Tvmonitor", "\uD83D\uDDA5", R.string.label_tvmonitor),
    FOOD("Food", "\uD83C\uDF5B", R.string.label_food),
    FRUIT("Fruit", "\uD83C\uDF4E", R.string.label_fruit),
    CLOTHING("Clothing", "\uD83D\uDC55\uFE0F", R.string.label_clothing),
    /**
     * The label is "Shoes", so fromLabel("shoe") does not match this entry and returns OBJECT.
     */
    SHOE("Shoes", "\uD83D\uDC5F", R.string.label_shoes),
    HANDBAG("Handbag", "\uD83D\uDC5C", R.string.label_handbag),
    CAT("Cat", "\uD83D\uDC31", R.string.label_cat),
    BIRD("Bird", "\uD83E\uDD9C", R.string.label_bird),
    DOG("Dog", "\uD83D\uDC36", R.string.label_dog),
    HORSE("Horse", "\uD83D\uDC34", R.string.label_horse),
    ANIMAL("Animal", "\uD83D\uDC36", R.string.label_animal),
    POSTER("Poster", "\uD83C\uDD70", R.string.label_poster),
    DRESS("Dress", "\uD83D\uDC57", R.string.label_dress),
    TOY("Toy", "\uD83E\uDDF8", R.string.label_toy),
    JEWEL("Fashionaccessory", "\uD83D\uDC8D", R.string.label_fashionaccessory),
    JACKET("Jacket", "\uD83E\uDDE5", R.string.label_jacket),
    BOX("Box", "\uD83D\uDCE6", R.string.label_box),
    BUILDING("Building", "\uD83C\uDFE0", R.string.label_building),
    PHONE("Phone", "\uD83D\uDCF1", R.string.label_phone),
    FLOWER("Flower", "\uD83D\uDC90", R.string.label_flower),
    FURNITURE("Furniture", "\uD83E\uDE91", R.string.label_furniture),
    ;

    /**
     * Only WATERMARK and BACKGROUND are excluded, so any entry added later is auto-pickable unless
     * it is listed here.
     */
    fun isAutoPickable(): Boolean = when (this) {
        WATERMARK, BACKGROUND -> false
        else -> true
    }

    companion object {
        /**
         * Scans entries in declaration order and returns the first whose label equals the input
         * ignoring case. For example, "tvmonitor" yields TV_MONITOR, but "Dining Table" yields
         * OBJECT because the label has no space.
         */
        fun fromLabel(label: String?): ObjectCategory {
            if (label == null) return OBJECT
            for (c in values()) {
                if (c.label.equals(label, ignoreCase = true)) {
                    return c
                }
            }
            // Unknown labels fall back to OBJECT, the same as null, rather than failing.
            return OBJECT
        }
    }
}
