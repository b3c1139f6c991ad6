/*
 * Runs a Google sign-in and forwards the account to a login server. The caller launches the
 * sign-in screen with startGoogleSignIn and passes the returned Intent to
 * handleGoogleSignInResult. That method builds a JSON body from BaseActivity's static ids plus the
 * account's email, id, Base64 name and Base64 id token, then hands it to sendGoogleLoginToServer.
 * The last step signs the body, posts it on a new thread and sends any non-empty reply to the main
 * looper as message 20481.
 */
package app.login

import android.app.Activity
import android.content.Intent
import android.util.Log
import app.base.BaseActivity
import app.config.SdkConfig
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.util.SdkUtils
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import org.json.JSONObject

/**
 * Opens Google sign-in, asking an id token for the stored google_client_id; its result comes back
 * to the activity's onActivityResult under requestCode.
 */
fun startGoogleSignIn(activity: Activity, requestCode: Int) {
    val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestIdToken(SdkConfig.getInstance().googleClientId)
        .requestEmail()
        .build()
    activity.startActivityForResult(GoogleSignIn.getClient(activity, options).signInIntent, requestCode)
}

fun handleGoogleSignInResult(activity: BaseActivity, data: Intent) {
    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
    // getResult throws ApiException when sign-in failed, and nothing here catches it, so the
    // caller sees the failure.
    val account = task.getResult(ApiException::class.java)
    val idToken = account!!.idToken
    val personName = account.displayName
    val personPhoto = account.photoUrl
    val personGivenName = account.givenName
    val personFamilyName = account.familyName
    val personEmail = account.email
    val personId = account.id
    Log.d("oneSDKThridLogin", "personName is $personName personGivenName is $personGivenName personFamilyName is $personFamilyName personEmail is $personEmail personId is $personId personPhoto is $personPhoto")
    val mineJson = JSONObject()
    mineJson.put("CHANNEL_ID", BaseActivity.channelId)
    mineJson.put("phone_md5_code", BaseActivity.phoneMd5Code)
    mineJson.put("APPID", BaseActivity.appId)
    mineJson.put("PLATFORM_ID", BaseActivity.platformId)
    mineJson.put("email", personEmail)
    mineJson.put("id", personId)
    // The display name and id token must be present; if either is null, the `!!` throws a
    // NullPointerException before anything is sent.
    mineJson.put("name", SdkUtils.base64Encode(personName!!))
    mineJson.put("token", SdkUtils.base64Encode(idToken!!))
    sendGoogleLoginToServer(activity, mineJson)
}

fun sendGoogleLoginToServer(activity: BaseActivity, mineJson: JSONObject) {
    // The signature is computed over the fields before SIGN is added, so SIGN is never part of its
    // own input.
    val newSign = SdkUtils.sortAndSha256(mineJson)
    Log.d("oneSDKThridLogin", "tellToHttpAboutGoogle newSign is $newSign")
    mineJson.put("SIGN", newSign)
    // The post runs off the calling thread, and an empty reply is dropped without any message.
    Thread {
        val url = SdkConfig.provider.getService().googleLoginUrl
        Log.d("oneSDKThridLogin", "tellToHttpAboutGoogle url is $url")
        val result = HttpPoster.post(url, mineJson)
        Log.d("oneSDKThridLogin", "tellToHttpAboutGoogle result is $result")
        if (result.isNotEmpty()) {
            MainLooperHolder.send(20481, result)
        }
    }.start()
}
