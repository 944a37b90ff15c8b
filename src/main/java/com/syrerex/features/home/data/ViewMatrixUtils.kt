package com.syrerex.features.home.data

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import android.util.Patterns
import android.util.Size
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import app.exception.AppException
import app.exception.MagicCodeEmailException
import app.exception.MagicCodeRateLimitException
import app.exception.MagicCodeValidityException
import app.exception.NetworkException
import app.exception.RefundFailedException
import app.imageutil.BitmapUtil
import app.imageutil.MatrixUtil
import app.imageutil.createSolidBitmap
import app.imageutil.dpToPx
import app.imageutil.getScreenHeight
import app.imageutil.getScreenWidth
import app.imageutil.hideKeyboard
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.template_edit.data.action.ActionHandler
import com.syrerex.features.template_edit.data.concept.Concept
import com.syrerex.features.template_edit.data.effects.ValueRange
import com.syrerex.models.LabeledMask
import kotlin.math.atan2

fun MatrixUtil.Companion.createMatrixFromValues(values: ArrayList<Float>): Matrix {
    val matrix = Matrix()

    // The six input values are rearranged into Android's row-major 3x3 matrix layout
    val (a, b, c) = listOf(values[0], values[1], values[2])
    val (d, tx, ty) = listOf(values[3], values[4], values[5])

    // b, c and ty are negated when placed: c goes to MSKEW_X, b to MSKEW_Y. Fewer than six values
    // throws IndexOutOfBoundsException.
    matrix.setValues(
        floatArrayOf(
            a, -c, tx,
            -b, d, -ty,
            0f, 0f, 1f
        )
    )

    return matrix
}

fun Matrix.getRotationDegrees(): Double {
    val values = FloatArray(9)
    getValues(values)
    // For setRotate(30f), MSKEW_X is -sin, so this returns -30. The result lies in (-180, 180].
    val rotationRadians = atan2(values[Matrix.MSKEW_X].toDouble(), values[Matrix.MSCALE_X].toDouble())
    return rotationRadians * (180 / Math.PI)
}

fun Matrix.getScale(): Float {
    // mapRadius(0f) is 0, so this is the mean radius a unit circle maps to; uniform scale s with
    // any rotation gives s.
    return mapRadius(1f) - mapRadius(0f)
}

fun Activity.captureScreenshot(): Bitmap {
    return try {
        val rootView = this.window.decorView.rootView
        // A view with zero width or height makes createBitmap throw, which falls back to the solid
        // bitmap.
        val originalBitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(originalBitmap)
        rootView.draw(canvas)

        // Scale down by 8
        val scale = 8 // Scaling factor
        val scaledWidth = originalBitmap.width / scale
        val scaledHeight = originalBitmap.height / scale

        // A dimension under 8 pixels rounds to 0 and throws here, which also falls back.
        Bitmap.createScaledBitmap(originalBitmap, scaledWidth, scaledHeight, false)
    } catch (e: Exception) {
        // The fallback is a quarter of the screen, not an eighth.
        createSolidBitmap(BitmapUtil,
            getScreenWidth() / 4,
            getScreenHeight() / 4,
            getColor(R.color.background))
    }
}

fun RectF.getCenter(): PointF {
    val x = left + (right - left) / 2
    val y = top + (bottom - top) / 2
    return PointF(x, y)
}

fun RectF.getTransformedBounds(matrix: Matrix, width: Int, height: Int): RectF {
    val corners = getTransformedCorners(matrix, width, height)
    val minX = corners.minOfOrNull { it.x } ?: 0f
    val maxX = corners.maxOfOrNull { it.x } ?: 0f
    val minY = corners.minOfOrNull { it.y } ?: 0f
    val maxY = corners.maxOfOrNull { it.y } ?: 0f
    return RectF(minX, minY, maxX, maxY)
}

fun RectF.getTransformedCorners(matrix: Matrix, width: Int, height: Int): List<PointF> {
    // The receiver holds fractions of width and height. The returned corners are top-left,
    // top-right, bottom-right, bottom-left in unmapped terms.
    val bounds = RectF(
    left * width, top * height, right * width,
    bottom * height
    )
    val points = floatArrayOf(
        bounds.left, bounds.bottom, bounds.right, bounds.bottom,
        bounds.left, bounds.top, bounds.right, bounds.top
    )
    matrix.mapPoints(points)
    return listOf(
        PointF(points[4], points[5]),
        PointF(points[6], points[7]),
        PointF(points[2], points[3]),
        PointF(points[0], points[1])
    )
}

/**
 * Fits by one ratio and centres on the other axis. Example: size 1000x1000, sourceSize 500x250
 * gives widthRatio 2, heightRatio 4; with useWidthAsRatio, scale is -2, so the height branch
 * scales by 4 and shifts x by -500*4/2 + 500 = -500. The size / 2 terms are integer divisions.
 */
fun Concept.createFitMatrix(size: Size, useWidthAsRatio: Boolean = true, shouldCentreCrop: Boolean = false): Matrix {
    val matrix = Matrix()

    val widthRatio = size.width.toFloat() / sourceSize.width
    val heightRatio = size.height.toFloat() / sourceSize.height

    val scale = if (useWidthAsRatio) widthRatio - heightRatio else heightRatio - widthRatio

    if (scale > 0) {
        matrix.setScale(widthRatio, widthRatio)
        if (shouldCentreCrop) matrix.postTranslate(
            0f, -sourceSize.height * widthRatio / 2 + size.height / 2
        )
    } else {
        matrix.setScale(heightRatio, heightRatio)
        matrix.postTranslate(
            -sourceSize.width * heightRatio / 2 + size.width / 2, 0f
        )
    }

    return matrix
}

fun Concept.getTransformedBoundingBox(boundingBox: RectF): RectF {
    // boundingBox must be in the coordinates Concept.transform maps from; the result is the
    // axis-aligned box around the four mapped corners.
    val points = floatArrayOf(
        boundingBox.left, boundingBox.bottom,
        boundingBox.right, boundingBox.bottom,
        boundingBox.left, boundingBox.top,
        boundingBox.right, boundingBox.top
    )
    transform.mapPoints(points)

    val xCoords = arrayOf(points[0], points[2], points[4], points[6])
    val yCoords = arrayOf(points[1], points[3], points[5], points[7])

    val minX = xCoords.minOrNull() ?: 0f
    val maxX = xCoords.maxOrNull() ?: 0f
    val minY = yCoords.minOrNull() ?: 0f
    val maxY = yCoords.maxOrNull() ?: 0f

    return RectF(minX, minY, maxX, maxY)
}

fun ActionHandler.applyBitmapDefaults(
    bitmap: Bitmap,
    labeledMask: LabeledMask,
    inputName: Concept? = null,
    type: LabeledMask.MaskType? = null,
) {
    this.onExport(bitmap, labeledMask, inputName, type)
}

fun isValidEmail(email: String?): Boolean {
    // Null or empty returns false before the pattern runs.
    return !email.isNullOrEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches()
}

fun Activity.getContentView(): View {
    return findViewById(android.R.id.content)
}

fun Activity.isKeyboardVisible(): Boolean {
    val rect = Rect()
    getContentView().getWindowVisibleDisplayFrame(rect)

    val screenHeight = getContentView().height
    // The difference between the content height and the visible frame height is taken as the
    // keyboard height.
    val keypadHeight = screenHeight - rect.height()

    // Consider keyboard visible if its height is more than 50dp
    return keypadHeight > 50f.dpToPx()
}

fun ByteArray.encodeBase64UrlSafe(): String {
    // Uses '-' and '_' instead of '+' and '/', with no '=' padding.
    return Base64.encodeToString(this, Base64.URL_SAFE or Base64.NO_PADDING)
}

fun Activity.hideKeyboard() {
    val currentFocus = currentFocus
    // Focus on any other view type leaves the keyboard as it is.
    if (currentFocus is AppCompatEditText) {
        hideKeyboard(currentFocus)
    }
}

fun Exception.getErrorEmoji(): String {
    val defaultEmoji = "\ud83d\ude14"
    return when (this) {
        is AppException -> when (this) {
            is NetworkException -> "\ud83d\udef0"
            is MagicCodeEmailException,
            is MagicCodeValidityException,
            is MagicCodeRateLimitException,
            is RefundFailedException -> "\ud83d\ude15"
            else -> defaultEmoji
        }
        is com.google.firebase.auth.FirebaseAuthActionCodeException,
        is com.google.firebase.auth.FirebaseAuthException -> "\ud83d\ude15"
        else -> defaultEmoji
    }
}

fun Exception.getErrorMessage(context: Context): String {
    return when (this) {
        is AppException -> when (this) {
            is NetworkException -> context.getString(R.string.error_network)
            is MagicCodeEmailException -> context.getString(R.string.login_error_magic_code_email)
            is MagicCodeValidityException -> context.getString(R.string.login_error_magic_code_validity)
            is MagicCodeRateLimitException -> context.getString(R.string.login_error_magic_code_rate_limit_exceeded)
            is RefundFailedException -> context.getString(R.string.help_center_refund_failed)
            else -> context.getString(R.string.generic_error_message)
        }
        is com.google.firebase.auth.FirebaseAuthActionCodeException -> context.getString(R.string.login_error_link)
        is com.google.firebase.auth.FirebaseAuthException -> context.getString(R.string.login_error_unknown)
        else -> context.getString(R.string.generic_error_message)
    }
}

/**
 * Parses this string in the format "R G B A" (e.g., "0 0 1 0.5") and returns a Color object.
 *
 * @return A Color object if the string is in the correct format, otherwise Color.BLACK.
 */
fun String.parseColorString(): Color {
    // The string is split on single spaces, so any extra space changes the count and yields black.
    // A part that is not a number throws NumberFormatException.
    val parts = split(" ")
    return if (parts.size == 4) {
        val r = parts[0].toFloat()
        val g = parts[1].toFloat()
        val b = parts[2].toFloat()
        val a = parts[3].toFloat()
        Color.valueOf(r, g, b, a)
    } else {
        Color.valueOf(Color.BLACK)
    }
}

/**
 * Converts this hex color string (e.g., "#FF0000FF") to an Android color integer.
 * It should start with '#' and be in the format #RRGGBBAA.
 *
 * @return The Android color integer. If the input string is invalid, returns black color (0xFF000000).
 */
fun String.hexToColor(): Int {
    // Drop the first character, expected to be '#'
    val cleanHex = drop(1)

    // Check for valid hex color format
    if (cleanHex.length != 8) {
        return Color.BLACK
    }

    // Extract individual color components
    val colorString = "#" +
            cleanHex.substring(6, 8) + // Alpha Transparency
            cleanHex.substring(0, 2) + // Red
            cleanHex.substring(2, 4) + // Green
            cleanHex.substring(4, 6)   // Blue

    // Parse and return the color integer
    return Color.parseColor(colorString)
}

/**
 * Converts a color integer to a hex color string.
 *
 * @return The hex color string in the format #RRGGBBAA. For example, returns "#ff0000ff" for opaque red.
 */
fun Int.toHexColorString(): String {
    if (this == Color.TRANSPARENT) return "#00000000"

    // toHexString gives AARRGGBB without leading zeros, so padding restores them for small alpha.
    // Example: 0xFF00FF00 becomes "ff00ff00" and then "#00ff00ff".
    val hexString = Integer.toHexString(this).padStart(8, '0')
    val transparency = hexString.substring(0, 2)
    val colorWithoutTransparency = hexString.replaceRange(0, 2, "")
    return "#${colorWithoutTransparency}${transparency}"
}

/**
 * Interpolates a value between two ranges.
 *
 * @param x The input value to interpolate.
 * @param from The [ValueRange] to interpolate from.
 * @param to The [ValueRange] to interpolate to.
 * @return The interpolated value within the 'to' range.
 */
fun interpolateValue(x: Float, from: ValueRange, to: ValueRange): Float {
    // Determine the segment of the input range
    val (p_a, p_b) = if (x < from.identity && from.identity != from.min || from.max == from.identity) {
        from.min to from.identity
    } else {
        from.identity to from.max
    }

    // Determine the corresponding segment of the output range
    val (q_a, q_b) = if (x < from.identity && from.identity != from.min || from.max == from.identity) {
        to.min to to.identity
    } else {
        to.identity to to.max
    }

    // Perform linear interpolation
    return q_a + (x - p_a) * (q_b - q_a) / (p_b - p_a)
}
