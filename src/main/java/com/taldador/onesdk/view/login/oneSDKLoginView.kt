/*
 * Shows a centered, dialog-like login chooser with three buttons: one opens the account login
 * screen, one starts Facebook sign-in and one starts Google sign-in. Before the Facebook and
 * Google paths start, they check the network and check that the matching login URL in SdkConfig is
 * non-empty. If either check fails, they show a toast, and a missing URL also starts a signed
 * config request. The click handlers use the companion instance, which onCreate sets and onDestroy
 * clears. Google results are matched by request code, and every activity result is also passed to
 * the Facebook callback manager.
 */
package com.taldador.onesdk.view.login

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import app.SdkApplication
import app.base.BaseActivity
import app.base.ConfigFetcher
import app.config.SdkConfig
import app.login.FacebookLoginHelper
import app.login.handleGoogleSignInResult
import app.login.showButtons
import app.login.startGoogleSignIn
import app.util.SdkUtils
import app.util.ToastUtils
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.taldador.onesdk.R

class oneSDKLoginView : BaseActivity() {

    var loginBg: ImageView? = null
    var idBtn: Button? = null
    var facebookBtn: Button? = null
    var googleBtn: Button? = null
    /**
     * startGoogleSignIn receives this code and onActivityResult compares against it, so both must
     * use this same value.
     */
    val REQUEST_CODE = 9001
    

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_login)
        // Adds the activity to the shared activities list kept by the SdkApplication settings
        // instance.
        SdkApplication.settings.getInstance().activities.add(this)
        // The instance is set before any click listener exists, so the handlers below can read it
        // with !!.
        instance = this

        logTag = "oneSDKLoginView"

        // 找到背景图片视图
        loginBg = findViewById<ImageView>(R.id.loginBg)

        // Full width, content height and centered gravity make the window look like a dialog
        // rather than a full screen.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        idBtn = findViewById<Button>(R.id.idBtn)
        idBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                openSelfLogin(view)
            }
        })

        facebookBtn = findViewById<Button>(R.id.facebookBtn)
        facebookBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                loginWithFacebook(view)
            }
        })

        googleBtn = findViewById<Button>(R.id.googleBtn)
        googleBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                loginWithGoogle(view)
            }
        })
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // This runs on every focus gain, including a return from the self-login screen, so button
        // visibility follows whatever SdkConfig holds at that moment.
        if (hasFocus) {
            showButtons(SdkConfig.getService().idLoginOption,
                SdkConfig.getService().facebookLoginOption,
                SdkConfig.getService().googleLoginOption
            )
        }
    }


    fun openSelfLogin(view: View) {
        startActivity(Intent(this@oneSDKLoginView, oneSDKSelfLoginView::class.java))
    }

    fun loginWithFacebook(view: View) {
        // Any Facebook profile that is still active is logged out first, so each tap starts a
        // fresh Facebook login.
        if (Profile.getCurrentProfile() != null) {
            LoginManager.getInstance().logOut()
        }
        val mApp = instance!!
        if (!SdkUtils.isNetworkConnected(mApp)) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.nonetwork))
            return
        }
        // An empty URL means the config has not arrived yet; the request is issued but the login
        // is not retried, so the user has to tap again.
        if (SdkConfig.getService().facebookLoginUrl.isEmpty()) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.interfaceNameFailed))
            ConfigFetcher.startSignedConfigRequest()
            return
        }
        FacebookLoginHelper.startFacebookLogin(mApp)
    }

    fun loginWithGoogle(view: View) {
        val mApp = instance!!
        if (!SdkUtils.isNetworkConnected(mApp)) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.nonetwork))
            return
        }
        if (SdkConfig.getService().googleLoginUrl.isEmpty()) {
            ToastUtils.showToast(mApp, SdkUtils.getResString(mApp, R.string.interfaceNameFailed))
            ConfigFetcher.startSignedConfigRequest()
            return
        }
        startGoogleSignIn(mApp, REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent){
        super.onActivityResult(requestCode, resultCode, data)
        // Only results that carry REQUEST_CODE are sent to the Google handler.
        if (requestCode == REQUEST_CODE) {
            handleGoogleSignInResult(instance!!, data)
        }
        // This call is outside the if, so the Facebook callback manager receives every result,
        // including the Google one.
        FacebookLoginHelper.callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        instance = null
   }

    companion object {
        var instance: oneSDKLoginView? = null
    }

}
