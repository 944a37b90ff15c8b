package com.syrerex.features.picker_remote.data.unsplash

import androidx.annotation.Keep

/**
 * One page of an Unsplash photo search. Only the fields the picker shows are read: the image and
 * thumbnail URLs, the author credit and the links (download_location is pinged on a pick).
 */
@Keep
data class UnsplashResponse(internal val results: List<UnsplashPhoto>) {

    @Keep
    data class UnsplashPhoto(
        internal val urls: Urls,
        internal val user: User,
        internal val links: Map<String, String>
    )

    @Keep
    data class Urls(internal val regular: String, internal val thumb: String)

    @Keep
    data class User(internal val name: String, internal val links: UserLinks)

    @Keep
    data class UserLinks(internal val html: String)
}
