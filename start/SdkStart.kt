// The README's start: the SDK as a game starts it, under Robolectric, against the stand-in server on
// the manifest's address. Run it with `mvn test -Dtest=SdkStart` (see README.md).
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import app.config.SdkConfig
import app.util.SdkUtils
import com.taldador.onesdk.view.login.oneSDKLoginView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.StandInServer
import java.io.File
import java.net.URL

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so the screenshot shows the screen as
 * drawn.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SdkStart {
    @Test
    fun start() {
        // SdkApplication has read the manifest; the stand-in server takes the port that it names.
        val app = RuntimeEnvironment.getApplication()
        val config = SdkConfig.getInstance()
        // Uses the port from the manifest's server URL, so the SDK reaches this server without any
        // config changes.
        val server = StandInServer(SdkUtils.getMetaData(app, "appkey"), URL(config.serverUrl).port).start()
        try {
            val controller = Robolectric.buildActivity(oneSDKLoginView::class.java).setup()
            // Gives the config fetch 15 seconds. Each pass idles the main Looper so the worker's
            // callbacks run, then sleeps to let the worker talk to the server.
            val deadline = System.currentTimeMillis() + 15000
            while (!config.autoLoginSuccess) {
                check(System.currentTimeMillis() < deadline) { "no config from ${config.serverUrl}" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(50)
            }
            // Gives the window focus after the config has arrived, the same order that
            // openConfigured follows.
            controller.windowFocusChanged(true)
            shadowOf(Looper.getMainLooper()).idle()
            val chooser = controller.get()
            // Lists the texts of only the chooser buttons that are visible.
            val shown = listOf(chooser.idBtn!!, chooser.facebookBtn!!, chooser.googleBtn!!)
                .filter { it.visibility == View.VISIBLE }.map { it.text }
            println("login chooser buttons: $shown")
            val screen = chooser.window.decorView
            // Sized to the decor view. A zero width or height would make createBitmap throw.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            // The path is relative to the working directory. mkdirs creates the folder when it
            // does not exist.
            val file = File("target/start/login-chooser.png")
            file.parentFile.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.path}")
        } finally {
            // Stops the server even when the config check or the drawing fails.
            server.stop()
        }
    }
}
