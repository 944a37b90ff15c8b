package com.syrerex.features.home.data.model

import androidx.annotation.Keep
import com.syrerex.models.Template
import java.util.HashMap
import java.util.Locale

/**
 * Keeps R8/ProGuard from removing or renaming the class.
 */
@Keep
data class RemoteTemplateCategory(
    val id: String,
    val name: String,
    val displayName: String,
    var templates: List<Template>,
    val nameTranslations: HashMap<String, String>,
    val showOnHomePage: Boolean
) {
    companion object
    
    /**
     * Get localized category name based on the device's current locale
     */
    fun getLocalizedName(): String {
        // The lookup order is the full tag ("fr-FR"), then its first subtag ("fr"), then
        // displayName.
        val locale = Locale.getDefault().toLanguageTag()
        // Try full locale tag first (e.g., "en-US", "fr-FR")
        nameTranslations[locale]?.let { return it }
        
        // Try language code only (e.g., "en" from "en-US")
        val languageCode = locale.split("-")[0]
        
        // Fallback to default displayName
        return nameTranslations[languageCode] ?: displayName
    }
}
