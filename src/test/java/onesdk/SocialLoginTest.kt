/*
 * Tests the Google and Facebook sign-in buttons on the login chooser, and the Google sign-in that
 * auto-login starts from a stored session. Each test lets the screen start the provider's sign-in
 * for a result, checks its request, and hands back a result Intent as the provider would. It then
 * waits until the SDK's worker thread has a session from StandInServer in the config and in stored
 * preferences. Each test ends by checking that the screen has closed.
 */
package onesdk

import android.app.Activity
import android.content.Intent
import app.util.SdkUtils
import com.facebook.CallbackManager
import com.taldador.onesdk.R
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import com.taldador.onesdk.view.login.oneSDKLoginView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SocialLoginTest : SdkTestBase() {
    /**
     * Holds the extras that GoogleSignIn.getSignedInAccountFromIntent reads. Without "id" it fails
     * with ApiException 12501 instead of giving an account.
     */
    private fun googleAccount() = Intent().putExtra("id", "g-42").putExtra("email", "gina@example.com")
        .putExtra("displayName", "Gina").putExtra("idToken", "google-id-token")

    @Test
    fun googleButtonSignsInWithTheAccountGoogleHandsBack() {
        val chooser = openConfigured(oneSDKLoginView::class.java)
        chooser.tap(R.id.googleBtn)
        val request = shadowOf(chooser).nextStartedActivityForResult
        // The chooser has to ask for Google's sign-in under request code 9001, or the result would
        // not be taken as a Google sign-in.
        assertEquals(9001, request.requestCode)
        assertEquals(config.googleClientId, request.intent.getStringExtra("serverClientId"))
        shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK, googleAccount())
        // StandInServer gives Google accounts login type "3". waitFor idles the main Looper up to
        // 200 times, 25 ms apart.
        waitFor("the Google session") { config.loginType == "3" }
        assertEquals("gina@example.com", stored("onesdk_access_account"))
        // StandInServer Base64-decodes the posted "name" into the nickname, so "Gina" comes back
        // only if the SDK sent the display name encoded.
        assertEquals("Gina", config.nickName)
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun facebookButtonSendsTheTokenFacebookHandsBack() {
        val chooser = openConfigured(oneSDKLoginView::class.java)
        chooser.tap(R.id.facebookBtn)
        val request = shadowOf(chooser).nextStartedActivityForResult
        assertEquals(CallbackManager.LOGIN_REQUEST_CODE, request.requestCode)
        shadowOf(chooser).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("user_id", "777").putExtra("access_token", "fb-token"))
        waitFor("the Facebook session") { config.loginType == "4" }
        // StandInServer names Facebook accounts "fb" followed by the user id, so "777" becomes
        // "fb777".
        assertEquals("fb777", stored("onesdk_access_account"))
        assertTrue(chooser.isFinishing)
    }

    @Test
    fun storedGoogleSessionSignsInAgainFromAutoLogin() {
        // Stored before the screen opens, so auto-login takes the Google path without anyone
        // tapping a button.
        SdkUtils.permanentSave(app, "onesdk_access_logintype", "3")
        val screen = openConfigured(oneSDKAutoLoginView::class.java)
        val request = shadowOf(screen).nextStartedActivityForResult
        // Auto-login asks under its own request code, not the chooser's 9001.
        assertEquals(screen.authRequestCode, request.requestCode)
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, googleAccount())
        waitFor("the Google session") { config.account == "gina@example.com" }
        assertEquals("3", stored("onesdk_access_logintype"))
        assertTrue(screen.isFinishing)
    }
}
