// Stand-in for Facebook Login's Profile: the signed-in Facebook user, if any.
package com.facebook

class Profile(val id: String) {
    companion object {
        private var current: Profile? = null

        fun getCurrentProfile() = current

        fun setCurrentProfile(profile: Profile?) {
            current = profile
        }
    }
}
