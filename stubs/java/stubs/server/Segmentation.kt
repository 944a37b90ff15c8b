/*
 * Stands in for the segmentation service (api.segmentation.example): /v1/mask and
 * /v1/interactive_segmentation compute a cut-out mask from the uploaded picture, white where the
 * subject is and black elsewhere, by separating the subject from the colour of the picture's (or
 * the box's) border. Part of LocalServices.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Rectangle
import java.awt.geom.Path2D
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.ArrayDeque
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.sqrt

/**
 * Answers two JSON endpoints, and both require a caller uid and a parseable JSON body. Each builds
 * a grey mask by flood-filling the background inward from the border of the whole picture or of a
 * box. The interactive endpoint also keeps each picture under its uuid so that later calls can
 * omit it. It then paints white and black strokes over the mask before returning it as base64 PNG.
 */
internal class Segmentation {

    /** The pictures of the interactive sessions, by their uuid: the app sends each only once. */
    private val sessionImages = HashMap<String, BufferedImage>()

    fun route(call: Call): Reply? = when (call.path) {
        "/v1/mask" -> withUser(call) { mask(it) }
        "/v1/interactive_segmentation" -> withUser(call) { interactive(it) }
        else -> null
    }

    private fun withUser(call: Call, answer: (JsonObject) -> Reply): Reply {
        if (call.uid == null) return Reply.error(401, "A Firebase ID token is required.")
        val body = runCatching { JsonParser.parseString(call.body).asJsonObject }.getOrNull()
            ?: return Reply.error(400, "A JSON body is required.")
        return answer(body)
    }

    private fun mask(body: JsonObject): Reply {
        val image = decode(body.string("b64_img")) ?: return Reply.error(400, "b64_img is not a picture.")
        val mask = subjectMask(image, Rectangle(0, 0, image.width, image.height))
        val label = when (body.string("model_type")) {
            "human" -> "Person"
            "graphics" -> "Graphics"
            else -> "Object"
        }
        return Reply.json(mapOf("b64_mask" to encode(mask), "label" to label, "raw_label" to label.lowercase()))
    }

    /**
     * bbox is [top, left, height, width] and the strokes' points [y, x], all as fractions of the
     * picture; a stroke's size is its width as a fraction of the picture's width.
     */
    private fun interactive(body: JsonObject): Reply {
        val uuid = body.string("uuid")
        val image = decode(body.string("b64_img"))?.also { if (uuid != null) synchronized(sessionImages) { sessionImages[uuid] = it } }
            ?: uuid?.let { synchronized(sessionImages) { sessionImages[it] } }
            ?: return Reply.json(mapOf("b64_mask" to null, "no_image" to true))
        val w = image.width
        val h = image.height
        val box = body.getAsJsonArray("bbox")?.map { it.asFloat }?.takeIf { it.size == 4 } ?: listOf(0f, 0f, 1f, 1f)
        val area = Rectangle((box[1] * w).toInt(), (box[0] * h).toInt(), (box[3] * w).toInt(), (box[2] * h).toInt())
            .intersection(Rectangle(0, 0, w, h))
        val mask = subjectMask(image, area)
        val graphics = mask.createGraphics()
        for ((key, color) in listOf("positive" to Color.WHITE, "negative" to Color.BLACK)) {
            body.getAsJsonArray(key)?.forEach { stroke ->
                val points = stroke.asJsonObject.getAsJsonArray("points").map { p -> p.asJsonArray.let { it[1].asFloat * w to it[0].asFloat * h } }
                if (points.isEmpty()) return@forEach
                val path = Path2D.Float().apply {
                    moveTo(points[0].first, points[0].second)
                    points.forEach { lineTo(it.first, it.second) }
                }
                graphics.color = color
                graphics.stroke = BasicStroke(stroke.asJsonObject["size"].asFloat * w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                graphics.draw(path)
            }
        }
        graphics.dispose()
        return Reply.json(mapOf("b64_mask" to encode(mask), "no_image" to false))
    }

    /**
     * The background is what joins the border of [area] through pixels close to the border's mean
     * colour, or close to a neighbour already found to be background (a gradient); the rest of the
     * area is the subject.
     */
    private fun subjectMask(image: BufferedImage, area: Rectangle): BufferedImage {
        val mask = BufferedImage(image.width, image.height, BufferedImage.TYPE_BYTE_GRAY)
        if (area.isEmpty) return mask
        val border = ArrayList<Int>()
        for (x in area.x until area.x + area.width) {
            border += area.y * image.width + x
            border += (area.y + area.height - 1) * image.width + x
        }
        for (y in area.y until area.y + area.height) {
            border += y * image.width + area.x
            border += y * image.width + area.x + area.width - 1
        }
        val rgb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        val mean = IntArray(3) { channel -> border.sumOf { (rgb[it] shr (16 - 8 * channel)) and 0xFF } / border.size }
        val meanColor = (mean[0] shl 16) or (mean[1] shl 8) or mean[2]
        val tolerance = MEAN_TOLERANCE + border.map { distance(rgb[it], meanColor) }.average()
        val background = BooleanArray(rgb.size)
        val queue = ArrayDeque<Int>()
        for (i in border) {
            if (!background[i] && distance(rgb[i], meanColor) <= tolerance) {
                background[i] = true
                queue += i
            }
        }
        while (queue.isNotEmpty()) {
            val i = queue.poll()
            val x = i % image.width
            val y = i / image.width
            for ((nx, ny) in listOf(x - 1 to y, x + 1 to y, x to y - 1, x to y + 1)) {
                if (!area.contains(nx, ny)) continue
                val n = ny * image.width + nx
                if (!background[n] && (distance(rgb[n], meanColor) <= tolerance || distance(rgb[n], rgb[i]) <= STEP_TOLERANCE)) {
                    background[n] = true
                    queue += n
                }
            }
        }
        val raster = mask.raster
        for (y in area.y until area.y + area.height) {
            for (x in area.x until area.x + area.width) {
                if (!background[y * image.width + x]) raster.setSample(x, y, 0, 255)
            }
        }
        return mask
    }

    private fun distance(a: Int, b: Int): Double {
        val dr = ((a shr 16) and 0xFF) - ((b shr 16) and 0xFF)
        val dg = ((a shr 8) and 0xFF) - ((b shr 8) and 0xFF)
        val db = (a and 0xFF) - (b and 0xFF)
        return sqrt((dr * dr + dg * dg + db * db).toDouble())
    }

    private fun decode(base64: String?): BufferedImage? {
        if (base64.isNullOrEmpty()) return null
        return runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(base64))) }.getOrNull()
    }

    private fun encode(mask: BufferedImage): String =
        Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray())

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { !it.isJsonNull }?.asString

    companion object {
        const val MEAN_TOLERANCE = 30.0
        const val STEP_TOLERANCE = 12.0
    }
}
