/*
 * Checks that the app's own network definitions, resolved from a Koin container, reach
 * LocalServices on their default URLs. The first test builds the auth API with Retrofit on the
 * container's Gson and OkHttp client and walks through the emailed-code sign-in. A correct code
 * gets a token and a wrong one gets 403, and after five wrong tries even the correct code gets
 * 429. The second test sends a segmentation request for a dark square on a light picture, then a
 * second request that carries an erasing stroke and no picture, and decodes both returned masks
 * from Base64 to check single pixels.
 */
package com.syrerex.application.di

import org.robolectric.annotation.Config
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.google.gson.Gson
import com.syrerex.features.login.data.UserAuthApi
import com.syrerex.features.template_edit.data.InteractiveSegmentationData
import com.syrerex.features.template_edit.data.InteractiveSegmentationPath
import com.syrerex.features.template_edit.data.remote.model.request.InteractiveSegmentationRequest
import com.syrerex.features.template_edit.data.segmentationapi.InteractiveSegmentationApi
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.qualifier.named
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.LocalServices

/** The app's network definitions, on their default URLs, reach the local replacements. */
@RunWith(RobolectricTestRunner::class)
// The parts under test set up their own container and data, without the program's start.
@Config(application = android.app.Application::class)
class LocalServicesTest {

    /**
     * The container is built lazily on first use, after LocalServices has started, and every test
     * in the class then reuses it.
     */
    companion object {
        // Koin loads a module into one application only, so the tests share one.
        private val koin by lazy {
            LocalServices.start()
            // A container the program started earlier in this sandbox gives its modules back.
            org.koin.core.context.stopKoin()
            // koinApplication builds a container that is not registered as the global one, which
            // is why the tests read from its koin property directly rather than through
            // GlobalContext.
            koinApplication {
                modules(networkModule, module {
                    // Both definitions pass the resolving scope and the resolution parameters
                    // straight on to their definition objects; the segmentation Retrofit is bound
                    // under the RetrofitArtizans qualifier.
                    single(named("RetrofitArtizans")) { SegmentationRetrofitDefinition.instance(this, it) }
                    single { InteractiveSegmentationApiDefinition.instance(this, it) }
                })
            }.koin
        }
    }

    @Test
    fun theEmailedCodeGivesATokenWrongCodesAreRefusedAndThenLimited() = runBlocking {
        // Built as the app builds it, on its backend URL.
        val api = Retrofit.Builder()
            .baseUrl("https://api.app-backend.example/")
            .addConverterFactory(GsonConverterFactory.create(koin.get<Gson>()))
            .client(koin.get<OkHttpClient>(named("OkHttpClient")))
            .build()
            .create(UserAuthApi::class.java)

        assertTrue(api.requestMagicCode("ann@example.com", "en").isSuccessful)
        val code = LocalServices.magicCode("ann@example.com")!!
        // The x prefix makes a code that cannot match, so it gets 403; the next line shows that
        // this refusal does not spend the real code, which still signs in.
        assertEquals(403, api.authenticateWithCode("ann@example.com", "x$code").code())
        val token = api.authenticateWithCode("ann@example.com", code).body()?.token.orEmpty()
        // The token must be of the form local-token, a run of word characters, then the email,
        // each part separated by a colon; the token itself is the failure message, so a mismatch
        // shows what came back.
        assertTrue(token, token.matches(Regex("local-token:\\w+:ann@example.com")))

        // A second account tests the limit: after five wrong codes that each get 403, even the
        // correct code is answered with 429.
        api.requestMagicCode("bob@example.com", "en")
        repeat(5) { assertEquals(403, api.authenticateWithCode("bob@example.com", "wrong").code()) }
        assertEquals(429, api.authenticateWithCode("bob@example.com", LocalServices.magicCode("bob@example.com")!!).code())
    }

    @Test
    fun theMaskCoversTheSubjectInTheBoxAndLaterStrokesUseTheSamePicture() = runBlocking {
        val api = koin.get<InteractiveSegmentationApi>()
        // A dark blue square (30..69, 20..59) on a light background.
        val picture = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888)
        picture.eraseColor(Color.rgb(230, 230, 220))
        // The stride of 40 equals the block's width, so each 40-pixel run of the array fills one
        // row of the square, starting at x 30 and y 20.
        picture.setPixels(IntArray(40 * 40) { Color.rgb(40, 60, 150) }, 0, 40, 30, 20, 40, 40)
        val factory = InteractiveSegmentationRequest.Factory()
        // The same box is sent with both requests, written as 0..1 fractions like the stroke
        // points below.
        val box = arrayListOf(0f, 0f, 1f, 1f)

        val first = InteractiveSegmentationData("session", box, arrayListOf(), arrayListOf())
        val mask = decode(api.requestInteractiveSegmentation("local-id-token:ann", factory.create(picture, first, "ann", "", false)).interactiveSegmentationMask)
        // Pixel (50, 40) lies inside the square and (10, 10) on the background, so the first mask
        // must be white on the subject and black everywhere else.
        assertEquals(Color.WHITE, mask.getPixel(50, 40))
        assertEquals(Color.BLACK, mask.getPixel(10, 10))

        // Sent without the picture: an erasing stroke along the square's middle row.
        val erase = InteractiveSegmentationPath(0.1f, arrayListOf(arrayListOf(0.5f, 0.2f), arrayListOf(0.5f, 0.8f)))
        // conceptSentToServer = true tells the factory that the picture has already gone out in
        // this session, so it leaves originalImage empty, as the next assertion checks.
        val second = InteractiveSegmentationData("session", box, arrayListOf(), arrayListOf(erase), conceptSentToServer = true)
        val request = factory.create(picture, second, "ann", "", false)
        assertTrue(request.originalImage!!.isEmpty())
        // The request carries no picture, yet the answer is still a mask for the same session's
        // picture.
        val edited = decode(api.requestInteractiveSegmentation("local-id-token:ann", request).interactiveSegmentationMask)
        // The stroke must turn the middle of the square at (50, 40) black while (50, 25), higher
        // in the square, stays white, so the erase touches only the area along the stroke.
        assertEquals(Color.BLACK, edited.getPixel(50, 40))
        assertEquals(Color.WHITE, edited.getPixel(50, 25))
    }

    /**
     * The mask arrives as Base64 text of an encoded image; decodeByteArray turns the bytes into a
     * Bitmap whose pixels the tests read.
     */
    private fun decode(base64: String?): Bitmap =
        Base64.decode(base64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
}
