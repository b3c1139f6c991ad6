// Stand-in for Google Sign-In's GoogleSignInOptions: what the sign-in asks for.
package com.google.android.gms.auth.api.signin

class GoogleSignInOptions private constructor(val serverClientId: String?, val email: Boolean) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId
        private var email = options.email

        /**
         * Keeps any id, while Google Sign-In rejects a second, different one.
         */
        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = apply { email = true }

        fun build() = GoogleSignInOptions(serverClientId, email)
    }

    companion object {
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null, false)
    }
}
