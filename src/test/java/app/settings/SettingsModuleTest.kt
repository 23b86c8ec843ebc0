package app.settings

import android.content.Context
import device.keystore.AndroidKeyStoreProvider
import expo.modules.kotlin.ModuleHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.Security

@RunWith(RobolectricTestRunner::class)
class SettingsModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every event the module sends, in order. Tests compare the whole list, so one extra event
     * fails them.
     */
    private val events = mutableListOf<Pair<String, Map<String, Any?>>>()
    private val host = newHost()
    private val settings = context.getSharedPreferences("${context.packageName}.settings", Context.MODE_PRIVATE)
    private val encrypted get() = context.getSharedPreferences("encrypted_settings", Context.MODE_PRIVATE)
    private val flags = listOf(
        "setUserFirstAccessDone" to "isUserFirstAccessDone", "setUserOnboardingDone" to "isUserOnboardingDone",
        "tutorialPhotoCompleted" to "isPhotoTutorialCompleted", "tutorialVideoCompleted" to "isVideoTutorialCompleted",
        "tutorialVoiceCompleted" to "isVoiceTutorialCompleted"
    )

    /**
     * Defaults to the test's context. Passing null imitates a runtime that has no React context.
     */
    private fun newHost(context: Context? = this.context) =
        ModuleHost(File("expo-module.config.json"), context) { name, body -> events += name to body }

    private fun call(function: String, vararg args: Any?) = host.call(function, *args)

    private fun calls(vararg functions: String) = functions.map { call(it) }

    /** The device installs its keystore at start; each test leaves the JVM's provider list as it was. */
    @After
    fun removeKeystore() = Security.removeProvider("AndroidKeyStore")

    @Test
    fun loadsThroughRegistration() {
        assertEquals("PostopModules", host.definition.name)
        assertEquals(listOf("onThemeChanged", "onLanguageChanged"), host.definition.events)
    }

    @Test
    fun themeIsStoredAndSent() {
        assertEquals(listOf("none", "{}"), calls("getThemeName", "getThemeSettings"))
        call("setTheme", "dark", "[1]")
        assertEquals(listOf("dark", "[1]"), calls("getThemeName", "getThemeSettings"))
        assertEquals(listOf("onThemeChanged" to mapOf("themeName" to "dark", "themeSettings" to "[1]")), events)
    }

    @Test
    fun styleCacheIsMemoryOnly() {
        assertNull(call("getCachedStyles", "home"))
        call("cacheStyles", "home", "[1]")
        assertEquals("[1]", call("getCachedStyles", "home"))
        // A second host creates a second module instance, which sees nothing, so the cache is
        // never written to preferences.
        assertNull(newHost().call("getCachedStyles", "home"))
        call("clearStylesCache")
        assertNull(call("getCachedStyles", "home"))
    }

    @Test
    fun languageDataIsKeptPerCode() {
        // The defaults before anything is set are "en", "{}" and "GB".
        assertEquals(listOf("en", "{}", "GB"), calls("getPreferedLanguageCode", "getLanguageData", "getPreferedCountryCode"))
        call("setLanguageCode", "it", "[1]")
        call("setLanguageCode", "en", "[2]")
        // getLanguageData follows the current code, so after the switch to "en" it gives "[2]".
        assertEquals("[2]", call("getLanguageData"))
        call("setLanguageCode", "it", "[1]")
        assertEquals(listOf("it", "[1]"), calls("getPreferedLanguageCode", "getLanguageData"))
        // One onLanguageChanged event is sent per setLanguageCode, even when it returns to a code
        // used before. Its body holds only the code, not the data.
        assertEquals(listOf("it", "en", "it").map { "onLanguageChanged" to mapOf("languageCode" to it) }, events)
    }

    @Test
    fun flagsAreSetEachOnItsOwn() {
        for ((set, get) in flags) {
            assertEquals(false, call(get))
            call(set)
            assertEquals(true, call(get))
        }
    }

    @Test
    fun clearDataRemovesFlagsOnly() {
        flags.forEach { call(it.first) }
        call("setTheme", "dark", "[1]")
        call("setLanguageCode", "it", "[2]")
        call("cacheStyles", "home", "[3]")
        call("clearData")
        // clearData resets every flag to false, while the theme, language, language data, country
        // and style cache all remain.
        assertEquals(List(flags.size) { false }, calls(*flags.map { it.second }.toTypedArray()))
        assertEquals(listOf("dark", "it", "[2]", "GB"), calls("getThemeName", "getPreferedLanguageCode", "getLanguageData", "getPreferedCountryCode"))
        assertEquals("[3]", call("getCachedStyles", "home"))
    }

    @Test(expected = IllegalArgumentException::class)
    fun failsWithoutReactContext() {
        // With a null React context, the module's first call throws IllegalArgumentException.
        newHost(null).call("getThemeName")
    }

    @Test
    fun tokenIsKeptEncrypted() {
        Security.addProvider(AndroidKeyStoreProvider())
        call("setToken", "token-1")
        assertEquals("token-1", call("getToken"))
        // The token is neither left in plain settings nor stored as plain text among the encrypted
        // store's values.
        assertFalse(settings.contains("temp_userToken"))
        assertFalse(encrypted.all.values.any { "token-1" in it.toString() })
        call("clearToken")
        assertNull(call("getToken"))
        call("setToken", "token-1")
        call("clearData")
        assertNull(call("getToken"))
    }

    @Test
    fun tokenFallsBackToSettingsWithoutKeystore() {
        call("setToken", "token-1")
        assertEquals("token-1", settings.getString("temp_userToken", null))
        assertEquals("token-1", call("getToken"))
        call("clearToken")
        assertNull(call("getToken"))
        call("setToken", "token-2")
        call("clearData")
        assertNull(call("getToken"))
    }

    @Test
    fun corruptStoreIsResetOnReadAndWrite() {
        Security.addProvider(AndroidKeyStoreProvider())
        call("setToken", "token-1")
        // Overwrites every entry except those whose keys start with "__androidx" with "AAAA", so
        // the stored token can no longer be read while those entries stay intact. It then plants a
        // plain token in settings.
        encrypted.edit().apply { encrypted.all.keys.filterNot { it.startsWith("__androidx") }.forEach { putString(it, "AAAA") } }.commit()
        settings.edit().putString("temp_userToken", "token-2").commit()
        // The unreadable store makes getToken fall back to the settings value and remove it there.
        // The repeat read still gives "token-2", so the value now lives in the encrypted store.
        assertEquals("token-2", call("getToken"))
        assertFalse(settings.contains("temp_userToken"))
        assertEquals("token-2", call("getToken"))
        // Every entry is now overwritten, including those under "__androidx". setToken must still
        // succeed without touching plain settings.
        encrypted.edit().apply { encrypted.all.keys.forEach { putString(it, "AAAA") } }.commit()
        call("setToken", "token-3")
        assertFalse(settings.contains("temp_userToken"))
        assertEquals("token-3", call("getToken"))
    }
}
