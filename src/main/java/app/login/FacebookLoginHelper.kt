/*
 * Runs Facebook sign-in and passes a granted token on to the server. startFacebookLogin registers
 * a callback on the shared callbackManager and then requests the public_profile and email read
 * permissions. The callback fires only if the hosting screen forwards its activity results to
 * callbackManager. On success, sendFacebookLoginToServer posts a signed body on a new thread and
 * sends any non-empty reply to the main-looper handler as message 20481.
 */
package app.login

import android.app.Activity
import android.util.Log
import app.base.BaseActivity
import app.config.SdkConfig
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.util.SdkUtils
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import org.json.JSONObject

/**
 * Facebook login for the chooser and the auto-login dialog: the screens hand their activity results
 * to callbackManager, and a granted token goes to the server's Facebook endpoint.
 */
object FacebookLoginHelper {
    /**
     * Created on first use and kept for the process, so the callback registered below and the
     * results the screens forward meet in one manager.
     */
    val callbackManager: CallbackManager by lazy { CallbackManager.Factory.create() }

    fun startFacebookLogin(activity: Activity) {
        // Registered before the login request, so the result already has a callback waiting.
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                sendFacebookLoginToServer(result.accessToken)
            }

            override fun onCancel() {
                Log.d("oneSDKThridLogin", "facebook login cancelled")
            }

            override fun onError(error: FacebookException) {
                Log.d("oneSDKThridLogin", "facebook login error ${error.message}")
            }
        })
        LoginManager.getInstance().logInWithReadPermissions(activity, listOf("public_profile", "email"))
    }

    fun sendFacebookLoginToServer(accessToken: AccessToken) {
        val mineJson = JSONObject()
        mineJson.put("CHANNEL_ID", BaseActivity.channelId)
        mineJson.put("phone_md5_code", BaseActivity.phoneMd5Code)
        mineJson.put("APPID", BaseActivity.appId)
        mineJson.put("PLATFORM_ID", BaseActivity.platformId)
        mineJson.put("id", accessToken.userId)
        mineJson.put("token", accessToken.token)
        // SIGN covers only the six fields put before it, so it must stay the last put; a field
        // added after it would go unsigned.
        mineJson.put("SIGN", SdkUtils.sortAndSha256(mineJson))
        Thread {
            val url = SdkConfig.provider.getService().facebookLoginUrl
            // The post blocks, so it runs off the main thread; an empty reply is only logged.
            val result = HttpPoster.post(url, mineJson)
            Log.d("oneSDKThridLogin", "tellToHttpAboutFacebook result is $result")
            if (result.isNotEmpty()) {
                MainLooperHolder.send(20481, result)
            }
        }.start()
    }
}
