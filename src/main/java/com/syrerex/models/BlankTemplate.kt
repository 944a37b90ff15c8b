/*
 * Defines a fixed catalogue of blank canvas presets, each with an id, a string resource for its
 * label, pixel dimensions and an icon given as an optional drawable resource plus a name string.
 * Callers list the presets through getAll and turn a chosen one into an empty Template through
 * createTemplate, which sizes the canvas and copies the custom and pro flags. The presets are
 * single shared objects in the companion, and each Template keeps a reference back to its preset,
 * so changing a preset's mutable fields reaches every template built from it.
 */
package com.syrerex.models

import android.util.Size

import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.annotation.StringRes

import com.syrerex.editorphotoscamera.R

/**
 * Every field is a var, so a preset can be altered after creation; width and height default to 0,
 * which gives a 0 by 0 canvas when a caller leaves them out.
 */
@Keep
data class BlankTemplate(
    var id: String,
    @StringRes
    var name: Int,
    var width: Int = 0,
    var height: Int = 0,
    @DrawableRes
    var logo: Int? = null,
    var logoName: String = "",
    var isCustom: Boolean = false,
    var isPro: Boolean = false
) {

    /**
     * Starts a Template with an empty, mutable element list and a Size taken straight from the
     * preset, for example 1080 by 1920 for igStory.
     */
    fun createTemplate() = Template(mutableListOf(), Size(width, height)).apply {
        isBlank = true
        // Inside apply, the bare names resolve to the Template's own properties, so the labelled
        // this is what reads the preset's flags; without the label each property would be assigned
        // to itself.
        isCustom = this@BlankTemplate.isCustom
        isPro = this@BlankTemplate.isPro
        // Stores a reference to the preset object itself, not a copy of it.
        blankTemplate = this@BlankTemplate
    }

    companion object {

        /**
         * Builds a new list on each call, in a display order that differs from declaration order
         * and puts custom first. Because this is a function and not a property declared above the
         * presets, it reads the private vals only after the companion has finished initialising
         * them.
         */
        fun getAll(): List<BlankTemplate> = listOf(
            custom,
            landscape, portait, square,
            igStory, igPost,
            ytCoverThumbnail, ytChannelArt,
            fbCover, fbPost,
            pinterest,
            linkedinBanner, linkedinProfilePic,
            waSticker,
            ebay, poshmark, etsy, depop, mercari, amazon,
            shopifyLandscape, shopifyPortrait, shopifySquare
        )

        /**
         * Sizes repeat across presets, such as 1080 by 1080 for igPost, poshmark and mercari, but
         * each id is distinct, so the id is what tells presets apart.
         */
        private val landscape = BlankTemplate(
            "format.landscape", R.string.format_landscape,
            2016, 1512,
            R.drawable.ic_blank_landscape, "iconBlankLandscape"
        )

        private val portait = BlankTemplate(
            "format.portrait", R.string.format_portrait,
            1512, 2016,
            R.drawable.ic_blank_portrait, "iconBlankPortrait"
        )

        private val square = BlankTemplate(
            "format.square", R.string.format_square,
            1512, 1512,
            R.drawable.ic_blank_square, "iconBlankSquare"
        )

        private val igStory = BlankTemplate(
            "format.instagram_story", R.string.format_instagram_story,
            1080, 1920,
            R.drawable.ic_blank_instagram, "iconBlankInstagram"
        )

        private val igPost = BlankTemplate(
            "format.instagram_post", R.string.format_instagram_post,
            1080, 1080,
            R.drawable.ic_blank_instagram, "iconBlankInstagram"
        )

        private val ytCoverThumbnail = BlankTemplate(
            "format.youtube_cover", R.string.format_youtube_cover,
            1280, 720,
            R.drawable.ic_blank_youtube, "iconBlankYoutube"
        )

        private val ytChannelArt = BlankTemplate(
            "format.youtube_channel_art", R.string.format_youtube_channel_art,
            2560, 1440,
            R.drawable.ic_blank_youtube, "iconBlankYoutube"
        )

        /**
         * fbCover and linkedinBanner share 820 by 312 but differ in id, name and icon.
         */
        private val fbCover = BlankTemplate(
            "format.facebook_cover", R.string.format_facebook_cover,
            820, 312,
            R.drawable.ic_blank_facebook, "iconBlankFacebook"
        )

        private val fbPost = BlankTemplate(
            "format.facebook_post", R.string.format_facebook_post,
            1200, 628,
            R.drawable.ic_blank_facebook, "iconBlankFacebook"
        )

        private val linkedinBanner = BlankTemplate(
            "format.linkedin_banner", R.string.format_linkedin_banner,
            820, 312,
            R.drawable.ic_blank_linkedin,
            "iconBlankLinkedin"
        )

        private val linkedinProfilePic = BlankTemplate(
            "format.linkedin_profile", R.string.format_linkedin_profile,
            800, 800,
            R.drawable.ic_blank_linkedin,
            "iconBlankLinkedin"
        )

        /**
         * This is the only preset with a null drawable, so for it callers have just the icon name
         * string.
         */
        private val waSticker = BlankTemplate(
            "format.whatsapp", R.string.format_whatsapp,
            512, 512,
            null, "iconBlankWhatsapp"
        )

        private val ebay = BlankTemplate(
            "format.ebay", R.string.format_ebay,
            1600, 1600,
            R.drawable.ic_blank_ebay, "iconBlankEbay"
        )

        private val poshmark = BlankTemplate(
            "format.poshmark", R.string.format_poshmark,
            1080, 1080,
            R.drawable.ic_blank_poshmark, "iconBlankPoshmark"
        )

        private val depop = BlankTemplate(
            "format.depop", R.string.format_depop,
            1280, 1280,
            R.drawable.ic_blank_depop,
            "iconBlankDepop"
        )

        private val mercari = BlankTemplate(
            "format.mercari", R.string.format_mercari,
            1080, 1080,
            R.drawable.ic_blank_mercari,
            "iconBlankMercari"
        )

        private val etsy = BlankTemplate(
            "format.etsy", R.string.format_etsy,
            2000, 2000,
            R.drawable.ic_blank_etsy,
            "iconBlankEtsy"
        )

        private val amazon = BlankTemplate(
            "format.amazon", R.string.format_amazon,
            2000, 2000,
            R.drawable.ic_blank_amazon,
            "iconBlankAmazon"
        )

        private val pinterest = BlankTemplate(
            "format.pinterest", R.string.format_pinterest,
            735, 1102, R.drawable.ic_blank_pinterest, "iconBlankPinterest"
        )

        private val shopifySquare = BlankTemplate(
            "format.shopify.square", R.string.format_shopify_square,
            2048, 2048,
            R.drawable.ic_blank_shopify,
            "iconBlankShopify"
        )

        private val shopifyPortrait = BlankTemplate(
            "format.shopify.portrait", R.string.format_shopify_portrait,
            1600, 2000,
            R.drawable.ic_blank_shopify,
            "iconBlankShopify"
        )
        private val shopifyLandscape = BlankTemplate(
            "format.shopify.landscape", R.string.format_shopify_landscape,
            2000, 1800,
            R.drawable.ic_blank_shopify,
            "iconBlankShopify"
        )

        /**
         * Passes true positionally for both isCustom and isPro, the only preset to do so; its 1920
         * by 1920 size becomes the canvas size when a template is created from it.
         */
        private val custom = BlankTemplate(
            "format.custom", R.string.format_custom,
            1920, 1920,
            R.drawable.ic_blank_custom,
            "iconBlankCustom", true, true
        )
    }
}
