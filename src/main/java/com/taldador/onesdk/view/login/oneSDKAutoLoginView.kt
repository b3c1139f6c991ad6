/*
 * Signs a returning user back in without a form, choosing the way from the stored login type.
 * Types "1" and "2" load the stored token and account and run a LoginStatusPoller on a Timer.
 * Types "3" and "4" hand off to Google and Facebook sign-in, whose results come back through
 * onActivityResult. The companion's startAutoLogin signs a request from a token and an account and
 * posts it on a worker thread through doAutoLogin, which forwards any non-empty reply to the main
 * looper as message 20482. The close button sends the switch message 20483, cancelling the timer
 * first when scheduled is set.
 */
package com.taldador.onesdk.view.login

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.SdkApplication
import app.base.BaseActivity
import app.base.ConfigFetcher
import app.config.SdkConfig
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.login.FacebookLoginHelper
import app.login.handleGoogleSignInResult
import app.login.LoginStatusPoller
import app.login.startGoogleSignIn
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import org.json.JSONObject
import java.util.Timer

class oneSDKAutoLoginView : BaseActivity() {
    var accessToken: String = ""
    var account: String = ""
    var timer: Timer? = null
    var loginTask: LoginStatusPoller? = null
    val delay = 1000
    val period = 1000
    var scheduled = false
    /**
     * This request code is passed to startGoogleSignIn and matched in onActivityResult to pick out
     * the Google result.
     */
    val authRequestCode = 9002

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_one_sdk_autologin)
        val app = SdkApplication.settings.getInstance()
        app.activities.add(this)

        instance = this
        logTag = "oneSDKAutoLoginView"

        //获取手机屏幕窗口
        //设置弹出的效果， -1 表示水平填充屏幕，-2 表示高度自适应
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //设置弹出的activity居中显示
        window.setGravity(Gravity.CENTER)

        val nickNameText = findViewById<TextView>(R.id.nickName)
        var value: String = SdkUtils.permanentLoad(instance!!, "onesdk_access_nickName")
        // An empty stored nickname leaves the text view as the layout sets it.
        if (value.length != 0) {
            nickNameText.visibility = View.VISIBLE
            nickNameText.text = value
        }

        val loginToast = findViewById<TextView>(R.id.loginToast)
        // A type other than "1" to "4", including an empty one, starts nothing and leaves the
        // prompt text as the layout sets it.
        val loginType = SdkUtils.permanentLoad(instance!!, "onesdk_access_logintype")
        // Types "1" and "2" read the stored token and account, then start polling: the first run
        // comes after 1000 ms and then every 1000 ms. Types "3" and "4" sign in again with Google
        // and Facebook.
        if (loginType.equals("1")) {
            accessToken = SdkUtils.permanentLoad(instance!!, "onesdk_access_token")
            account = SdkUtils.permanentLoad(instance!!, "onesdk_access_account")
            // The null checks reuse an existing timer or poller instead of making new ones.
            if (timer == null) {
                timer = Timer()
            }

            if (loginTask == null) {
                loginTask = LoginStatusPoller(instance!!)
            }
            timer?.schedule(loginTask, delay.toLong(), period.toLong())
            loginToast.text = SdkUtils.getResString(instance!!, R.string.guestAutoLogining)
        } else if (loginType.equals("2")) {
            accessToken = SdkUtils.permanentLoad(instance!!, "onesdk_access_token")
            account = SdkUtils.permanentLoad(instance!!, "onesdk_access_account")
            if (timer == null) {
                timer = Timer()
            }
            if (loginTask == null) {
                loginTask = LoginStatusPoller(instance!!)
            }
            timer?.schedule(loginTask, delay.toLong(), period.toLong())
            loginToast.text = SdkUtils.getResString(instance!!, R.string.IDAutoLogining)
        } else if (loginType.equals("3")) {
            startGoogleSignIn(instance!!, authRequestCode)
            loginToast.text = SdkUtils.getResString(instance!!, R.string.googleAutoLogining)
        } else if (loginType.equals("4")) {
            FacebookLoginHelper.startFacebookLogin(instance!!)
            loginToast.text = SdkUtils.getResString(instance!!, R.string.facebookAutoLogining)
        }

        val closeButton = findViewById<Button>(R.id.closeBtn)

        closeButton.setOnClickListener { v ->
            onCloseClick(v)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poller: it ends its wait once the timer is gone.
        timer?.cancel()
        timer = null
        instance = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the Google result is filtered by request code. Every result, Google's included,
        // also goes to the Facebook callback manager.
        if (requestCode == authRequestCode) {
            handleGoogleSignInResult(instance!!, data)
        }
        FacebookLoginHelper.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun onCloseClick(v: View) {
        // The timer and task are cancelled only while scheduled is true. The screen is not
        // finished here.
        if (scheduled) {
            scheduled = false
            if (timer != null) {
                timer?.cancel()
                timer = null
            }
            if (loginTask != null) {
                loginTask?.cancel()
                loginTask = null
            }
        }
        // Hands the switch of account to the result handler.
        MainLooperHolder.send(20483, "1")
    }

    companion object {
        var instance: oneSDKAutoLoginView? = null

        /**
         * Called on the worker thread from startAutoLogin, and blocks on the post. The reply is
         * not parsed here: an empty reply is dropped without any message, and any other reply is
         * forwarded unchanged.
         */
        fun doAutoLogin(jSONObject: JSONObject) {
            val autoLoginUrl = SdkConfig.getInstance().autoLoginUrl
            Log.d(logTag, "doAutoLogin url is $autoLoginUrl")
            val result: String = HttpPoster.post(autoLoginUrl, jSONObject)
            Log.d(logTag, "doAutoLogin result is $result")

            if (result.length == 0) {
                return
            }
            MainLooperHolder.send(20482, result)
        }

        /**
         * Must run while the screen exists, because the network check and the messages read
         * instance. With no auto-login URL known, it shows an error, asks for the config again and
         * sends nothing.
         */
        fun startAutoLogin(access_token: String, account: String) {
            if (!SdkUtils.isNetworkConnected(instance!!)) {
                ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
                return
            }

            val sdkConfig = SdkConfig.getInstance()
            val autoLoginUrl = sdkConfig.autoLoginUrl
            if (autoLoginUrl.isEmpty()) {
                ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.interfaceNameFailed))
                ConfigFetcher.startSignedConfigRequest()
                return
            }

            var jSONObject = JSONObject()
            jSONObject.put("CHANNEL_ID", channelId)
            jSONObject.put("phone_md5_code", phoneMd5Code)
            jSONObject.put("APPID", appId)
            jSONObject.put("PLATFORM_ID", platformId)
            jSONObject.put("access_token", access_token)
            jSONObject.put("account", account)

            // Signs the six fields put so far. SIGN is added afterwards, so it is not part of its
            // own input.
            val newSign = SdkUtils.sortAndSha256(jSONObject)
            Log.d(logTag, "doAutoLogin newSign is $newSign")
            jSONObject.put("SIGN", newSign)
            // Posts off the calling thread, so this returns before the reply arrives.
            Thread(Runnable {
                doAutoLogin(jSONObject)
            }).start()
        }
    }
}
