package template.datasource

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.lifecycle.LiveData
import app.storage.PreferencesStore
import app.template.sync.TemplateSyncManager
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.shared.network.interceptor.RequestInterceptor
import com.shared.network.interceptor.ResponseInterceptor
import com.syrerex.application.RemoteConfigManager
import com.syrerex.features.home.data.RemoteTemplateDataSource
import com.syrerex.features.home.data.TemplateApi
import com.syrerex.models.LabeledMask
import com.syrerex.models.ObjectCategory
import com.syrerex.models.Template
import com.syrerex.models.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import stubs.server.LocalServices

/**
 * The data layer joined as DataModule joins it (the backend client as the app's OkHttpClient
 * definition builds it), on the local replacements, with a new user signed
 * in (each instance its own, so the backend's templates are that user's only).
 */
class DataLayer {
    val uid = "u${System.nanoTime()}"
    val token = "local-id-token:$uid"
    val context = RuntimeEnvironment.getApplication()
    val api: TemplateApi
    val local: LocalTemplateDataSource
    val remote: RemoteTemplateDataSource
    val sync: TemplateSyncManager

    init {
        LocalServices.start()
        User.init(context)
        RemoteConfigManager.initRemoteConfig(context)
        User.lastSyncDate = null
        FirebaseAuth.getInstance().signInWithCustomToken("local-token:$uid:$uid@example.com")
        api = Retrofit.Builder()
            .baseUrl("https://api.app-backend.example/")
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(OkHttpClient.Builder().addInterceptor(RequestInterceptor()).addInterceptor(ResponseInterceptor()).build())
            .build()
            .create(TemplateApi::class.java)
        val files = LocalFileDataSource(context)
        val storage = FirebaseStorageDataSource(context)
        local = LocalTemplateDataSource(context, PreferencesStore(context), files, RemoteFileDataSource(), storage, ConceptDataSource(context, files))
        remote = RemoteTemplateDataSource(context, local, api, files, storage)
        sync = TemplateSyncManager(local, remote)
    }

    /** Runs [block] off the main thread and runs the main looper's tasks until it ends. */
    fun <T> run(block: suspend () -> T): T {
        val job = GlobalScope.async(Dispatchers.IO) { block() }
        idleUntil { job.isCompleted }
        return runBlocking { job.await() }
    }

    fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Still waiting after 20 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Runs a sync and waits for its Synced event. */
    fun sync(start: () -> Unit = { sync.sync() }) {
        deliverCutOffSyncEvent()
        TemplateSyncManager.SyncEvents.syncEvents.value = null
        start()
        idleUntil { TemplateSyncManager.SyncEvents.syncEvents.value is TemplateSyncManager.Synced }
    }

    /** A template made from a photo (a red square on grey, cut out by its mask) and saved. */
    fun savedTemplate(name: String): Template = run {
        val photo = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
        val mask = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLACK) }
        for (x in 20 until 40) for (y in 10 until 30) { photo.setPixel(x, y, Color.RED); mask.setPixel(x, y, Color.WHITE) }
        val template = local.processBitmapWithDefaults(photo, LabeledMask(mask, ObjectCategory.OBJECT, "CISourceOverCompositing")).await()
        template.name = name
        local.saveTemplateData(template, photo).await()
    }
}

/**
 * The sync event is a static LiveData: a postValue whose delivery a test's end cut off (the main
 * looper is reset between tests) leaves it pending, and LiveData posts nothing more until it is
 * delivered. Delivers it, as the next turn of a device's main thread would.
 */
fun deliverCutOffSyncEvent() {
    val liveData = TemplateSyncManager.SyncEvents.syncEvents
    fun field(name: String) = LiveData::class.java.getDeclaredField(name).apply { isAccessible = true }
    if (field("mPendingData").get(liveData) !== field("NOT_SET").get(null)) (field("mPostValueRunnable").get(liveData) as Runnable).run()
}
