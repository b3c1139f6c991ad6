package app.util

/** The standard Base64 alphabet that base64Encode maps each six bits to. */
object Base64Alphabet {
    const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
}
