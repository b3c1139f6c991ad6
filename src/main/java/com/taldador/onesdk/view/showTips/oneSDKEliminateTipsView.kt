/*
 * Shows a centred dialog asking the user to confirm account deletion. While a TipsCountdownTimer
 * runs, the Delete button stays disabled and shows a countdown that starts at 15 seconds.
 * Confirming checks the network and the configured eliminate interface name, then builds a signed
 * clear-account request and posts it on a background thread. A non-empty reply goes to the main
 * looper as message 20484, the code MessageHandler treats as the deletion answer. The dialog adds
 * itself to the shared activities list so that handler's finishScreens can close it.
 */
package com.taldador.onesdk.view.showTips

import android.os.Bundle
import android.os.CountDownTimer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import app.SdkApplication
import app.base.BaseActivity
import app.base.ConfigFetcher
import app.config.SdkConfig
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.tips.TipsCountdownTimer
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import org.json.JSONObject

class oneSDKEliminateTipsView : BaseActivity() {
    /**
     * Starts at 0 and is set to 15 in onCreate before the button label is built from it.
     */
    var countdownSeconds: Int = 0
    var confirmButton: Button? = null
    /**
     * Set in onCreate and cleared in onDestroy. onConfirmClick reads it with !!, so a click after
     * destruction throws.
     */
    var activityInstance: oneSDKEliminateTipsView? = null
    /**
     * Kept so onDestroy can cancel the countdown when the dialog closes.
     */
    var timer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_eliminate)
        // Registering here lets a successful deletion or login answer finish this dialog along
        // with the other SDK screens.
        SdkApplication.settings.getInstance().activities.add(this)
        activityInstance = this
        logTag = "oneSDKEliminateTipsView"

        // The window spans the full width, fits its content's height and is centred.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        countdownSeconds = 15

        confirmButton = findViewById(R.id.confirmBtn)
        // The button starts disabled and half transparent, and with 15 seconds the label reads
        // Delete(15S).
        confirmButton!!.isEnabled = false
        confirmButton!!.alpha = .5f
        confirmButton!!.text = "Delete(" + countdownSeconds + "S)"
        timer = TipsCountdownTimer(this)
        timer!!.start()
        confirmButton!!.setOnClickListener { v ->
            onConfirmClick(this, v)
        }

        val cancelButton = findViewById<Button>(R.id.cancleBtn)
        cancelButton.setOnClickListener { 
            onCancelClick(this,it)
        }
        findViewById<Button>(R.id.backBtn).setOnClickListener {
            onBackClick(this,it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.cancel()
        activityInstance = null
    }

    companion object {

        /**
         * Called on the thread started by buildClearAccountRequest. An empty reply sends no
         * message, so nothing further happens.
         */
        fun postClearAccount(requestJson: JSONObject) {
            val url = SdkConfig.provider.service.clearAccountUrl

            Log.d(logTag, "doClearAccount url is " + url)

            val responseStr = HttpPoster.post(url, requestJson)
            Log.d(logTag, "doClearAccount result is " + responseStr)
            if (responseStr.isNotEmpty()) {
                MainLooperHolder.send(20484, responseStr)
            }
        }

        /**
         * The signature covers the seven entries put so far: CHANNEL_ID, phone_md5_code, APPID,
         * PLATFORM_ID, user_id, loginType and token. SIGN is added after it is computed.
         */
        fun buildClearAccountRequest() {
            val retMap = JSONObject()
            retMap.put("CHANNEL_ID", channelId)
            retMap.put("phone_md5_code", phoneMd5Code)
            retMap.put("APPID", appId)
            retMap.put("PLATFORM_ID", platformId)
            retMap.put("user_id",SdkConfig.provider.service.userId)
            retMap.put("loginType",SdkConfig.provider.service.loginType)
            retMap.put("token","1")
            var newSign = SdkUtils.sortAndSha256(retMap)
            Log.d(logTag, "doClearAccount newSign is " + newSign)
            retMap.put("SIGN", newSign)

            Thread {
                postClearAccount(retMap)
            }.start()

        }

        /**
         * The network check comes first. If the eliminate interface name is empty, a toast is
         * shown and a fresh signed config request starts, and nothing is sent. The request is
         * built only when both checks pass.
         */
        fun onConfirmClick(activity: oneSDKEliminateTipsView,v:View){
            if (!SdkUtils.isNetworkConnected(activity.activityInstance!!)) {
                ToastUtils.showToast(activity.activityInstance!!, SdkUtils.getResString(activity.activityInstance!!, R.string.nonetwork))
                return
            }
            if(SdkConfig.provider.service.eliminateInterfaceName.isEmpty()){

                ToastUtils.showToast(activity.activityInstance!!, SdkUtils.getResString(activity.activityInstance!!, R.string.interfaceNameFailed))
                ConfigFetcher.startSignedConfigRequest()
                return
            }
            buildClearAccountRequest()
        }
        fun onCancelClick(activity: oneSDKEliminateTipsView,v:View){
            activity.finish()
        }
        fun onBackClick(activity: oneSDKEliminateTipsView,v:View){
            activity.finish()
        }

    }

}
