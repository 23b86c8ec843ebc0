package app.settings

import device.keystore.AndroidKeyStoreProvider
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.Security

/** The start: does the host's part and prints what comes back. Run by `mvn -B -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        Security.addProvider(AndroidKeyStoreProvider())
        val host = ModuleHost(File("expo-module.config.json"), RuntimeEnvironment.getApplication()) { name, body ->
            println("  event $name $body")
        }
        println("module ${host.definition.name}, events ${host.definition.events}")
        """setTheme dark {"primary":"#000"}; getThemeName; getThemeSettings
            cacheStyles home {"padding":8}; getCachedStyles home; clearStylesCache; getCachedStyles home
            setLanguageCode it {"hello":"ciao"}; getPreferedLanguageCode; getLanguageData; getPreferedCountryCode
            setUserFirstAccessDone; isUserFirstAccessDone; setUserOnboardingDone; isUserOnboardingDone
            tutorialPhotoCompleted; isPhotoTutorialCompleted; tutorialVideoCompleted; isVideoTutorialCompleted
            tutorialVoiceCompleted; isVoiceTutorialCompleted
            setToken token-1; getToken; clearToken; getToken; setToken token-1
            clearData; isUserFirstAccessDone; isVoiceTutorialCompleted; getThemeName; getToken""".split(";", "\n").map { it.trim().split(" ") }.forEach {
            // For example, "cacheStyles home {"padding":8}" calls cacheStyles with "home" and
            // "{"padding":8}" and prints "cacheStyles[home, {"padding":8}] -> " followed by the
            // result.
            println("${it[0]}${it.drop(1)} -> ${host.call(it[0], *it.drop(1).toTypedArray())}")
        }
    }
}
