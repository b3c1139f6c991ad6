package onesdk

import android.content.Intent
import android.webkit.WebView
import app.billing.PayManager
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
        Thread.sleep(1200)
        assertFalse(page.isFinishing)
        // The pay page's form, as the player submits it.
        val form = URL(payUrl).openConnection() as HttpURLConnection
        form.requestMethod = "POST"
        form.doOutput = true
        form.outputStream.use { it.write("order_id=order-1&paid=1".toByteArray()) }
        assertTrue(form.inputStream.readBytes().toString(Charsets.UTF_8).contains("paid"))
        waitFor("the page to close") { page.isFinishing }
    }

    @Test
    fun homeKeyClosesThePayPage() {
        val page = Robolectric.buildActivity(oneSDKOpenWeb::class.java, Intent().putExtra("urlPath", "${server.url}?c=IGoGame&m=IPayPage")).setup().get()
        app.sendBroadcast(Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED).putExtra("openWebReason", "openWebHomekey"))
        idle()
        assertTrue(page.isFinishing)
    }

    @Test
    fun consumedPurchaseIsReportedAndAnUnownedOneIsNot() {
        openConfigured(oneSDKUserInfoView::class.java)
        val purchase = Purchase("""{"purchaseToken":"token-1","orderId":"GPA.1","packageName":"com.game"}""", "signature")
        PayManager.billingClient.completePurchase(purchase)
        waitFor("the report") { synchronized(server) { server.payReports.isNotEmpty() } }
        val report = JSONObject(String(Base64.getDecoder().decode(server.payReports.single())))
        assertEquals("token-1", report.getString("googleToken"))
        assertEquals("GPA.1", report.getString("googleOrderId"))
        assertEquals(purchase.originalJson, report.getString("googleOriginalJson"))

        val unowned = Purchase("""{"purchaseToken":"token-2","orderId":"GPA.2"}""", "signature")
        PayManager.onPurchasesUpdated(BillingResult(BillingClient.BillingResponseCode.OK), listOf(unowned))
        Thread.sleep(300)
        assertEquals(1, server.payReports.size)
    }
}
