/*
 * Tests the config request that the first screen makes, the chooser's button layout and the
 * request signature. Success cases open screens with openConfigured against the server. Failure
 * cases use a wrong app key, a stopped server or a network with no capabilities, and expect the
 * interfaceNameFailed or nonetwork toast. The last test checks sortAndSha256 and base64Encode
 * against the JDK's SHA-256 and Base64.
 */
package onesdk

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import app.base.BaseActivity
import app.util.HashUtils
import app.util.SdkUtils
import com.taldador.onesdk.R
import com.taldador.onesdk.view.login.oneSDKLoginView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.util.Base64

class ConfigAndChooserTest : SdkTestBase() {
    @Test
    fun firstScreenFetchesTheConfig() {
        server.payButton = "0"
        openConfigured(oneSDKLoginView::class.java)
        // Endpoint names from the config reply become URLs through urlOf, so ILogin gives
        // <server>?c=IGoGame&m=ILogin, while eliminateInterfaceName stays the bare name.
        assertEquals("${server.url}?c=IGoGame&m=ILogin", config.loginUrl)
        assertEquals("${server.url}?c=IGoGame&m=IAuthLogin", config.autoLoginUrl)
        assertEquals("${server.url}?c=IGoGame&m=IPayState", config.payLoopInterface)
        assertEquals("IDelUser", config.eliminateInterfaceName)
        assertTrue(config.idLoginOption && config.facebookLoginOption && config.googleLoginOption)
        assertFalse(config.payEnabled)
        // The device code is 32 characters long and must reach BaseActivity and persistent storage
        // unchanged.
        assertEquals(32, config.phoneMd5Code.length)
        assertEquals(config.phoneMd5Code, BaseActivity.phoneMd5Code)
        assertEquals(config.phoneMd5Code, stored("phone_md5_code"))
    }

    @Test
    fun refusedConfigShowsInterfaceNameFailed() {
        // A wrong key makes every signature wrong, so the server answers 403; finally puts the
        // manifest key back for later tests.
        config.setAppKey("not-the-appkey")
        try {
            open(oneSDKLoginView::class.java)
            waitFor("the refusal") { config.autoLoginResult.isNotEmpty() }
            waitFor("the toast") { toast() == text(R.string.interfaceNameFailed) }
            assertEquals("403", config.autoLoginResult)
        } finally {
            config.setAppKey(SdkUtils.getMetaData(app, "appkey"))
        }
    }

    @Test
    fun unreachableServerFailsTheConfigAsARefusalDoes() {
        server.stop()
        open(oneSDKLoginView::class.java)
        waitFor("the toast") { toast() == text(R.string.interfaceNameFailed) }
        assertFalse(config.autoLoginSuccess)
        // A stopped server leaves the same state as a refusal: success stays false and the result
        // code is still non-empty.
        assertTrue(config.autoLoginResult.isNotEmpty())
    }

    @Test
    fun noNetworkShowsNonetworkAndSendsNothing() {
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Empty capabilities make the device look offline; the sleep gives any stray request time
        // to arrive before the test checks that nothing was initialized.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance())
        open(oneSDKLoginView::class.java)
        assertEquals(text(R.string.nonetwork), toast())
        Thread.sleep(300)
        assertFalse(config.initialized)
        assertEquals("", config.autoLoginResult)
    }

    @Test
    fun chooserShowsTheEnabledButtonsSpacedOverTheBackground() {
        server.facebookButton = "0"
        val chooser = openConfigured(oneSDKLoginView::class.java)
        waitFor("the buttons") { chooser.idBtn!!.visibility == View.VISIBLE && chooser.googleBtn!!.visibility == View.VISIBLE }
        assertEquals(View.INVISIBLE, chooser.facebookBtn!!.visibility)
        val height = chooser.loginBg!!.height
        assertTrue(height > 0)
        // The two visible buttons take thirds of the background. With a height of 600, idBtn's y
        // is 600/3*1-23.5 = 176.5 and googleBtn's is 376.5. The hidden facebookBtn takes no slot.
        assertEquals(height / 3 * 1 - 23.5f, chooser.idBtn!!.y)
        assertEquals(height / 3 * 2 - 23.5f, chooser.googleBtn!!.y)
        chooser.idBtn!!.performClick()
        assertEquals(oneSDKSelfLoginView::class.java.name, shadowOf(chooser).nextStartedActivity.component!!.className)
    }

    @Test
    fun signIsSha256OfAppkeySortedFieldsAppkey() {
        // Keys sort by code point, so uppercase B comes before a and b, and the hashed text is
        // appkey + "B=x&a=1&b=2" + appkey.
        val json = JSONObject().put("b", "2").put("B", "x").put("a", "1")
        val key = config.prefix
        assertEquals(HashUtils.sha256(key + "B=x&a=1&b=2" + key), SdkUtils.sortAndSha256(json))
        val digest = java.security.MessageDigest.getInstance("SHA-256").digest((key + "B=x&a=1&b=2" + key).toByteArray())
        assertEquals(digest.joinToString("") { "%02x".format(it) }, SdkUtils.sortAndSha256(json))
        // "Ma" needs one padding character, "Man" none and "Many" two; the last input is
        // multi-byte UTF-8.
        for (text in listOf("Ma", "Man", "Many", "日本")) {
            assertEquals(Base64.getEncoder().encodeToString(text.toByteArray()), SdkUtils.base64Encode(text))
        }
    }
}
