/*
 * Base activity for the SDK's screens; its companion reads the identity values from SdkConfig
 * once, and an onCreate with network starts ConfigFetcher's signed request, which signs these
 * values and uses the stored instance.
 */
package app.base

import android.app.Activity
import android.os.Bundle
import app.config.SdkConfig
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R

abstract class BaseActivity : Activity() {
    companion object {
        val appId: String
        val channelId: String
        val platformId: String
        var phoneMd5Code: String
        val eqType: String
        var logTag: String

        var instance: BaseActivity? = null

        init {
            val cfg = SdkConfig.provider
            appId = cfg.service.appId
            channelId = cfg.service.channelId
            platformId = cfg.service.platformId
            // An empty stored code is sent as "1", while the service value stays empty until
            // ConfigFetcher stores one.
            phoneMd5Code = if (cfg.service.phoneMd5Code.isEmpty()) "1" else cfg.service.phoneMd5Code
            eqType = if (cfg.service.packageType == "1") "apk" else "aab"
            logTag = "oneSDKBaseActivity"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this

        val cfg = SdkConfig.provider
        // initialized is set only after the request starts, so an offline launch returns early,
        // leaves it false, and the next onCreate tries again.
        if (!cfg.service.initialized) {
            if (!SdkUtils.isNetworkConnected(instance!!)) {
                ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
                return
            }
            ConfigFetcher.startSignedConfigRequest()
            cfg.service.initialized = true
        }

        setFinishOnTouchOutside(false)
    }

    final override fun onResume() {
        super.onResume()
    }
}
