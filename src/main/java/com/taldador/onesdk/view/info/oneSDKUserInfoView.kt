/*
 * Shows the signed-in account, id and nickname from SdkConfig in a centred window that fills the
 * screen width, and offers actions on that account. The buttons open the eliminate-tips, forget
 * and web screens, send a switch message to the main looper, or log out. Logout runs through the
 * companion object: startLogout builds and signs a JSON request on the calling thread, and
 * doLogout posts it on a worker thread. On code "200", doLogout finishes every registered activity
 * and ends the process. The companion's instance holds the live screen for the click handlers and
 * for doLogout's message, and onDestroy clears it.
 */
package com.taldador.onesdk.view.info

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
import app.context.ContextHolder
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.openWeb.oneSDKOpenWeb
import com.taldador.onesdk.view.showTips.oneSDKEliminateTipsView
import org.json.JSONException
import org.json.JSONObject

class oneSDKUserInfoView : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_one_sdk_userinfo)
        val app = SdkApplication.settings.getInstance()
        // Registers the screen in the application's activity list, which doLogout walks to finish
        // every screen after a successful logout.
        app.activities.add(this)

        // Set before any click can fire, because the handlers and doLogout read instance rather
        // than this.
        instance = this
        logTag = "oneSDKUserInfoView"

        //获取手机屏幕窗口
        //设置弹出的效果， -1 表示水平填充屏幕，-2 表示高度自适应
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        //设置弹出的activity居中显示
        window.setGravity(Gravity.CENTER)

        val sdkConfig = SdkConfig.getInstance()

        findViewById<TextView>(R.id.accountPromptText).apply {
            text = sdkConfig.account
        }

        findViewById<TextView>(R.id.idPromptText).apply {
            text = sdkConfig.userId
        }

        findViewById<TextView>(R.id.namePrompttText).apply {
            text = sdkConfig.nickName
        }

        val clearButton = findViewById<Button>(R.id.clearBtn)
        clearButton.setOnClickListener { v ->
            onClearClick(v)
        }

        val exitButton = findViewById<Button>(R.id.exitBtn)
        exitButton.setOnClickListener { v ->
            onExitClick(v)
        }

        val switchButton = findViewById<Button>(R.id.switchBtn)
        switchButton.setOnClickListener { v ->
            onSwitchClick(v)
        }

        val modifyButton = findViewById<Button>(R.id.modifyBtn)
        modifyButton.setOnClickListener { v ->
            onModifyClick(v)
        }

        val bindButton = findViewById<Button>(R.id.bindBtn)
        bindButton.setOnClickListener { v ->
            onBindClick(v)
        }

        val payButton = findViewById<Button>(R.id.payBtn)
        payButton.setOnClickListener { v ->
            onPayClick(v)
        }

        val backButton = findViewById<Button>(R.id.backBtn)
        backButton.setOnClickListener { v ->
            onBackClick(v)
        }

        Log.d(logTag, "getLoginType is " + sdkConfig.loginType)

        clearButton.setVisibility(View.VISIBLE)
        exitButton.setVisibility(View.VISIBLE)
        val payState = sdkConfig.payEnabled

        // INVISIBLE rather than GONE, so when payEnabled is false the pay button still keeps its
        // space in the layout.
        payButton.setVisibility(if (payState) View.VISIBLE else View.INVISIBLE)

        switchButton.setVisibility(View.VISIBLE)
        // At most one of bind and modify is made visible here: type "1" shows bind and "2" shows
        // modify. Any other type, such as "3", leaves both as the layout declares them.
        if (sdkConfig.loginType.equals("1")) {
            bindButton.setVisibility(View.VISIBLE)
        } else if (sdkConfig.loginType.equals("2")) {
            modifyButton.setVisibility(View.VISIBLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared reference makes doLogout fall back to the application context for
        // its message.
        instance = null
    }

    private fun onClearClick(v: View) {
        startActivity(Intent(this, oneSDKEliminateTipsView::class.java))
    }

    private fun onExitClick(v: View) {
        if (!SdkUtils.isNetworkConnected(instance!!)) {
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
            return
        }

        val sdkConfig = SdkConfig.getInstance()

        val logoutUrl = sdkConfig.logoutUrl

        // With no logout URL known yet, this tap sends nothing: it shows an error and asks for the
        // config again, so the user has to tap once more.
        if (logoutUrl.isEmpty()) {
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.interfaceNameFailed))
            ConfigFetcher.startSignedConfigRequest()
            return
        }

        startLogout()
    }

    private fun onSwitchClick(v: View) {
        if (!SdkUtils.isNetworkConnected(instance!!)) {
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
            return
        }
        // Message 20483 with "1" is the same one the auto-login screen's close button sends; this
        // screen then closes itself.
        MainLooperHolder.send(20483, "1")
        finish()
    }

    private fun onModifyClick(v: View) {
        val intent = Intent(instance, oneSDKForgetView::class.java)
        val bundle: Bundle = Bundle()
        // The index, "2" here and "3" in onBindClick, is the only difference between the modify
        // and bind requests to oneSDKForgetView; both send an empty email.
        bundle.putString("index", "2")
        bundle.putString("email", "")
        intent.putExtras(bundle)
        instance!!.startActivity(intent)
    }

    private fun onBindClick(v: View) {
        val intent = Intent(this, oneSDKForgetView::class.java)
        val bundle: Bundle = Bundle()
        bundle.putString("index", "3")
        bundle.putString("email", "")
        intent.putExtras(bundle)
        startActivity(intent)
    }

    private fun onPayClick(v: View) {
        if (!SdkUtils.isNetworkConnected(instance!!)) {
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
            return
        }
        val payUrl = SdkConfig.getInstance().payUrl
        // Follows the same rule as exit: with no pay URL known, it shows an error and asks for the
        // config again. Otherwise the URL goes to oneSDKOpenWeb under "urlPath".
        if (payUrl.isEmpty()) {
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.interfaceNameFailed))
            ConfigFetcher.startSignedConfigRequest()
            return
        }
        startActivity(Intent(this, oneSDKOpenWeb::class.java).putExtra("urlPath", payUrl))
    }

    private fun onBackClick(v: View) {
        finish()
    }

    companion object {
        var instance: oneSDKUserInfoView? = null

        /**
         * Runs on the worker thread that startLogout starts, and blocks on the post. A reply that
         * is not JSON, or that lacks "code" or "msg", throws JSONException out to startLogout's
         * catch.
         */
        fun doLogout(o: JSONObject) {
            val logoutUrl = SdkConfig.getInstance().logoutUrl
            Log.d(logTag, "doLogout url is $logoutUrl")
            val result: String = HttpPoster.post(logoutUrl, o)
            Log.d(logTag, "doLogout result is $result")
            val jSONObject = JSONObject(result)
            val code = jSONObject.getString("code")
            if (code == "200") {
                val app = SdkApplication.settings.getInstance()
                try {
                    for (activity in app.activities) {
                        activity.finish()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Placed in finally, so the process ends even if finishing one of the
                    // activities throws.
                    System.exit(0)
                }
            } else {
                val msg = jSONObject.getString("msg")
                // The centre may be closed by now; the application's context shows the msg then.
                ToastUtils.showToast(instance ?: ContextHolder.appContext ?: return, msg)
            }
        }

        /**
         * The signature is computed over the seven fields put so far: CHANNEL_ID, phone_md5_code,
         * APPID, PLATFORM_ID, user_id, the Base64 nickName and logintime. SIGN is added
         * afterwards, so it is not part of its own input.
         */
        fun startLogout() {
            val o = JSONObject()
            o.put("CHANNEL_ID", channelId)
            o.put("phone_md5_code", phoneMd5Code)
            o.put("APPID", appId)
            o.put("PLATFORM_ID", platformId)
            val sdkConfig = SdkConfig.getInstance()
            o.put("user_id", sdkConfig.userId)
            o.put("nickName", SdkUtils.base64Encode(sdkConfig.nickName))
            o.put("logintime", sdkConfig.loginTime)
            val newSign = SdkUtils.sortAndSha256(o)
            Log.d(logTag, "doLogout newSign is $newSign")
            o.put("SIGN", newSign)
            // The request is posted on a new thread, so this returns at once. A reply that is no
            // answer (empty, "post err: ...") is only logged.
            Thread(Runnable {
                try {
                    doLogout(o)
                } catch (e: JSONException) {
                    Log.e(logTag, "doLogout $e")
                }
            }).start()
        }
    }
}
