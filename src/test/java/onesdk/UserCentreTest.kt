/*
 * Tests the user centre and the account-deletion screen against StandInServer. guestSession opens
 * a screen only so that the config arrives, then signs in a guest by a direct post and writes the
 * session into the config and preferences by hand. The tests check which buttons the centre shows
 * for a guest and for each pay flag. They also check that a refused logout still shows its toast,
 * even after the centre has closed, and that failed posts crash no thread. The last test covers
 * deletion: the countdown, the offline check, and a completed delete.
 */
package onesdk

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.taldador.onesdk.R
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.login.oneSDKSelfLoginView
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView
import app.util.SdkUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class UserCentreTest : SdkTestBase() {
    /** Signs in a guest at the stand-in server and stores its session as the result handler does. */
    private fun guestSession(): String {
        // Waits for the config answer, so the config and the phone code that post() sends are set
        // before the guest login.
        openConfigured(oneSDKSelfLoginView::class.java)
        // StandInServer keys guests by the posted phone_md5_code, so the same code gives back the
        // same guest.
        val session = post("IGuestLogin")
        config.account = session.getString("account")
        config.userId = session.getString("user_id")
        config.nickName = session.getString("nickName")
        config.loginType = "1"
        for ((key, value) in listOf("account" to config.account, "token" to session.getString("access_token"),
            "logintype" to "1", "nickName" to config.nickName)) SdkUtils.permanentSave(app, "onesdk_access_$key", value)
        return config.account
    }

    @Test
    fun userCentreShowsTheSessionAndTheButtonsForItsType() {
        // Set before the config is fetched, so the answer carries isShowPayBtn "0".
        server.payButton = "0"
        val account = guestSession()
        val centre = open(oneSDKUserInfoView::class.java)
        assertEquals(account, centre.findViewById<TextView>(R.id.accountPromptText).text.toString())
        assertEquals(config.userId, centre.findViewById<TextView>(R.id.idPromptText).text.toString())
        assertEquals(config.nickName, centre.findViewById<TextView>(R.id.namePrompttText).text.toString())
        assertEquals(View.VISIBLE, centre.findViewById<Button>(R.id.bindBtn).visibility)
        assertEquals(View.GONE, centre.findViewById<Button>(R.id.modifyBtn).visibility)
        // The pay flag "0" makes the pay button INVISIBLE, not GONE, so it still takes its place
        // in the layout.
        assertEquals(View.INVISIBLE, centre.findViewById<Button>(R.id.payBtn).visibility)
        server.payButton = "1"
        // Without these resets, openConfigured's wait would pass at once on the old config, and
        // the new pay flag "1" would never be read.
        config.initialized = false
        config.autoLoginSuccess = false
        assertEquals(View.VISIBLE, openConfigured(oneSDKUserInfoView::class.java).findViewById<Button>(R.id.payBtn).visibility)
    }

    @Test
    fun refusedLogoutShowsTheServersMsg() {
        val centre = openConfigured(oneSDKUserInfoView::class.java)
        // No account at StandInServer has this user id, so ILogout answers 401 "Not logged in".
        config.userId = "nobody"
        config.nickName = "nobody"
        centre.tap(R.id.exitBtn)
        waitFor("the refusal") { toast() == "Not logged in" }
        assertFalse(centre.isFinishing)

        // The refusal still shows when the centre is closed before it comes.
        ShadowToast.reset()
        val controller = Robolectric.buildActivity(oneSDKUserInfoView::class.java).setup()
        // StandInServer computes its reply while holding this lock. Holding the lock here keeps
        // the reply back until the centre is destroyed.
        synchronized(server) {
            controller.get().tap(R.id.exitBtn)
            controller.pause().stop().destroy()
        }
        waitFor("the refusal after closing") { toast() == "Not logged in" }

        // A logout that fails to connect crashes nothing.
        server.stop()
        // With the server stopped, the logout post fails to connect. Any uncaught exception in the
        // worker is recorded by SdkTestBase's handler and fails the test in stopServer.
        open(oneSDKUserInfoView::class.java).tap(R.id.exitBtn)
        // Gives the worker thread time to fail before the test ends.
        Thread.sleep(500)
    }

    @Test
    fun failedDeletionPostCrashesNothing() {
        guestSession()
        val screen = open(oneSDKEliminateTipsView::class.java)
        // 16 seconds of Looper time run past the 15-second countdown, so the confirm button is
        // enabled.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        // Stopped before the tap, so IDelUser cannot connect.
        server.stop()
        screen.tap(R.id.confirmBtn)
        Thread.sleep(500)
        idle()
        assertFalse(screen.isFinishing)
    }

    @Test
    fun deleteCountsDownThenRemovesTheAccount() {
        val account = guestSession()
        val centre = open(oneSDKUserInfoView::class.java)
        centre.tap(R.id.clearBtn)
        // Starts the screen from the Intent the centre fired, so it gets whatever extras the
        // centre passed.
        val screen = Robolectric.buildActivity(oneSDKEliminateTipsView::class.java, started(centre)).setup().get()
        val confirm = screen.findViewById<Button>(R.id.confirmBtn)
        assertEquals("Delete(15S)", confirm.text.toString())
        assertFalse(confirm.isEnabled)
        // Runs the Looper clock one second past the 15-second countdown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertTrue(confirm.isEnabled)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetwork
        val capabilities = connectivity.getNetworkCapabilities(network)
        // Empty capabilities make the device look offline, so the tap should show the no-network
        // toast and send nothing.
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance())
        confirm.performClick()
        assertEquals(text(R.string.nonetwork), toast())
        // Gives a worker thread time to post if it was going to. received() then checks the
        // server's log for the post.
        Thread.sleep(200)
        assertFalse(received("IDelUser"))

        // Restores the saved capabilities so that the next tap goes online.
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        confirm.performClick()
        waitFor("the cleared session") { stored("onesdk_access_token").isEmpty() }
        // IDelUser has removed the account, along with its tokens and guest entries.
        assertNull(server.account(account))
        assertEquals("", stored("onesdk_access_account"))
        assertTrue(screen.isFinishing && centre.isFinishing)
    }
}
