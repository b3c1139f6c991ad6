// Stand-in for Google Sign-In's GoogleSignInAccount: the signed-in account's fields.
package com.google.android.gms.auth.api.signin

import android.net.Uri

class GoogleSignInAccount(
    val id: String?,
    val email: String?,
    val displayName: String?,
    val givenName: String?,
    val familyName: String?,
    val idToken: String?,
) {
    val photoUrl: Uri? = null
}
