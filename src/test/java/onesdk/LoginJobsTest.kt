/*
 * Drives the login, guest, register, auto-login and account-switch screens against the server.
 * Each test checks the session kept in SdkConfig and in persistent storage under the
 * onesdk_access_ keys. Success cases expect account, login type and nickname in both places and
 * the screen finishing. Failure cases expect the server's message as a toast, no request when a
 * local check fails, or no crash and no finish when the server is stopped. Login type "2" goes
 * with email accounts and "1" with guests.
 */
package onesdk

import android.view.View
import android.widget.TextView
import com.taldador.onesdk.R
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.login.oneSDKAutoLoginView
import com.taldador.onesdk.view.login.oneSDKLoginView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView
import com.taldador.onesdk.view.showTips.oneSDKTipsView
import app.util.SdkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class LoginJobsTest : SdkTestBase() {
    @Test
    fun idLoginChecksTheFieldsThenSignsIn() {
        val login = openConfigured(oneSDKSelfLoginView::class.java)
        register("player@example.com", "secret1")
        // An account that is not an email address fails the local check, so the screen shows
        // mustemail and never posts ILogin.
        login.fill(R.id.accountText to "player", R.id.passwordText to "secret1")
        login.tap(R.id.loginBtn)
        assertEquals(text(R.string.mustemail), toast())
        Thread.sleep(200)
        assertFalse(received("ILogin"))

        login.fill(R.id.accountText to "player@example.com", R.id.passwordText to "wrong12")
        login.tap(R.id.loginBtn)
        // The refusal text comes from the server's reply, not from a string resource.
        waitFor("the refusal") { toast() == "Wrong account or password" }

        login.fill(R.id.passwordText to "secret1")
        login.tap(R.id.loginBtn)
        waitFor("the session") { config.account == "player@example.com" }
        assertEquals("2", config.loginType)
        assertEquals("player", config.nickName)
        assertEquals("player@example.com", stored("onesdk_access_account"))
        assertEquals("2", stored("onesdk_access_logintype"))
        assertEquals("player", stored("onesdk_access_nickName"))
        // The token is issued by the server, so the test checks only that one was stored.
        assertTrue(stored("onesdk_access_token").isNotEmpty())
        assertTrue(login.isFinishing)
    }

    @Test
    fun guestConfirmSignsInAsGuest() {
        val login = openConfigured(oneSDKSelfLoginView::class.java)
        login.tap(R.id.guestBtn)
        // The guest button starts a tips screen; the test builds that screen from the started
        // intent and confirms there, after which both screens finish.
        val tips = Robolectric.buildActivity(oneSDKTipsView::class.java, started(login)).setup().get()
        tips.tap(R.id.confirmBtn)
        waitFor("the guest session") { config.loginType == "1" }
        assertTrue(config.account.startsWith("guest"))
        assertEquals("1", stored("onesdk_access_logintype"))
        assertTrue(tips.isFinishing && login.isFinishing)
    }

    @Test
    fun registerNeedsEqualPasswordsAndANewAccount() {
        val screen = openConfigured(oneSDKSelfRegisterView::class.java)
        screen.fill(R.id.accountText to "new@example.com", R.id.passwordText1 to "secret1", R.id.passwordText2 to "secret2")
        screen.tap(R.id.registerBtn)
        assertEquals(text(R.string.noagreementpassword), toast())

        screen.fill(R.id.passwordText2 to "secret1")
        screen.tap(R.id.registerBtn)
        waitFor("the session") { config.account == "new@example.com" }
        assertEquals("new@example.com", stored("onesdk_access_account"))
        assertTrue(screen.isFinishing)

        // Registering the same account a second time is refused with the server's own message.
        screen.tap(R.id.registerBtn)
        waitFor("the refusal") { toast() == "This account is already registered" }

        // The refusal still shows when the screen is closed before it comes.
        ShadowToast.reset()
        val closed = Robolectric.buildActivity(oneSDKSelfRegisterView::class.java).setup()
        closed.get().fill(R.id.accountText to "new@example.com", R.id.passwordText1 to "secret1", R.id.passwordText2 to "secret1")
        // Holding the server's lock holds back the reply until the screen is destroyed, so the
        // toast must come from code that no longer needs the screen.
        synchronized(server) {
            closed.get().tap(R.id.registerBtn)
            closed.pause().stop().destroy()
        }
        waitFor("the refusal after closing") { toast() == "This account is already registered" }
    }

    @Test
    fun failedLoginAndRegisterPostsCrashNothing() {
        val login = openConfigured(oneSDKSelfLoginView::class.java)
        val register = open(oneSDKSelfRegisterView::class.java)
        // Both posts fail against the stopped server. Idling the main looper runs any result they
        // posted, and neither screen may finish.
        server.stop()
        login.fill(R.id.accountText to "player@example.com", R.id.passwordText to "secret1")
        login.tap(R.id.loginBtn)
        register.fill(R.id.accountText to "new@example.com", R.id.passwordText1 to "secret1", R.id.passwordText2 to "secret1")
        register.tap(R.id.registerBtn)
        Thread.sleep(500)
        idle()
        assertFalse(login.isFinishing || register.isFinishing)
    }

    @Test
    fun autoLoginRenewsAStoredSessionOnceTheConfigArrives() {
        open(oneSDKLoginView::class.java)
        waitFor("the config") { config.autoLoginSuccess }
        val session = register("auto@example.com", "secret1")
        // A real token from registering is saved as the stored session. The config flags are then
        // reset, so the auto-login screen has to wait for a fresh config before renewing.
        for ((key, value) in listOf("account" to "auto@example.com", "token" to session.getString("access_token"),
            "logintype" to "2", "nickName" to "auto")) SdkUtils.permanentSave(app, "onesdk_access_$key", value)
        config.autoLoginResult = ""
        config.autoLoginSuccess = false
        config.initialized = false

        val screen = open(oneSDKAutoLoginView::class.java)
        val nickName = screen.findViewById<TextView>(R.id.nickName)
        assertEquals(View.VISIBLE, nickName.visibility)
        assertEquals("auto", nickName.text.toString())
        assertEquals(text(R.string.IDAutoLogining), screen.findViewById<TextView>(R.id.loginToast).text.toString())
        waitFor("the renewed session") { config.account == "auto@example.com" }
        // A different token proves the session was renewed through the server and not just read
        // back from storage.
        assertNotEquals(session.getString("access_token"), stored("onesdk_access_token"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun closedAutoLoginStopsWaitingForTheConfig() {
        for ((key, value) in listOf("account" to "a@example.com", "token" to "t", "logintype" to "2", "nickName" to "a"))
            SdkUtils.permanentSave(app, "onesdk_access_$key", value)
        // The screen is destroyed at once. The test waits for the config and then 2.5 seconds
        // more, and expects no IAuthLogin sent and the stored token unchanged.
        Robolectric.buildActivity(oneSDKAutoLoginView::class.java).setup().pause().stop().destroy()
        waitFor("the config") { config.autoLoginSuccess }
        Thread.sleep(2500)
        assertFalse(received("IAuthLogin"))
        assertEquals("t", stored("onesdk_access_token"))
    }

    @Test
    fun autoLoginClearsTheStoredSessionWhenTheConfigFails() {
        for ((key, value) in listOf("account" to "a@example.com", "token" to "t", "logintype" to "1", "nickName" to "a"))
            SdkUtils.permanentSave(app, "onesdk_access_$key", value)
        // A wrong app key makes the config fail, which must clear all four stored session values.
        config.setAppKey("not-the-appkey")
        try {
            open(oneSDKAutoLoginView::class.java)
            waitFor("the cleared session") { stored("onesdk_access_nickName").isEmpty() }
            assertEquals("", stored("onesdk_access_account"))
            assertEquals("", stored("onesdk_access_token"))
            assertEquals("", stored("onesdk_access_logintype"))
        } finally {
            config.setAppKey(SdkUtils.getMetaData(app, "appkey"))
        }
    }

    @Test
    fun switchAccountClosesTheScreensAndOpensTheChooser() {
        // Each pair is a screen and its switch button; each screen must finish and start the
        // chooser.
        for (screen in listOf(open(oneSDKAutoLoginView::class.java) to R.id.closeBtn, open(oneSDKUserInfoView::class.java) to R.id.switchBtn)) {
            screen.first.tap(screen.second)
            idle()
            assertTrue(screen.first.isFinishing)
            assertEquals(oneSDKLoginView::class.java.name, shadowOf(app as android.app.Application).nextStartedActivity.component!!.className)
        }
    }
}
