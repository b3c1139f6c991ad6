/*
 * Provides the account-and-password login screen, with buttons for guest tips, password recovery,
 * registration and going back. onLoginClick only calls doLogin after four checks pass: there is a
 * network, loginUrl is non-empty (otherwise a config fetch starts), and both the account and the
 * password are valid. doLogin builds a JSON body from channelId, phoneMd5Code, appId, platformId
 * and the credentials, signs it with sortAndSha256 and posts it on a background thread. A
 * non-empty response goes to MainLooperHolder.send with a fixed code; an empty one is dropped
 * without notice.
 */
package com.taldador.onesdk.view.login

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import app.SdkApplication
import app.base.BaseActivity
import app.config.SdkConfig
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.base.ConfigFetcher
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import com.taldador.onesdk.view.forget.oneSDKForgetView
import com.taldador.onesdk.view.register.oneSDKSelfRegisterView
import com.taldador.onesdk.view.showTips.oneSDKTipsView
import org.json.JSONObject
import android.content.Intent

class oneSDKSelfLoginView : BaseActivity() {

    /**
     * This is a field, unlike passwordText, because openForgetView reads it outside onCreate; it
     * is lateinit and only valid after onCreate assigns it.
     */
    lateinit var emailText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_self_login)
        SdkApplication.settings.getInstance().activities.add(this)
        instance = this

        logTag = "oneSDKSelfLoginView"

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        // The view with id accountText is bound here; the name emailText refers to the same field.
        emailText = findViewById<EditText>(R.id.accountText)
        val passwordText = findViewById<EditText>(R.id.passwordText)

        val loginBtn = findViewById<Button>(R.id.loginBtn)
        loginBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                onLoginClick(emailText, passwordText, this@oneSDKSelfLoginView, view)
            }
        })

        val guestBtn = findViewById<Button>(R.id.guestBtn)
        guestBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openTips(this@oneSDKSelfLoginView, view)
            }
        })

        val forgetBtn = findViewById<Button>(R.id.forgetBtn)
        forgetBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openForgetView(this@oneSDKSelfLoginView, view)
            }
        })

        val registerBtn = findViewById<Button>(R.id.registerBtn)
        registerBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openRegisterView(this@oneSDKSelfLoginView, view)
            }
        })

        val backBtn = findViewById<Button>(R.id.backBtn)
        backBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                goBack(this@oneSDKSelfLoginView, view)
            }
        })
    }


    fun onLoginClick(emailText: EditText, passwordText: EditText, activity: oneSDKSelfLoginView, view: View) {
        val mApp = instance!!
        if (!SdkUtils.isNetworkConnected(mApp)) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.nonetwork))
            return
        }
        // An empty loginUrl means the config is not loaded yet; a signed config request is started
        // and this tap does nothing more.
        if (SdkConfig.getService().loginUrl.isEmpty()) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.interfaceNameFailed))
            ConfigFetcher.startSignedConfigRequest()
            return
        }
        // The raw field text is passed on as typed, with no trimming, so leading or trailing
        // spaces reach verifyAccount and the request.
        val email = emailText.getText().toString()
        val password = passwordText.getText().toString()
        // the login goes on only when both checks pass
        if (!SdkUtils.verifyAccount(mApp, email) || !SdkUtils.verifyPassword(mApp, password)) return
        doLogin(email, password)
    }

    fun openTips(activity: oneSDKSelfLoginView, view: View) {
        startActivity(Intent(this@oneSDKSelfLoginView, oneSDKTipsView::class.java))
    }

    fun openForgetView(activity: oneSDKSelfLoginView, view: View) {
        val intent = Intent(this@oneSDKSelfLoginView, oneSDKForgetView::class.java)
        val bundle = Bundle()
        // The forget screen gets "index" set to "1" plus the current account text, which can be
        // empty if the user has not typed anything.
        bundle.putString("index", "1")
        bundle.putString("email", emailText.getText().toString())
        intent.putExtras(bundle)
        startActivity(intent)
    }

    fun openRegisterView(activity: oneSDKSelfLoginView, view: View) {
        startActivity(Intent(this@oneSDKSelfLoginView, oneSDKSelfRegisterView::class.java))
    }

    fun goBack(activity: oneSDKSelfLoginView, view: View) {
        // Finishing this activity returns to whichever activity started it.
        finish()
    }


    override fun onDestroy() {
        super.onDestroy()
        instance = null
   }

    fun doLogin(account: String, password: String) {
        
        val postData = JSONObject()
        // channelId, phoneMd5Code, appId and platformId are read as they stand when the tap
        // happens.
        postData.put("CHANNEL_ID", channelId)
        postData.put("phone_md5_code", phoneMd5Code)
        postData.put("APPID", appId)
        postData.put("PLATFORM_ID", platformId)
        
        postData.put("account", account)
        postData.put("password", password)
        // The signature covers only the six fields already put, so SIGN is not part of its own
        // input; a field added after this line would not be signed.
        val newSign: String = SdkUtils.sortAndSha256(postData)
        Log.d(logTag, "doLogin newSign is " + newSign)
        postData.put("SIGN", newSign)
        
        // The post runs off the main thread because Android rejects network calls there.
        Thread {
            // The URL is read inside the thread, so it is the loginUrl value at post time, which
            // onLoginClick has just checked is non-empty.
            val url: String = SdkConfig.getService().loginUrl
            Log.d(logTag, "doLogin url is " + url)
            val result: String = HttpPoster.post(url, postData)
            Log.d(logTag, "doLogin result is " + result)
            // An empty response ends the thread with no toast or callback, so the user sees
            // nothing happen.
            if (result.isEmpty()) {
                return@Thread
            }
            // This send is the only way a response leaves the thread: the raw response string goes
            // to MainLooperHolder together with the fixed code, and parsing happens wherever that
            // code is handled.
            MainLooperHolder.send(20481, result)
        }.start()
        
    }

    companion object {
        /**
         * The instance is set in onCreate and cleared in onDestroy; onLoginClick reads it with !!.
         */
        var instance: oneSDKSelfLoginView? = null
    }

}
