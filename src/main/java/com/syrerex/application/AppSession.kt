package com.syrerex.application

import android.content.Context
import app.storage.PreferencesStore
import com.syrerex.models.ImageFormat

/**
 * Session values kept across launches in the "params" preferences: the email a magic code was
 * requested for, the email a sign-in link was sent to, and the export format chosen on the
 * preferences screen. init must run (from the Application) before any other member.
 */
object AppSession {

    private const val KEY_EMAIL = "MagicCodeEmail"
    private const val KEY_EMAIL_FOR_SIGN_IN = "EmailForSignIn"
    // Written by PreferencesViewModel.setExportType as ImageFormat.toString().
    private const val KEY_EXPORT_TYPE = "ExportType"

    private lateinit var store: PreferencesStore

    fun init(context: Context) {
        store = PreferencesStore(context.applicationContext)
    }

    fun getInstance(): AppSession = this

    fun ensureInitialized() {
        check(::store.isInitialized) { "AppSession.init(context) has not run" }
    }

    /**
     * "" when no magic code is pending. Read and written as a property or through getEmail and
     * setEmail, which is why the accessors carry other JVM names.
     */
    @get:JvmName("email")
    @set:JvmName("email")
    var email: String
        get() = store.getString(KEY_EMAIL, "") ?: ""
        set(value) = store.putString(KEY_EMAIL, value)

    fun getEmail(): String = email

    fun setEmail(value: String) {
        email = value
    }

    fun saveEmailForSignIn(email: String) {
        store.putString(KEY_EMAIL_FOR_SIGN_IN, email)
    }

    /**
     * "" when no link is waiting for its address.
     */
    fun getEmailForSignIn(): String = store.getString(KEY_EMAIL_FOR_SIGN_IN, "") ?: ""

    /**
     * Same reading as PreferencesViewModel.getExportType: an unset or unknown value gives PNG.
     */
    fun exportFormat(): ImageFormat = when (store.getString(KEY_EXPORT_TYPE, "")) {
        ImageFormat.JPG.toString() -> ImageFormat.JPG
        else -> ImageFormat.PNG
    }

    fun getExportFormat(): ImageFormat = exportFormat()

    /**
     * With the leading dot, e.g. ".png".
     */
    fun getExportFileExtension(): String = exportFormat().extension
}
