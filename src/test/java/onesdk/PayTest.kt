/*
 * Tests the pay page and the reporting of Play Billing purchases. The pay page loads the pay URL
 * from the centre's intent. With payLoop "1" it keeps asking IPayState until its order is paid,
 * then finishes; pay submits the page's form directly, as a player would. Other tests check that
 * polling outlasts a stopped server and stops with the page, and that the home key closes the
 * page. The last test checks that a completed purchase is reported once and a purchase given
 * straight to onPurchasesUpdated is not.
 */
package onesdk

import android.content.Intent
import android.webkit.WebView
import app.billing.PayManager
import app.util.SdkUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.taldador.onesdk.R
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

class PayTest : SdkTestBase() {
    @Test
    fun payPageClosesOnceTheStandInHasTheOrderPaid() {
        val centre = openConfigured(oneSDKUserInfoView::class.java)
        centre.tap(R.id.payBtn)
        val intent = started(centre)
        val payUrl = "${server.url}?c=IGoGame&m=IPayPage"
        assertEquals(payUrl, intent.getStringExtra("urlPath"))
        config.payLoop = "1"
        val page = Robolectric.buildActivity(oneSDKOpenWeb::class.java, Intent(intent).putExtra("oid", "order-1")).setup().get()
        assertEquals(payUrl, shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        // After 1.2 seconds unpaid the page must still be open; only paying order-1 closes it.
        Thread.sleep(1200)
        assertFalse(page.isFinishing)
        pay("order-1")
        waitFor("the page to close") { page.isFinishing }
    }

    /** Submits the pay page's form, as the player does. */
    private fun pay(order: String) {
        val form = URL("${server.url}?c=IGoGame&m=IPayPage").openConnection() as HttpURLConnection
        form.requestMethod = "POST"
        form.doOutput = true
        form.outputStream.use { it.write("order_id=$order&paid=1".toByteArray()) }
        assertTrue(form.inputStream.readBytes().toString(Charsets.UTF_8).contains("paid"))
    }

    private fun payPage(order: String) = Robolectric.buildActivity(oneSDKOpenWeb::class.java,
        Intent().putExtra("urlPath", "${server.url}?c=IGoGame&m=IPayPage").putExtra("oid", order)).setup()

    /**
     * Counts the IPayState posts in the server's log, read under the log's lock.
     */
    private fun payStateAsked() = synchronized(server.log) { server.log.count { it == "POST IPayState" } }

    @Test
    fun payLoopOutlastsAFailedPollAndEndsWithThePage() {
        openConfigured(oneSDKUserInfoView::class.java)
        config.payLoop = "1"
        val port = URL(server.url).port
        // The server is stopped before the page opens and restarted on the same port 1.5 seconds
        // later, so early polls fail and polling must carry on past them.
        server.stop()
        val page = payPage("order-1").get()
        Thread.sleep(1500)
        server = StandInServer(SdkUtils.getMetaData(app, "appkey"), port).start()
        pay("order-1")
        waitFor("the page to close") { page.isFinishing }

        // A page that the player leaves before paying stops asking.
        payPage("order-2").pause().stop().destroy()
        // The first sleep lets any poll already in flight land; after that the count must not
        // change for 1.5 seconds.
        Thread.sleep(1200)
        val asked = payStateAsked()
        Thread.sleep(1500)
        assertEquals(asked, payStateAsked())
    }

    @Test
    fun homeKeyClosesThePayPage() {
        val page = Robolectric.buildActivity(oneSDKOpenWeb::class.java, Intent().putExtra("urlPath", "${server.url}?c=IGoGame&m=IPayPage")).setup().get()
        // The home key arrives as an ACTION_CLOSE_SYSTEM_DIALOGS broadcast whose reason extra is
        // "homekey".
        app.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        idle()
        assertTrue(page.isFinishing)
    }

    @Test
    fun consumedPurchaseIsReportedAndAnUnownedOneIsNot() {
        openConfigured(oneSDKUserInfoView::class.java)
        val purchase = Purchase("""{"purchaseToken":"token-1","orderId":"GPA.1","packageName":"com.game"}""", "signature")
        PayManager.billingClient.completePurchase(purchase)
        waitFor("the report") { synchronized(server) { server.payReports.isNotEmpty() } }
        // Each report is Base64-encoded JSON holding the purchase token, the order id and the
        // purchase's full JSON.
        val report = JSONObject(String(Base64.getDecoder().decode(server.payReports.single())))
        assertEquals("token-1", report.getString("googleToken"))
        assertEquals("GPA.1", report.getString("googleOrderId"))
        assertEquals(purchase.originalJson, report.getString("googleOriginalJson"))

        val unowned = Purchase("""{"purchaseToken":"token-2","orderId":"GPA.2"}""", "signature")
        // This purchase has no packageName and goes straight to onPurchasesUpdated; the report
        // count must stay at one.
        PayManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(unowned))
        Thread.sleep(300)
        assertEquals(1, server.payReports.size)
    }
}
