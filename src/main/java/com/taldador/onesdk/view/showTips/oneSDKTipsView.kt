/*
 * Shows a centred dialog that offers guest login. Confirming checks the network and that a guest
 * login URL is configured, then signs the four BaseActivity ids and posts them on a background
 * thread. A non-empty reply goes to the main looper as message 20481, which MessageHandler handles
 * as a login answer. The dialog joins the shared activities list, so a successful login closes it.
 * Back only finishes it.
 */
package com.taldador.onesdk.view.showTips

import android.os.Bundle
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
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import org.json.JSONObject

class oneSDKTipsView : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_tips)
        SdkApplication.settings.getInstance().activities.add(this)
        activityInstance = this
        logTag = "oneSDKSelfLoginView"

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)


        val confirmButton = findViewById<Button>(R.id.confirmBtn)
        confirmButton.setOnClickListener { v->
            onConfirmClick(this,v)
        }

        findViewById<Button>(R.id.backBtn).setOnClickListener { v->
            onBackClick(this,v)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        activityInstance = null
    }

    companion object {

        /**
         * Held in the companion, set in onCreate and cleared in onDestroy. onConfirmClick reads it
         * with !! instead of using its activity parameter.
         */
        var activityInstance: oneSDKTipsView? = null

        /**
         * Called on the thread started by buildGuestLoginRequest. An empty reply posts no message.
         */
        fun postGuestLogin(requestJson: JSONObject) {
            val url = SdkConfig.provider.service.guestLoginUrl
            Log.d(logTag, "doGuestLogin url is " + url)
            val responseStr = HttpPoster.post(url, requestJson)
            Log.d(logTag, "doGuestLogin result is " + responseStr)
            if (responseStr.isNotEmpty()) {
                MainLooperHolder.send(20481, responseStr)
            }
        }

        fun buildGuestLoginRequest() {
            val retMap = JSONObject()
            retMap.put("CHANNEL_ID", channelId)
            retMap.put("phone_md5_code", phoneMd5Code)
            retMap.put("APPID", appId)
            retMap.put("PLATFORM_ID", platformId)
            // The signature covers only the four ids, and SIGN is put afterwards, so it is not
            // part of its own input.
            val newSign = SdkUtils.sortAndSha256(retMap)
            Log.d(logTag, "doGuestLogin newSign is " + newSign)
            retMap.put("SIGN", newSign)

            Thread {
                postGuestLogin(retMap)
            }.start()
        }

        /**
         * Here the check is on the guest login URL itself. If it is empty, a toast is shown and
         * the config is requested again instead of sending.
         */
        fun onConfirmClick(activity: oneSDKTipsView,v:View){
            if (!SdkUtils.isNetworkConnected(activityInstance!!)) {
                ToastUtils.showToast(activityInstance!!, SdkUtils.getResString(activityInstance!!, R.string.nonetwork))
                return
            }
            if(SdkConfig.provider.service.guestLoginUrl.isEmpty()){

                ToastUtils.showToast(activityInstance!!, SdkUtils.getResString(activityInstance!!, R.string.interfaceNameFailed))
                ConfigFetcher.startSignedConfigRequest()
                return
            }
            buildGuestLoginRequest()
        }

        fun onBackClick(activity: oneSDKTipsView,v:View){
            activity.finish()
        }

    }
}
