/*
 * Stands in for the Pixabay and Unsplash image searches (pixabay.com/api, api.unsplash.com
 * search/photos and the download ping), the fonts backend (www.fonts-backend.example/gfonts, with
 * the rendered previews of assets.example) and the CDNs (/v1/assets-cached.zip|jpg?path=), on the
 * images, fonts and bucket files in stubs/data/services. Part of LocalServices.
 */
package stubs.server

import com.google.gson.JsonParser
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/**
 * Serves image searches, font lists, font files, rendered font previews and CDN files from JSON
 * catalogues and folders that are read once at construction. route picks a handler by path, or
 * returns null for paths this class does not serve. Download counts and rendered previews are kept
 * in maps that are locked on each use.
 */
internal class Media(private val baseUrl: String, dataDirectory: File) {

    private class Picture(
        val id: Int, val file: File, val tags: String, val description: String, val user: String,
        val transparent: Boolean, val width: Int, val height: Int
    ) {
        val slug = file.nameWithoutExtension
        val type = if (file.extension == "png") "png" else "jpg"

        /** Every word of the query is in the tags or the description. */
        fun matches(query: String) = query.lowercase().split(Regex("[\\s+,]+")).filter { it.isNotEmpty() }
            .all { "$tags $description".lowercase().contains(it) }
    }

    private class FontEntry(val family: String, val file: File, val category: String, val subsets: List<String>, val popularity: Int, val trending: Int) {
        /** The name the app asks the rendered preview for (GoogleFontMetadata.name). */
        val name = family.replace(" ", "") + "-Regular"
    }

    // The CDN serves what the Storage replacement's default bucket is seeded with.
    private val bucket = File(dataDirectory, "../storage/default")
    private val imagesDirectory = File(dataDirectory, "images")
    private val fontsDirectory = File(dataDirectory, "fonts")
    private val pictures = JsonParser.parseString(File(dataDirectory, "images.json").readText()).asJsonObject
        .getAsJsonArray("images").map { it.asJsonObject }.map {
            val file = File(imagesDirectory, it["file"].asString)
            val image = ImageIO.read(file)
            Picture(it["id"].asInt, file, it["tags"].asString, it["description"].asString, it["user"].asString,
                it["transparent"].asBoolean, image.width, image.height)
        }
    private val fonts = JsonParser.parseString(File(dataDirectory, "fonts.json").readText()).asJsonObject
        .getAsJsonArray("fonts").map { it.asJsonObject }.map { font ->
            FontEntry(font["family"].asString, File(fontsDirectory, font["file"].asString), font["category"].asString,
                font.getAsJsonArray("subsets").map { it.asString }, font["popularity"].asInt, font["trending"].asInt)
        }
    private val downloads = HashMap<String, Int>()
    private val renderedPreviews = HashMap<String, ByteArray>()

    fun route(call: Call): Reply? {
        val path = call.path
        return when {
            path == "/api" || path == "/api/" -> pixabay(call)
            path == "/search/photos" -> unsplashSearch(call)
            path.startsWith("/photos/") && path.endsWith("/download") ->
                unsplashDownload(call, path.removePrefix("/photos/").removeSuffix("/download"))
            path.startsWith("/images/") -> image(call, path.removePrefix("/images/"))
            path == "/gfonts/webfonts-popular.json" -> fontList(fonts.sortedBy { it.popularity })
            path == "/gfonts/webfonts-trending.json" -> fontList(fonts.sortedBy { it.trending })
            path.startsWith("/gfonts/files/") ->
                Reply.fileUnder(fontsDirectory, path.removePrefix("/gfonts/files/"))?.let { Reply.file(it, "font/ttf") }
                    ?: Reply.error(404, "Not found.")
            path.startsWith("/gfonts/rendered/") && path.endsWith(".png") ->
                renderedPreview(path.removePrefix("/gfonts/rendered/").removeSuffix(".png"))
            path == "/v1/assets-cached.zip" ->
                Reply.fileUnder(bucket, call.query["path"])?.takeIf { it.extension == "zip" }?.let { Reply.file(it, "application/zip") }
                    ?: Reply.error(404, "Not found.")
            path == "/v1/assets-cached.jpg" -> cachedJpg(call.query["path"])
            else -> null
        }
    }

    /** Pixabay: q over tags and descriptions, colors=transparent for pictures with alpha, paged. */
    private fun pixabay(call: Call): Reply {
        if (call.query["key"].isNullOrEmpty()) return Reply(400, "text/plain", "[ERROR 400] \"key\" is required.".toByteArray())
        // Of the colors values, only transparent has any effect here. Pixabay also filters by
        // colour names such as red, but this code ignores them and returns every match. It also
        // ignores image_type, order and the other Pixabay filters.
        val transparentOnly = call.query["colors"]?.split(",")?.contains("transparent") == true
        val found = pictures.filter { (!transparentOnly || it.transparent) && it.matches(call.query["q"].orEmpty()) }
        val page = page(found, call.int("page") ?: 1, (call.int("per_page") ?: 20).coerceIn(3, 200))
            ?: return Reply(400, "text/plain", "[ERROR 400] \"page\" is out of valid range.".toByteArray())
        val hits = page.map {
            mapOf(
                "id" to it.id, "pageURL" to "$baseUrl/images/${it.file.name}", "type" to if (it.transparent) "illustration" else "photo",
                "tags" to it.tags, "previewURL" to "$baseUrl/images/${it.file.name}?w=150",
                "webformatURL" to "$baseUrl/images/${it.file.name}?w=640", "largeImageURL" to "$baseUrl/images/${it.file.name}",
                "imageWidth" to it.width, "imageHeight" to it.height, "user" to it.user
            )
        }
        // totalHits is always the full match count here, whereas Pixabay caps totalHits at the
        // number of hits its API will page through, which is 500 by default.
        return Reply.json(mapOf("total" to found.size, "totalHits" to found.size, "hits" to hits))
    }

    /** Unsplash: photos (no transparent pictures) matching query, paged; needs a Client-ID. */
    private fun unsplashSearch(call: Call): Reply {
        if (!hasClientId(call)) return Reply.json(mapOf("errors" to listOf("OAuth error: The access token is invalid")), 401)
        val query = call.query["query"]
        if (query.isNullOrBlank()) return Reply.json(mapOf("errors" to listOf("query is missing")), 400)
        val perPage = (call.int("per_page") ?: 10).coerceIn(1, 30)
        // Unsplash's order_by, color and orientation parameters are not read here, so results keep
        // the catalogue's order.
        val found = pictures.filter { !it.transparent && it.matches(query) }
        val results = (page(found, call.int("page") ?: 1, perPage) ?: emptyList()).map {
            val image = "$baseUrl/images/${it.file.name}"
            val username = it.user.lowercase().replace(" ", "_")
            mapOf(
                "id" to it.slug, "width" to it.width, "height" to it.height, "description" to it.description,
                "alt_description" to it.description,
                "urls" to mapOf("raw" to image, "full" to image, "regular" to "$image?w=1080", "small" to "$image?w=400", "thumb" to "$image?w=200"),
                "links" to mapOf(
                    "self" to "$baseUrl/photos/${it.slug}", "html" to "$baseUrl/photos/${it.slug}", "download" to image,
                    "download_location" to "$baseUrl/photos/${it.slug}/download"
                ),
                "user" to mapOf("username" to username, "name" to it.user, "links" to mapOf("html" to "$baseUrl/@$username"))
            )
        }
        return Reply.json(mapOf("total" to found.size, "total_pages" to (found.size + perPage - 1) / perPage, "results" to results))
    }

    /** The download ping: counts the download and answers the picture's URL. */
    private fun unsplashDownload(call: Call, id: String): Reply {
        if (!hasClientId(call)) return Reply.json(mapOf("errors" to listOf("OAuth error: The access token is invalid")), 401)
        val picture = pictures.firstOrNull { it.slug == id && !it.transparent } ?: return Reply.error(404, "Not found.")
        synchronized(downloads) { downloads[id] = (downloads[id] ?: 0) + 1 }
        return Reply.json(mapOf("url" to "$baseUrl/images/${picture.file.name}"))
    }

    fun downloads(id: String): Int = synchronized(downloads) { downloads[id] ?: 0 }

    private fun hasClientId(call: Call) =
        call.header("Authorization")?.startsWith("Client-ID ") == true || !call.query["client_id"].isNullOrEmpty()

    /** A page (from 1) of the list, or null past its end. */
    private fun <T> page(list: List<T>, page: Int, size: Int): List<T>? {
        val from = (page - 1) * size
        if (page < 1 || page > 1 && from >= list.size) return null
        return list.subList(from, minOf(from + size, list.size))
    }

    /** A search picture, scaled down to w pixels wide when asked. */
    private fun image(call: Call, name: String): Reply {
        val picture = pictures.firstOrNull { it.file.name == name } ?: return Reply.error(404, "Not found.")
        val width = call.int("w")?.takeIf { it in 1 until picture.width }
            ?: return Reply.file(picture.file, "image/${if (picture.type == "png") "png" else "jpeg"}")
        val source = ImageIO.read(picture.file)
        val height = maxOf(1, picture.height * width / picture.width)
        val type = if (picture.type == "png") BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val scaled = BufferedImage(width, height, type)
        scaled.createGraphics().apply {
            setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
            drawImage(source, 0, 0, width, height, null)
            dispose()
        }
        return Reply(200, "image/${if (picture.type == "png") "png" else "jpeg"}", bytes(scaled, picture.type))
    }

    /** A bucket file as a JPEG: JPEG files as they are, other pictures over white. */
    private fun cachedJpg(path: String?): Reply {
        val file = Reply.fileUnder(bucket, path) ?: return Reply.error(404, "Not found.")
        if (file.extension.lowercase() in setOf("jpg", "jpeg")) return Reply.file(file, "image/jpeg")
        val source = ImageIO.read(file) ?: return Reply.error(404, "Not a picture.")
        val flat = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
        flat.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, source.width, source.height)
            drawImage(source, 0, 0, null)
            dispose()
        }
        return Reply(200, "image/jpeg", bytes(flat, "jpg"))
    }

    private fun fontList(list: List<FontEntry>): Reply = Reply.json(mapOf(
        "kind" to "webfonts#webfontList",
        "items" to list.map {
            // Each family lists only a regular variant with a single file, whereas the Google
            // Fonts webfont list gives a family all of its variants and their files.
            mapOf(
                "kind" to "webfonts#webfont", "family" to it.family, "category" to it.category, "variants" to listOf("regular"),
                "subsets" to it.subsets, "files" to mapOf("regular" to "$baseUrl/gfonts/files/${it.file.name}")
            )
        }
    ))

    /** The font's family name drawn in the font, black on transparent. */
    private fun renderedPreview(name: String): Reply {
        val font = fonts.firstOrNull { it.name == name } ?: return Reply.error(404, "Not found.")
        val png = synchronized(renderedPreviews) {
            renderedPreviews.getOrPut(name) {
                val awtFont = Font.createFont(Font.TRUETYPE_FONT, font.file).deriveFont(PREVIEW_SIZE)
                val scratch = BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics()
                val metrics = scratch.getFontMetrics(awtFont)
                scratch.dispose()
                val image = BufferedImage(metrics.stringWidth(font.family) + 8, metrics.height + 8, BufferedImage.TYPE_INT_ARGB)
                image.createGraphics().apply {
                    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    this.font = awtFont
                    color = Color.BLACK
                    drawString(font.family, 4, 4 + metrics.ascent)
                    dispose()
                }
                bytes(image, "png")
            }
        }
        return Reply(200, "image/png", png)
    }

    private fun bytes(image: BufferedImage, format: String): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()

    companion object {
        const val PREVIEW_SIZE = 40f
    }
}
