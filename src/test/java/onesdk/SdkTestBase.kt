package onesdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import app.SdkApplication
import app.base.BaseActivity
import app.http.HttpPoster
import org.json.JSONObject
import app.config.SdkConfig
import app.context.ContextHolder
import app.util.SdkUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandInServer

/**
 * Starts the stand-in server for each test and points the SDK at it, with no session stored. What a
 * thread leaves uncaught fails the test: on Android it ends the app.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    lateinit var server: StandInServer
    private val crashes = java.util.Collections.synchronizedList(ArrayList<String>())
    val app: Context get() = RuntimeEnvironment.getApplication()
    val config get() = SdkConfig.getInstance()

    @Before
    fun startServer() {
        Thread.setDefaultUncaughtExceptionHandler { thread, e -> crashes.add("${thread.name}: $e") }
        ContextHolder.setAppContext(app)
        app.getSharedPreferences("file", Context.MODE_PRIVATE).edit().clear().commit()
        server = StandInServer(SdkUtils.getMetaData(app, "appkey")).start()
        config.apply {
            serverUrl = server.url
            initialized = false
            autoLoginResult = ""
            autoLoginSuccess = false
            phoneMd5Code = ""
            account = ""
            userId = ""
            loginType = ""
            payLoop = ""
        }
        SdkApplication.get().activities.clear()
    }

    @After
    fun stopServer() {
        server.stop()
        assertEquals(listOf<String>(), crashes)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main Looper until the condition holds, while the SDK's worker threads talk to the server. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        fail("timed out waiting for $what")
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun text(id: Int) = app.getString(id)

    fun <T : Activity> open(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Opens a screen, waits until the config has arrived from the stand-in server, then gives it the window's focus. */
    fun <T : Activity> openConfigured(type: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(type, intent).setup()
        waitFor("the config") { config.autoLoginSuccess }
        controller.windowFocusChanged(true)
        idle()
        return controller.get()
    }

    fun stored(key: String) = SdkUtils.permanentLoad(app, key)

    fun received(name: String) = synchronized(server.log) { server.log.contains("POST $name") }

    /** Posts a signed request to the stand-in server as the SDK does, and gives its answer. */
    fun post(name: String, vararg fields: Pair<String, String>): JSONObject {
        val json = JSONObject().put("CHANNEL_ID", config.channelId).put("phone_md5_code", BaseActivity.phoneMd5Code)
            .put("APPID", config.appId).put("PLATFORM_ID", config.platformId)
        for ((key, value) in fields) json.put(key, value)
        json.put("SIGN", SdkUtils.sortAndSha256(json))
        return JSONObject(HttpPoster.post(config.urlOf(name), json))
    }

    fun register(account: String, password: String) = post("IRegister", "account" to account, "password" to password)

    /** Types into the screen's fields and taps its button. */
    fun Activity.fill(vararg fields: Pair<Int, String>) {
        for ((id, value) in fields) findViewById<EditText>(id).setText(value)
    }

    fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    fun started(from: Activity): Intent = shadowOf(from).nextStartedActivity
}
