/*
 * Gathers stateless helpers on a companion object: a hand-written Base64 encoder, manifest
 * meta-data and preference lookups, a network check, account and password checks that report
 * problems as toasts, and request signing. Bad input mostly leads to a log line and an empty
 * string or false. sortAndSha256 joins sorted JSON fields between the configured prefix and suffix
 * and hands the result to HashUtils.sha256. permanentSave and permanentLoad share one private
 * preferences file.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import androidx.annotation.StringRes
import androidx.core.content.edit
import app.base.BaseActivity
import app.config.SdkConfig
import com.taldador.onesdk.R
import org.json.JSONObject
import java.util.TreeMap
import java.util.regex.Pattern

/**
 * 工具类
 */
class SdkUtils {
    companion object {

        /**
         * Base64编码
         */
        fun base64Encode(str: String): String {
            // require throws IllegalArgumentException here, so callers must not pass an empty
            // string.
            require(str.isNotEmpty()) { "base64Encode str cannot be empty" }
            val strByte = str.toByteArray()
            val strStringBuffer = StringBuffer()
            val length = strByte.size
            var index = 0
            // Each pass reads up to three bytes, masked to 0..255, and emits four 6-bit alphabet
            // indexes; a short final group is padded with '=', so the output length is always a
            // multiple of four.
            while (index < length) {
                val first = strByte[index++].toInt() and 255
                // One byte left: its top 6 bits, then its low 2 bits shifted up, plus "=="; e.g.
                // "a" (97) gives indexes 24 and 16.
                if (index == length) {
                    strStringBuffer.append(Base64Alphabet.ALPHABET[first ushr 2])
                    strStringBuffer.append(Base64Alphabet.ALPHABET[(first and 3) shl 4])
                    strStringBuffer.append("==")
                    break
                }

                val second = strByte[index++].toInt() and 255
                if (index == length) {
                    strStringBuffer.append(Base64Alphabet.ALPHABET[first ushr 2])
                    // Kotlin infix operators share one precedence and bind left to right, so this
                    // reads ((first and 3) shl 4) or ((second and 240) ushr 4); "ab" gives indexes
                    // 24, 22, 8, then "=".
                    strStringBuffer.append(Base64Alphabet.ALPHABET[first and 3 shl 4 or (second and 240 ushr 4)])
                    strStringBuffer.append(Base64Alphabet.ALPHABET[(second and 15) shl 2])
                    strStringBuffer.append("=")
                    break
                }

                val third = strByte[index++].toInt() and 255
                strStringBuffer.append(Base64Alphabet.ALPHABET[first ushr 2])
                strStringBuffer.append(Base64Alphabet.ALPHABET[first and 3 shl 4 or (second and 240 ushr 4)])
                strStringBuffer.append(Base64Alphabet.ALPHABET[second and 15 shl 2 or (third and 192 ushr 6)])
                strStringBuffer.append(Base64Alphabet.ALPHABET[third and 63])
            }

            return strStringBuffer.toString()
        }

        /**
         * 获取AndroidManifest.xml里面的Meta-data的值
         */
        fun getMetaData(context: Context, str: String): String {
            if (str.isEmpty()) {
                Log.e("oneSDKUtils", "getMetaData str is null")
                return ""
            }
            val appInfo = context.packageManager.getApplicationInfo(
                context.packageName, PackageManager.GET_META_DATA
            )

            // Bundle.getString gives null when the key is absent or holds a non-String value, and
            // both cases become an empty string.
            return appInfo.metaData.getString(str) ?: ""
        }

        /**
         * 检查手机是否有网络
         */
        fun isNetworkConnected(context: Context): Boolean {
            //wifi
            val wifiWorking =
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let {
                    // Both checks read only the active network's capabilities; with no active
                    // network this is null, and the comparison with true yields false.
                    it.getNetworkCapabilities(it.activeNetwork)
                }?.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                ) == true
            if (wifiWorking) {
                return true
            }
            //cellular
            val cellularWorking =
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).let {
                    it.getNetworkCapabilities(it.activeNetwork)
                }?.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) == true
            if (cellularWorking) {
                return true
            }
            return false
        }

        /**
         * 永久保存数据
         */
        fun permanentSave(context: Context, key: String, value: String) {
            if (key.isEmpty()) Log.e("oneSDKUtils", "permanentSave key is null")
            else {
                // The core-ktx edit block applies changes asynchronously by default; the file name
                // "file" must match the one in permanentLoad.
                context.getSharedPreferences("file", Context.MODE_PRIVATE).edit {
                    putString(key, value)
                }
            }
        }

        /**
         * 读取永久保存数据
         */
        fun permanentLoad(context: Context, str: String): String {
            if (str.isEmpty()) {
                Log.e("oneSDKUtils", "permanentLoad key is null")
                return ""
            }
            // A missing key returns the "" default; toString turns the nullable result into a
            // non-null String.
            return context.getSharedPreferences("file", Context.MODE_PRIVATE)
                .getString(str, "")
                .toString()
        }

        /**
         * 获取string.xml字符
         */
        fun getResString(context: Context, @StringRes id: Int): String = context.resources.getString(id)

        /**
         * 判断邮箱合法性
         */
        fun verifyAccount(activity: BaseActivity, str: String): Boolean {
            if (str.isEmpty()) {
                Log.e("oneSDKUtils", "verificatAccount account is null")
                return false
            }
            var boolean = true
            // Both length checks run before the format check, so several toasts may fire; the
            // lengths include any spaces the pattern allows around the address.
            if (str.length > 30) {
                ToastUtils.showToast(
                    activity,
                    getResString(activity, R.string.longaccount)
                )
                boolean = false
            }
            if (str.length < 6) {
                ToastUtils.showToast(
                    activity,
                    getResString(activity, R.string.shortaccount)
                )
                boolean = false
            }
            // 邮箱格式校验
            if (str.isEmpty()) {
                Log.e("oneSDKUtils", "isEmail str is null")
            } else if (Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
                    .matcher(str).matches()
            ) {
                return boolean
            }
            ToastUtils.showToast(
                activity,
                getResString(activity, R.string.mustemail)
            )
            return false
        }

        /**
         * 判断密码合法性
         */
        fun verifyPassword(activity: BaseActivity, str: String): Boolean {
            if (str.isEmpty()) {
                Log.e("oneSDKUtils", "verificatPassword password is null")
                return false
            }
            var boolean = true
            // Valid length is 6 to 20 characters inclusive; which characters are used is not
            // checked.
            if (str.length > 20) {
                ToastUtils.showToast(
                    activity,
                    getResString(activity, R.string.longpassword)
                )
                boolean = false
            }
            if (str.length < 6) {
                ToastUtils.showToast(
                    activity,
                    getResString(activity, R.string.shortpassword)
                )
                boolean = false
            }
            return boolean
        }

        /**
         * 创建签名
         */
        fun sortAndSha256(json: JSONObject): String {
            if (json.length() == 0) {
                Log.e("oneSDKUtils", "sortAndSHA256 json is null")
                return ""
            }
            val sb = StringBuilder()
            sb.append(SdkConfig.provider.getConfig().prefix)
            // TreeMap orders keys by case-sensitive String order, so "B" sorts before "a";
            // optString stores each value as its string form.
            val sortedMap = TreeMap<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                sortedMap[key] = json.optString(key)
            }
            val sortJsonBuilder = StringBuilder()
            // The signature is deterministic only if iterating this object keeps the TreeMap's
            // order; org.json on Android keeps insertion order.
            val sortedJson = JSONObject(sortedMap)
            val sortKeys = sortedJson.keys()
            while (sortKeys.hasNext()) {
                val key = sortKeys.next()
                sortJsonBuilder.append("&" + key).append("=")
                    .append(sortedJson.getString(key))
            }
            //截取掉开头的 &字符
            sortJsonBuilder.substring(1).let {
                // For {"b":"2","a":"1"} the string is prefix + "a=1&b=2" + suffix; substring(1)
                // drops the leading & and cannot fail, since json has at least one key.
                sb.append(it).append(SdkConfig.provider.getConfig().suffix)
            }
            require(sb.isNotEmpty()) { "getSHA256 str cannot be empty" }
            return HashUtils.sha256(sb.toString())
        }
    }
}
