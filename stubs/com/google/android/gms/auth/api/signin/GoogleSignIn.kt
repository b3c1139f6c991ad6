// Stand-in for Google Sign-In (play-services-auth, not served on a registry here). The sign-in
// screen is Google's: the Intent it hands back carries the account's fields, which this reads.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val id = data?.getStringExtra("id") ?: return Task(null, ApiException(12501))
        return Task(
            GoogleSignInAccount(
                id, data.getStringExtra("email"), data.getStringExtra("displayName"),
                data.getStringExtra("givenName"), data.getStringExtra("familyName"), data.getStringExtra("idToken")
            ), null
        )
    }
}

class GoogleSignInClient(private val options: GoogleSignInOptions) {
    /** Opens Google's sign-in screen, asking an id token for the options' client id. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").putExtra("serverClientId", options.serverClientId)
}
