/*
 * Reads the SDK's settings as strings through SdkUtils.getMetaData at start-up. It shows a toast
 * for the first missing or invalid one, and otherwise writes them all into SdkConfig. The Adjust
 * state is then read back from SdkConfig to start Adjust in sandbox or production and to register
 * LifecycleCallbacks. The companion's get returns the instance whose onCreate ran, falling back to
 * a lazily built one, and settings offers the same lookup.
 */
package app

import android.app.Activity
import android.app.Application
import android.util.Log
import app.config.SdkConfig
import app.context.ContextHolder
import app.util.SdkUtils
import app.util.ToastUtils
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.taldador.onesdk.R

class SdkApplication : Application() {
    /** The SDK's open screens, which logout and the result handler finish. */
    val activities = ArrayList<Activity>()

    /** The name the screens reach the application under. */
    object settings {
        // Returns the same object as SdkApplication.get(), so both paths reach one instance.
        fun getInstance() = get()
    }



    companion object {
        /**
         * Get the application instance.
         */
        @get:JvmName("lazyInstance")
        private val instance by lazy {
            SdkApplication()
        }

        /** The running application, set in onCreate. */
        private var created: SdkApplication? = null

        /**
         * Get the application instance: the running one, or the lazy one where the game's
         * Application is another.
         */
        fun get(): SdkApplication {
            // The lazy instance is used only while onCreate has not run on this class, for example
            // when another Application class started the process.
            return created ?: instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so get() returns this instance for the rest of start-up and afterwards.
        created = this

        // An app context set earlier is kept; this one is stored only when none exists yet.
        if (ContextHolder.getAppContext() == null) {
            ContextHolder.setAppContext(applicationContext)
        }

        ContextHolder.getAppContext()?.let { context ->
            // Get meta-data config
            //gg
            val googleClientId = SdkUtils.getMetaData(context, "google_client_id")
            //fb
            val facebookAppId = SdkUtils.getMetaData(context, "facebook_app_id")
            val fbLoginProtocolScheme = SdkUtils.getMetaData(context, "fb_login_protocol_scheme")
            val facebookClientToken = SdkUtils.getMetaData(context, "facebook_client_token")

            //adjust
            val appTokenAdjust = SdkUtils.getMetaData(context, "adjustToken")
            val isSandboxAdjust = SdkUtils.getMetaData(context, "adjustState")

            val appId = SdkUtils.getMetaData(context, "appId")
            val appKey = SdkUtils.getMetaData(context, "appkey")
            val channelId = SdkUtils.getMetaData(context, "channelId")
            val platformId = SdkUtils.getMetaData(context, "platformId")

            //other
            val isAPK = SdkUtils.getMetaData(context, "isAPK")
            // Optional: where the SDK's server is.
            val serverUrl = SdkUtils.getMetaData(context, "serverUrl")

            // Checks run in this order and only the first failure is reported. For example,
            // adjustState "3" with every earlier key present yields notadjustState, even if
            // googleClientId or later keys are also empty. Both isAPK and adjustState must be
            // exactly "1" or "2".
            val errString = when {
                appId.isEmpty() -> R.string.noappid
                appKey.isEmpty() -> R.string.noappkey
                channelId.isEmpty() -> R.string.nochannelId
                platformId.isEmpty() -> R.string.noplatformId
                appTokenAdjust.isEmpty() -> R.string.noadjustToken
                isSandboxAdjust.isEmpty() -> R.string.noadjustState
                (isSandboxAdjust != "1" && isSandboxAdjust != "2") -> R.string.notadjustState
                googleClientId.isEmpty() -> R.string.nogoogleclientid
                isAPK.isEmpty() -> R.string.noisapk
                (isAPK != "1" && isAPK != "2") -> R.string.notisapk
                facebookAppId.isEmpty() -> R.string.nofbAppID
                fbLoginProtocolScheme.isEmpty() -> R.string.nofbScheme
                facebookClientToken.isEmpty() -> R.string.nofbToken
                else -> null
            }

            if (errString != null) {
                ToastUtils.showToast(context, SdkUtils.getResString(context, errString))
                // Leaves only the let block, so nothing is written to SdkConfig, yet the Adjust
                // setup below still runs on whatever state SdkConfig already held.
                return@let
            }

            // all config is added
            Log.d("always", ("APPID is $appId"
                + " APPKEY is ***"
                + " CHANNEL_ID is $channelId"
                + " PLATFORM_ID is $platformId"
                + " adjustToken is $appTokenAdjust"
                + " adjustState is $isSandboxAdjust"
                + " googleID is $googleClientId"
                + " isAPK is $isAPK"
                + " fbAppId is $facebookAppId"
                + " fbScheme is $fbLoginProtocolScheme"
                + " fbToken is $facebookClientToken"))

            SdkConfig.getInstance().apply {
                // write to sdk
                setAppId(appId)
                setAppKey(appKey)
                setChannelId(channelId)
                setPlatformId(platformId)
                // Unlike the other fields, this one comes from permanentLoad under
                // "phone_md5_code" rather than from the meta-data values.
                phoneMd5Code = SdkUtils.permanentLoad(context, "phone_md5_code")
                setToken(appTokenAdjust)
                setState(isSandboxAdjust)
                setGoogleID(googleClientId)
                setAPK(isAPK)
                setAdvertirement(false)
                // A blank serverUrl leaves SdkConfig's existing value in place, since this key is
                // optional.
                if (serverUrl.isNotEmpty()) this.serverUrl = serverUrl
            }

        }

        // State "1" starts Adjust in sandbox with warning logs, and "2" starts it in production
        // with logs suppressed. Any other value, such as after a failed check, starts no Adjust
        // and registers no callbacks.
        if (SdkConfig.getInstance().getState() == "1") {


            val config = AdjustConfig(
                applicationContext,
                SdkConfig.getInstance().getToken(), AdjustConfig.ENVIRONMENT_SANDBOX
            );
            config.setLogLevel(LogLevel.WARN)
            config.setNeedsCost(true)
            Adjust.onCreate(config)
            // Callbacks are registered only after Adjust.onCreate, so resume and pause reach
            // Adjust only once it is configured.
            registerActivityLifecycleCallbacks(LifecycleCallbacks())

        } else if (SdkConfig.getInstance().getState() == "2") {


            val config = AdjustConfig(
                applicationContext,
                SdkConfig.getInstance().getToken(), AdjustConfig.ENVIRONMENT_PRODUCTION
            );
            config.setLogLevel(LogLevel.SUPRESS)
            config.setNeedsCost(true)
            Adjust.onCreate(config)
            registerActivityLifecycleCallbacks(LifecycleCallbacks())
        }
    }
}
