// Stand-ins for Facebook Login's CallbackManager, FacebookCallback, AccessToken and
// FacebookException. The login screen is Facebook's: the Intent it hands back carries the user id
// and token, which the CallbackManager reads.
package com.facebook

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginResult

class AccessToken(val token: String, val userId: String)

class FacebookException(message: String) : RuntimeException(message)

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

class CallbackManager private constructor() {
    var callback: FacebookCallback<LoginResult>? = null

    /** Hands the login screen's result to the registered callback; false if it is not one. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != LOGIN_REQUEST_CODE) return false
        val callback = callback ?: return false
        val userId = data?.getStringExtra("user_id")
        val token = data?.getStringExtra("access_token")
        when {
            resultCode == Activity.RESULT_CANCELED -> callback.onCancel()
            userId == null || token == null -> callback.onError(FacebookException("no access token"))
            else -> {
                Profile.setCurrentProfile(Profile(userId))
                callback.onSuccess(LoginResult(AccessToken(token, userId)))
            }
        }
        return true
    }

    object Factory {
        fun create() = CallbackManager()
    }

    companion object {
        const val LOGIN_REQUEST_CODE = 64206
    }
}
