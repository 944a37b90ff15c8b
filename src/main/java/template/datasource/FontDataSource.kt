/*
 * Loads font lists and typefaces for a font picker. Two methods fetch popular and trending Google
 * font metadata through the injected API, and getTypefaceAsync turns a font into a Typeface. A
 * Google font is downloaded into a "fonts" folder under the app cache, first as a temp file that
 * is then moved into place, so later calls reuse the cached file. Embedded fonts are matched by
 * name prefix among the asset files under "fonts". Failed lookups fall back to the bundled
 * azo_sans_regular resource.
 */
package template.datasource

import android.content.Context
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.syrerex.editorphotoscamera.R
import com.syrerex.features.picker_font.data.GoogleFontMetadata
import com.syrerex.features.picker_font.data.PhotoRoomFont
import com.syrerex.features.picker_font.data.remote.GoogleFontApi
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

class FontDataSource(
    private val context: Context,
    private val googleFontRetrofitDataSource: GoogleFontApi,
) {

    /**
     * coroutineScope does not return until its child async finishes, so the returned Deferred is
     * already complete and the network call happens before this function returns.
     */
    suspend fun getPopularFontsAsync(): Deferred<List<GoogleFontMetadata>> {
        return coroutineScope {
            async { googleFontRetrofitDataSource.getPopularFonts().items }
        }
    }

    /**
     * Like getPopularFontsAsync, the returned Deferred is already complete when the caller gets
     * it.
     */
    suspend fun getTrendingFontsAsync(): Deferred<List<GoogleFontMetadata>> {
        return coroutineScope {
            async { googleFontRetrofitDataSource.getTrendingFonts().items }
        }
    }

    /**
     * Picks a loader by comparing font.source with the string form of each FontSource value; a
     * source that matches neither branch gets the default font.
     */
    suspend fun getTypefaceAsync(font: PhotoRoomFont): Deferred<Typeface?> = withContext(Dispatchers.IO) {
        async {
            when (font.source) {
                PhotoRoomFont.FontSource.GOOGLE_FONT.toString() -> {
                    // A font marked as a Google font that is not GoogleFontMetadata has no file
                    // URLs, so it gets the default font.
                    val googleFontMetadata = font as? GoogleFontMetadata ?: return@async ResourcesCompat.getFont(context, R.font.azo_sans_regular)
                    val typefaceFile = withContext(Dispatchers.IO) {
                        async {
                            // Prefers "regular", else the first variant: ["700","regular"] gives
                            // "regular", ["300","700"] gives "300"; an empty list yields null, so
                            // nothing is downloaded.
                            val variant = googleFontMetadata.variants.takeIf { it.isNotEmpty() }
                                ?.let { if (it.contains("regular")) "regular" else it.first() }
                                ?: return@async null
                            val cacheDir = File(context.cacheDir, "fonts").apply {
                                if (exists().not()) {
                                    mkdirs()
                                }
                            }
                            val outputDir = File(cacheDir, googleFontMetadata.familyName)
                            // A cached file with nonzero length is reused without any network
                            // call; a zero-length file is treated as missing and downloaded again.
                            if (outputDir.exists() && outputDir.length() > 0) return@async outputDir

                            //Work with a temp file
                            val cacheTempDir = File(context.cacheDir, "fonts_temp").apply {
                                if (exists().not()) {
                                    mkdirs()
                                }
                            }
                            // The temp file is deleted and recreated empty on every call, so
                            // leftovers from an earlier failed download are not reused.
                            val tempOutputDir = File(cacheTempDir, googleFontMetadata.familyName).apply {
                                if (exists()) {
                                    delete()
                                }
                                createNewFile()
                            }
                            var downloadedFile: File? = null
                            try {
                                // We get the input Stream from the font URL
                                googleFontMetadata.files[variant]?.let { urlString ->
                                    val okHttpClient = OkHttpClient.Builder().connectTimeout(120, TimeUnit.SECONDS).readTimeout(120, TimeUnit.SECONDS).writeTimeout(120, TimeUnit.SECONDS).build()
                                    val request = Request.Builder().url(urlString).build()
                                    // execute() blocks the thread, which is why this work runs on
                                    // Dispatchers.IO.
                                    val response: Response = okHttpClient.newCall(request).execute()
                                    response.use {
                                    if (response.isSuccessful) {
                                        response.body?.let { responseBody: ResponseBody ->
                                            val input: InputStream = responseBody.source().inputStream()
                                            // If we got it we copy it in a temp file
                                            FileOutputStream(tempOutputDir).use { output: FileOutputStream ->
                                                input.copyTo(output, 4096)
                                            }
                                            // Now we can rename the temp file to the real file name
                                            if (outputDir.exists().not()) {
                                                outputDir.createNewFile()
                                            }
                                            // Writing to the temp file and then moving it means
                                            // the length check above never sees a half-written
                                            // download as a valid cache entry.
                                            Files.move(tempOutputDir.toPath(), outputDir.toPath(), StandardCopyOption.ATOMIC_MOVE)
                                            // downloadedFile stays null when the variant has no
                                            // URL, the response fails, the body is null or an
                                            // exception is thrown.
                                            downloadedFile = outputDir
                                        }
                                    }
                                    }
                                }
                            } catch (e: Exception) {
                                // Errors are logged and swallowed; the null result leads to the
                                // default font below.
                                timber.log.Timber.e("Fail to get font: ${googleFontMetadata.name}: ${e.message}")
                            }
                            return@async downloadedFile
                        }
                    }.await()
                    typefaceFile?.let {
                        try {
                            return@async Typeface.createFromFile(it.absolutePath)
                        } catch (e: Exception) {
                            timber.log.Timber.e("Typeface error for ${font.name}: ${e.message}")
                            // Deleting a file that cannot be parsed forces a fresh download next
                            // time instead of reusing the bad cache entry.
                            it.delete()
                            return@async ResourcesCompat.getFont(context, R.font.azo_sans_regular)
                        }
                    } ?: return@async ResourcesCompat.getFont(context, R.font.azo_sans_regular)
                }
                PhotoRoomFont.FontSource.EMBEDDED.toString() -> {
                    val list = context.assets.list("fonts") ?: return@async ResourcesCompat.getFont(context, R.font.azo_sans_regular)
                    // Takes the first asset whose name starts with font.name, e.g. "Lobster"
                    // matches "Lobster-Regular.ttf"; with no match, control falls through to the
                    // default.
                    list.firstOrNull { it.startsWith(font.name) }?.let {
                        return@async Typeface.createFromAsset(context.assets, "fonts/$it")
                    }
                }
            }
            // Reached when no embedded asset matches or when the source matches neither branch.
            return@async ResourcesCompat.getFont(context, R.font.azo_sans_regular)
        }
    }
}
