package picker

import android.os.Looper
import androidx.core.content.FileProvider
import com.google.firebase.storage.StorageReference
import com.google.gson.GsonBuilder
import com.syrerex.application.di.GenericStorageFactory
import com.syrerex.application.di.GoogleFontRetrofitDefinition
import com.syrerex.application.di.OkHttpClientCacheDefinition
import com.syrerex.application.di.OkHttpClientDefinition
import com.syrerex.application.di.PickerRemoteViewModelFactory
import com.syrerex.application.di.PixabayRetrofitDefinition
import com.syrerex.features.picker_font.data.remote.GoogleFontApi
import com.syrerex.features.picker_remote.data.RemoteImageDataSource
import com.syrerex.features.picker_remote.data.pixabay.PixabayApi
import com.syrerex.features.picker_remote.data.pixabay.PixabayDataSource
import com.syrerex.features.picker_remote.data.unsplash.UnsplashDataSource
import com.syrerex.features.picker_remote.data.unsplash.UnsplashRetrofitDataSource
import java.io.File
import java.time.Duration
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import sun.misc.Unsafe

/** The pickers' definitions, built as application/di builds them (a new module for each start). */
fun pickerModule(): Module = module {
    single { GsonBuilder().create() }
    single(named("OkHttpClient")) { OkHttpClientDefinition.instance(this, it) }
    single(named("OkHttpClientCache")) { OkHttpClientCacheDefinition.instance(this, it) }
    single<StorageReference> { GenericStorageFactory(this, it) }
    single<PixabayApi> { PixabayRetrofitDefinition.instance(this, it) }
    single<GoogleFontApi> { GoogleFontRetrofitDefinition.instance(this, it) }
    single {
        Retrofit.Builder()
            .baseUrl("https://api.unsplash.com/")
            .addConverterFactory(GsonConverterFactory.create(get()))
            .client(get(named("OkHttpClient")))
            .build()
            .create(UnsplashRetrofitDataSource::class.java)
    }
    single { RemoteImageDataSource(get()) }
    single { UnsplashDataSource(get()) }
    single { PixabayDataSource(get()) }
    viewModel { PickerRemoteViewModelFactory(this, it) }
}

/** Runs the main looper (and its clock) until condition holds; work on other threads goes on meanwhile. */
fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }
}

/**
 * As on a device, temporary files (FileUtil's copies) go to the app's cache folder, which the
 * FileProvider shares. The JDK reads java.io.tmpdir once, and each test has new app folders, so
 * both the JDK's folder and FileProvider's static map of resolved folders are reset here.
 */
fun useCacheAsTempDirectory() {
    val cache = RuntimeEnvironment.getApplication().cacheDir
    val tmpdir = Class.forName("java.io.File\$TempDirectory").getDeclaredField("tmpdir")
    val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
    File.createTempFile("init", null).delete()
    unsafe.putObject(unsafe.staticFieldBase(tmpdir), unsafe.staticFieldOffset(tmpdir), cache)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}
