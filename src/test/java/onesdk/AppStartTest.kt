/*
 * Checks how SdkApplication.onCreate reads the test manifest's meta-data. The first test grants
 * INTERNET and runs onCreate. It then expects each value in SdkConfig and BaseActivity, and Adjust
 * started in the sandbox with the manifest token. The second test breaks one entry at a time and
 * reruns onCreate. It expects that entry's message as a toast, with nothing stored, and restores
 * the entry each time.
 */
package onesdk

import android.Manifest
import app.SdkApplication
import app.base.BaseActivity
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.IActivityHandler
import com.taldador.onesdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AppStartTest : SdkTestBase() {
    @Test
    fun manifestValuesAreStoredAndAdjustStartsInSandbox() {
        // The host grants the manifest's install-time permission, which Adjust checks, then starts the app.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.INTERNET)
        (app as SdkApplication).onCreate()
        assertEquals("1001", config.appId)
        assertEquals("1", config.channelId)
        assertEquals("2", config.platformId)
        assertEquals("sample-appkey-7f3a", config.prefix)
        assertEquals("abc123def456", config.getToken())
        assertEquals("1", config.getState())
        assertEquals("sample-client.apps.googleusercontent.com", config.googleClientId)
        assertEquals("1", config.packageType)
        assertEquals("1001", BaseActivity.appId)
        assertEquals("apk", BaseActivity.eqType)
        // The Adjust instance keeps its config behind its activityHandler field, which the test
        // reads by reflection.
        val handlerField = Adjust.getDefaultInstance().javaClass.getDeclaredField("activityHandler")
        handlerField.isAccessible = true
        val adjust = (handlerField.get(Adjust.getDefaultInstance()) as IActivityHandler).adjustConfig
        assertEquals(AdjustConfig.ENVIRONMENT_SANDBOX, adjust.environment)
        assertEquals("abc123def456", adjust.appToken)
    }

    @Test
    fun firstMissingOrInvalidValueIsNamedAndNothingIsStored() {
        val meta = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData
        // Each triple is a key, its bad value (null means removed) and the message onCreate must
        // show.
        for ((key, value, message) in listOf(
            Triple("channelId", null, R.string.nochannelId),
            Triple("adjustState", "3", R.string.notadjustState),
            Triple("isAPK", "apk", R.string.notisapk),
        )) {
            val saved = meta.getString(key)
            if (value == null) meta.remove(key) else meta.putString(key, value)
            // Blanked before each run, so an empty value afterwards shows this run stored nothing
            // rather than leaving an earlier value behind.
            config.setAppId("")
            config.setState("")
            (app as SdkApplication).onCreate()
            assertEquals(text(message), toast())
            assertEquals("", config.appId)
            assertEquals("", config.getState())
            meta.putString(key, saved)
        }
    }
}
