/*
 * Tests the forgotten-password, modify and bind flows on oneSDKForgetView, and the countdown on
 * its code button. mailedCode reads the verification code from the server's log. forgetScreenFor
 * registers an account, types it on the login screen and opens the forget screen from the intent
 * the login screen started. Success is proved by logging in with the new password. Failure shows
 * as a toast, a screen that stays open, or no request reaching the server.
 */
package onesdk

import android.os.Looper
import android.widget.Button
import app.util.ToastHolder
import app.util.ToastUtils
import com.taldador.onesdk.R
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class PasswordFlowsTest : SdkTestBase() {
    private fun mailedCode(account: String): String {
        var line: String? = null
        waitFor("the mail") {
            // The server's threads write the log, so it is read under its own lock; if several
            // codes were mailed, the latest line wins.
            line = synchronized(server.log) { server.log.lastOrNull { it.startsWith("mail to $account:") } }
            line != null
        }
        // Relies on the code being the line's final six characters.
        return line!!.takeLast(6)
    }

    private fun forgetScreen(from: android.app.Activity) =
        Robolectric.buildActivity(oneSDKForgetView::class.java, started(from)).setup()

    /** Registers the account, types it on the login screen and opens the forgotten-password screen from there. */
    private fun forgetScreenFor(account: String): org.robolectric.android.controller.ActivityController<oneSDKForgetView> {
        val login = openConfigured(oneSDKSelfLoginView::class.java)
        register(account, "secret1")
        login.fill(R.id.accountText to account)
        login.tap(R.id.forgetBtn)
        return forgetScreen(login)
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        val screen = forgetScreenFor("forget@example.com").get()
        assertEquals("forget@example.com", screen.findViewById<android.widget.EditText>(R.id.accountText).text.toString())
        // Clearing the held Toast puts ToastUtils back into its first-toast case, which the thread
        // check below covers.
        ToastHolder.toast = null
        screen.tap(R.id.getBtn)
        val code = mailedCode("forget@example.com")
        waitFor("the code's msg") { toast() == "The code has been sent to forget@example.com" }
        // The first toast, shown from the request's thread, leaves no thread behind.
        waitFor("the request's thread to end") {
            // A live stack frame in ToastUtils would mean some thread is still inside it.
            Thread.getAllStackTraces().values.none { trace -> trace.any { it.className.startsWith(ToastUtils::class.java.name) } }
        }

        // Picks a code that cannot match the mailed one: 222222 if the mail held 111111, otherwise
        // 111111.
        screen.fill(R.id.VerificationCode to (if (code == "111111") "222222" else "111111"), R.id.newPasswordText to "newpass1")
        screen.tap(R.id.okBtn)
        waitFor("the refusal") { toast() == "Wrong verification code" }
        assertFalse(screen.isFinishing)

        screen.fill(R.id.VerificationCode to code)
        screen.tap(R.id.okBtn)
        waitFor("the screen to close") { screen.isFinishing }
        // A successful login with the new password shows the reset took effect on the server.
        assertEquals("200", post("ILogin", "account" to "forget@example.com", "password" to "newpass1").getString("code"))
    }

    @Test
    fun replyReachesAClosedScreenAndAFailedPostCrashesNothing() {
        val controller = forgetScreenFor("closed@example.com")
        // The stand-in answers only once the screen is closed.
        synchronized(server) {
            controller.get().tap(R.id.getBtn)
            controller.pause().stop().destroy()
        }
        waitFor("the code's msg") { toast() == "The code has been sent to closed@example.com" }

        val screen = forgetScreenFor("down@example.com").get()
        // With the server stopped, neither the code request nor the submit may close the screen or
        // crash.
        server.stop()
        screen.tap(R.id.getBtn)
        screen.fill(R.id.VerificationCode to "123456", R.id.newPasswordText to "secret2")
        screen.tap(R.id.okBtn)
        Thread.sleep(500)
        assertFalse(screen.isFinishing)
    }

    @Test
    fun modifyNeedsTheSignedInAccount() {
        // The session is set directly; the modify button's intent then carries index "2" to the
        // forget screen.
        config.account = "mod@example.com"
        config.loginType = "2"
        open(oneSDKUserInfoView::class.java).also { centre ->
            centre.tap(R.id.modifyBtn)
            val intent = started(centre)
            assertEquals("2", intent.getStringExtra("index"))
            val screen = Robolectric.buildActivity(oneSDKForgetView::class.java, intent).setup().get()
            waitFor("the config") { config.autoLoginSuccess }
            // An account other than the signed-in one fails locally with noagreementaccount, so no
            // IModifyCode is sent.
            screen.fill(R.id.accountText to "other@example.com")
            screen.tap(R.id.getBtn)
            assertEquals(text(R.string.noagreementaccount), toast())
            Thread.sleep(200)
            assertFalse(received("IModifyCode"))
        }
    }

    @Test
    fun guestBindsAnEmail() {
        openConfigured(oneSDKSelfLoginView::class.java)
        // A guest login on the server comes first, and login type "1" gives the centre a guest
        // session to bind.
        post("IGuestLogin")
        config.loginType = "1"
        val centre = open(oneSDKUserInfoView::class.java)
        centre.tap(R.id.bindBtn)
        val screen = forgetScreen(centre).get()
        screen.fill(R.id.accountText to "bound@example.com")
        screen.tap(R.id.getBtn)
        screen.fill(R.id.VerificationCode to mailedCode("bound@example.com"), R.id.newPasswordText to "secret1")
        screen.tap(R.id.okBtn)
        waitFor("the bound account") { stored("onesdk_access_account") == "bound@example.com" }
        assertEquals("2", config.loginType)
        assertEquals("bound@example.com", config.account)
        // Binding stores the new account but leaves the stored token empty.
        assertEquals("", stored("onesdk_access_token"))
        assertEquals("200", post("ILogin", "account" to "bound@example.com", "password" to "secret1").getString("code"))
    }

    @Test
    fun codeButtonCountsDownThenResets() {
        val controller = forgetScreenFor("count@example.com")
        val screen = controller.get()
        val button = screen.findViewById<Button>(R.id.getBtn)
        screen.tap(R.id.getBtn)
        waitFor("the count") { button.text.toString() == "30S" }
        assertFalse(button.isEnabled)
        // Robolectric moves the paused main looper through virtual time, so 3 seconds take the
        // label from 30S to 27S.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("27S", button.text.toString())
        // Destroying the screen does not stop the countdown. After 26 more seconds the label reads
        // 1S. The final second restores the label, re-enables the button and resets the static
        // countdown state to 30.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        assertEquals("1S", button.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(text(R.string.getCode), button.text.toString())
        assertTrue(button.isEnabled)
        assertFalse(oneSDKForgetView.countingDown)
        assertEquals(30, oneSDKForgetView.countdownSeconds)
    }
}
