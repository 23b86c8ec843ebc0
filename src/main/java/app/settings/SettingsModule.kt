/*
 * Exposes app settings to the JavaScript side as an Expo module: theme, language, first-run,
 * onboarding and tutorial values live in a private SharedPreferences file named after the package,
 * style JSON is held only in memory, and the user token goes to an encrypted preferences store.
 * The theme and language setters write with apply() and then emit onThemeChanged or
 * onLanguageChanged. The token functions build the encrypted store afresh on each call. When that
 * fails, they delete and recreate it, and as a last resort keep the token as temp_userToken in the
 * plain settings, which getToken later moves back.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SettingsModule : Module() {
    /**
     * Keyed by a caller-chosen string and lost with the module instance; clearData does not empty
     * it.
     */
    private var styleCache = mutableMapOf<String, String>()
    private val defaultThemeName = "none"
    private val defaultThemeSettings = "{}"
    private val defaultLanguageCode = "en"
    private val defaultCountryCode = "GB"


    /**
     * requireNotNull throws when no React context is available, so every preferences call then
     * fails before any read or write.
     */
    private fun getContext(): Context {
        return requireNotNull(appContext.reactContext)
    }

    private fun getSettingsPreferences(): SharedPreferences {
        // The file name is the package name plus ".settings", e.g. "com.example.app" gives
        // "com.example.app.settings".
        return getContext().getSharedPreferences("${getContext().packageName}.settings", Context.MODE_PRIVATE)
    }

    private fun createEncryptedPreferences(): SharedPreferences {
        // Runs on every token call; any keystore or decryption exception from here or from
        // create() propagates to the callers, which catch it.
        val masterKey = MasterKey.Builder(getContext())
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names use deterministic AES256_SIV, so the same name always finds the same stored
        // entry; values use AES256_GCM.
        return EncryptedSharedPreferences.create(
            getContext(),
            "encrypted_settings",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private fun deleteEncryptedPreferences() {
        // Removes the encrypted_settings preferences, their file and the cached instance, if they
        // exist. A missing store is not an error.
        getContext().deleteSharedPreferences("encrypted_settings")
    }

    override fun definition() = ModuleDefinition {
        Name("PostopModules")

        // onThemeChanged carries both theme strings, but onLanguageChanged carries only the code,
        // so listeners need getLanguageData for the JSON.
        Events("onThemeChanged", "onLanguageChanged")


        Function("setTheme") { themeName: String, themeSettings: String ->
            getSettingsPreferences().edit().apply {
                putString("themeName", themeName)
                putString("themeSettings", themeSettings)
                // apply() updates the in-memory values at once and writes to disk asynchronously,
                // so reads made after the event already see the new theme.
                apply()
            }
            sendEvent(
                "onThemeChanged",
                mapOf(
                    "themeName" to themeName,
                    "themeSettings" to themeSettings
                )
            )
        }

        Function("getThemeName") {
            // Returns "none" until setTheme has run.
            getSettingsPreferences().getString("themeName", defaultThemeName)
        }

        Function("getThemeSettings") {
            getSettingsPreferences().getString("themeSettings", defaultThemeSettings)
        }

        // A second call with the same key replaces the earlier JSON.
        Function("cacheStyles") { stylesKey: String, stylesJSON: String ->
            styleCache[stylesKey] = stylesJSON
        }

        // Returns null for a key never cached or cleared by clearStylesCache.
        Function("getCachedStyles") { stylesKey: String ->
            styleCache[stylesKey]
        }

        Function("clearStylesCache") {
            styleCache.clear()
        }

        Function("getPreferedCountryCode") {
            getSettingsPreferences().getString("countryCode", defaultCountryCode)
        }

        Function("getPreferedLanguageCode") {
            getSettingsPreferences().getString("languageCode", defaultLanguageCode)
        }

        Function("setLanguageCode") { languageCode: String, languageJSON: String ->
            getSettingsPreferences().edit().apply {
                putString("languageCode", languageCode)
                // Each language keeps its own entry, e.g. code "fr" is stored under
                // "languageJSON_fr", so data for earlier languages stays stored.
                putString("languageJSON_${languageCode}", languageJSON)
                apply()
            }
            sendEvent(
                "onLanguageChanged",
                mapOf(
                    "languageCode" to languageCode
                )
            )
        }

        Function("getLanguageData") {
            // Reads the current code first, defaulting to "en". Before any setLanguageCode, this
            // looks up "languageJSON_en" and returns "{}" when it is absent.
            getSettingsPreferences().getString(
                "languageJSON_${getSettingsPreferences().getString("languageCode", defaultLanguageCode)}",
                "{}"
            )
        }

        Function("setUserFirstAccessDone") {
            // These flags are only ever set to true; clearData removes them so reads fall back to
            // false.
            getSettingsPreferences().edit().putBoolean("firstAccessDone", true).apply()
        }

        Function("isUserFirstAccessDone") {
            getSettingsPreferences().getBoolean("firstAccessDone", false)
        }

        Function("setUserOnboardingDone") {
            getSettingsPreferences().edit().putBoolean("onboardingDone", true).apply()
        }

        Function("isUserOnboardingDone") {
            getSettingsPreferences().getBoolean("onboardingDone", false)
        }

        Function("tutorialPhotoCompleted") {
            getSettingsPreferences().edit().putBoolean("tutorialPhotoCompleted", true).apply()
        }

        Function("isPhotoTutorialCompleted") {
            getSettingsPreferences().getBoolean("tutorialPhotoCompleted", false)
        }

        Function("tutorialVideoCompleted") {
            getSettingsPreferences().edit().putBoolean("tutorialVideoCompleted", true).apply()
        }

        Function("isVideoTutorialCompleted") {
            getSettingsPreferences().getBoolean("tutorialVideoCompleted", false)
        }

        Function("tutorialVoiceCompleted") {
            getSettingsPreferences().edit().putBoolean("tutorialVoiceCompleted", true).apply()
        }

        Function("isVoiceTutorialCompleted") {
            getSettingsPreferences().getBoolean("tutorialVoiceCompleted", false)
        }

        // If the encrypted store cannot be used even after a reset, the token is kept in the plain settings as a fallback
        Function("setToken") { token: String ->
            try {
                // Any exception from building the key, creating the store or editing it sends
                // control to the reset path below.
                createEncryptedPreferences().edit().putString("userToken", token).apply()
            } catch (e: Exception) {
                try {
                    // Deleting the store drops every encrypted entry; userToken is the only one
                    // this module writes, and it is rewritten next.
                    deleteEncryptedPreferences()
                    createEncryptedPreferences().edit().putString("userToken", token).apply()
                } catch (e2: Exception) {
                    println("Failed to set token after reset: ${e2.message}")
                    getSettingsPreferences().edit().putString("temp_userToken", token).apply()
                }
            }
        }

        // On a read failure, the fallback token is returned and moved into a freshly created encrypted store
        Function("getToken") {
            try {
                // A stored-nothing result is null here; temp_userToken is consulted only when this
                // throws.
                createEncryptedPreferences().getString("userToken", null)
            } catch (e: Exception) {
                println("Error reading encrypted token: ${e.message}")
                val tempToken = getSettingsPreferences().getString("temp_userToken", null)
                if (tempToken != null) {
                    try {
                        deleteEncryptedPreferences()
                        createEncryptedPreferences().edit().putString("userToken", tempToken).apply()
                        // The fallback is removed only after the encrypted write succeeds, so a
                        // failure still leaves the token in the plain settings.
                        getSettingsPreferences().edit().remove("temp_userToken").apply()
                    } catch (e2: Exception) {
                        println("Failed to migrate token: ${e2.message}")
                    }
                }
                // Returned even if migration failed, so the caller still gets the token.
                tempToken
            }
        }

        Function("clearToken") {
            try {
                createEncryptedPreferences().edit().remove("userToken").apply()
            } catch (e: Exception) {
                println("Error clearing encrypted token: ${e.message}")
            }
            // Runs even when the encrypted removal failed, so no fallback token survives a clear.
            getSettingsPreferences().edit().remove("temp_userToken").apply()
        }

        Function("clearData") {
            // Removes only the progress flags and the fallback token; theme, language entries and
            // the style cache are kept.
            getSettingsPreferences().edit().apply {
                remove("firstAccessDone")
                remove("onboardingDone")
                remove("tutorialPhotoCompleted")
                remove("tutorialVideoCompleted")
                remove("tutorialVoiceCompleted")
                remove("temp_userToken")
                apply()
            }

            try {
                // Wiping the whole encrypted store removes the token without needing to open or
                // decrypt it.
                deleteEncryptedPreferences()
            } catch (e: Exception) {
                println("Error resetting encrypted preferences: ${e.message}")
            }
            println("Data cleared")
        }
    }
}
