// Stand-in for Facebook Login's LoginManager and LoginResult: it opens Facebook's login screen,
// whose result reaches the callback through the CallbackManager.
package com.facebook.login

import android.app.Activity
import android.content.Intent
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.Profile

class LoginResult(val accessToken: AccessToken)

class LoginManager private constructor() {
    fun logOut() = Profile.setCurrentProfile(null)

    fun registerCallback(callbackManager: CallbackManager, callback: FacebookCallback<LoginResult>) {
        callbackManager.callback = callback
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent("com.facebook.LOGIN").putExtra("permissions", permissions.joinToString(","))
        activity.startActivityForResult(intent, CallbackManager.LOGIN_REQUEST_CODE)
    }

    companion object {
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
