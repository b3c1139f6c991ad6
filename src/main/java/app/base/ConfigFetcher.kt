/*
 * Fetches the SDK's remote configuration. startSignedConfigRequest puts BaseActivity's five
 * identity values into a JSON body, adds a SIGN from SdkUtils.sortAndSha256 over those same five,
 * and runs fetchConfig on a new thread. fetchConfig posts the body, and on code "200" copies
 * server function names, payment addresses and button flags into SdkConfig.provider.service, shows
 * the login buttons and only then marks the outcome; on any other code or a JSONException it
 * records the failure and shows a toast. Both paths dereference BaseActivity.instance, so an
 * activity must have been created first.
 */
package app.base

import android.util.Log
import app.config.SdkConfig
import app.http.HttpPoster
import app.login.showButtons
import app.util.LogUtils
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import org.json.JSONException
import org.json.JSONObject
import sdk.forget.JsonStringReader

object ConfigFetcher {

    /**
     * Blocks on HttpPoster.post, so callers run it off the main thread. A non-JSON body or any
     * missing key throws JSONException out of this method, and fields assigned before the throw
     * keep their new values; startSignedConfigRequest then fails the request as a refusal does.
     */
    fun fetchConfig(json: JSONObject) {
        // The configured server, "https://config.example/interface_v2.php" unless the manifest names one.
        val configUrl = SdkConfig.provider.service.urlOf("ISdkConf")
        LogUtils.logDebug(BaseActivity.logTag, configUrl)
        val result = HttpPoster.post(configUrl, json)
        LogUtils.logDebug(BaseActivity.logTag, result)

        val parsed = JSONObject(result)
        // Any code other than "200" leaves the stored configuration unchanged, records the code as
        // the outcome and shows a toast.
        if (parsed.getString("code") == "200") {
            // Reading "btn" first means a response without it throws before any stored field
            // changes.
            val btnObj = parsed.getJSONObject("btn")

            val cfg = SdkConfig.provider
            // Server keys match the field names except where noted below; each read throws on a
            // missing key and stops all later assignments.
            cfg.service.loginFuncName = JsonStringReader.readStringField(parsed, "loginFuncName", cfg.service)
            cfg.service.logoutFuncName = JsonStringReader.readStringField(parsed, "logoutFuncName", cfg.service)
            cfg.service.registerFuncName = JsonStringReader.readStringField(parsed, "registerFuncName", cfg.service)
            cfg.service.guestFuncName = JsonStringReader.readStringField(parsed, "guestFuncName", cfg.service)
            cfg.service.facebookLoginFuncName = JsonStringReader.readStringField(parsed, "facebookLoginFuncName", cfg.service)
            cfg.service.googleLoginFuncName = JsonStringReader.readStringField(parsed, "googleLoginFuncName", cfg.service)
            cfg.service.forgetPasswordFuncName = JsonStringReader.readStringField(parsed, "forgetPasswordFuncName", cfg.service)
            cfg.service.modifyPasswordFuncName = JsonStringReader.readStringField(parsed, "modifyPasswordFuncName", cfg.service)
            cfg.service.bindFuncName = JsonStringReader.readStringField(parsed, "bindFuncName", cfg.service)
            cfg.service.submitForgetPasswordFuncName = JsonStringReader.readStringField(parsed, "submitForgetPasswordFuncName", cfg.service)
            // Read directly with getString, which is all readStringField does, so the result is
            // the same.
            cfg.service.submitModifyPasswordFuncName = parsed.getString("submitModifyPasswordFuncName")
            cfg.service.submitBindFuncName = JsonStringReader.readStringField(parsed, "submitBindFuncName", cfg.service)

            cfg.service.updateUserLogsFuncName = JsonStringReader.readStringField(parsed, "updateUserLogsFuncName", cfg.service)
            cfg.service.md5CodeFuncName = JsonStringReader.readStringField(parsed, "md5CodeFuncName", cfg.service)
            cfg.service.pOrderFuncName = JsonStringReader.readStringField(parsed, "pOrderFuncName", cfg.service)
            // Renamed keys: "pOrderCallBackFuncName" goes to payCallbackFuncName, and the next
            // three lines store "delUserFuncName", "pH5PayMentFuncName" and
            // "pH5PayMentInGameFuncName" under clearAccountFuncName, suspensionPayAddress and
            // gamePayAddress.
            cfg.service.payCallbackFuncName = JsonStringReader.readStringField(parsed, "pOrderCallBackFuncName", cfg.service)
            cfg.service.clearAccountFuncName = JsonStringReader.readStringField(parsed, "delUserFuncName", cfg.service)
            cfg.service.suspensionPayAddress = JsonStringReader.readStringField(parsed, "pH5PayMentFuncName", cfg.service)
            cfg.service.gamePayAddress = JsonStringReader.readStringField(parsed, "pH5PayMentInGameFuncName", cfg.service)
            cfg.service.pH5CallbackStatusFuncName = JsonStringReader.readStringField(parsed, "pH5CallbackStatusFuncName", cfg.service)
            cfg.service.updateGameInfoFuncName = JsonStringReader.readStringField(parsed, "updateGameInfoFuncName", cfg.service)

            // Only the text "1" turns a button on; "0", "" or "true" all give false.
            cfg.service.showIdButton = btnObj.getString("id_btn") == "1"
            cfg.service.showFacebookButton = btnObj.getString("facebook_btn") == "1"
            cfg.service.showGoogleButton = btnObj.getString("google_btn") == "1"
            // The server key spells "authlogin" with a lowercase l, unlike the field.
            cfg.service.authLoginFuncName = JsonStringReader.readStringField(parsed, "authloginFuncName", cfg.service)
            // isShowPayBtn is read from the top level of the response, not from the "btn" object.
            cfg.service.showPayButton = parsed.getString("isShowPayBtn") == "1"

            // Logs every value just stored, in the same order, under BaseActivity's tag.
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.loginFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.logoutFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.registerFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.guestFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.facebookLoginFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.googleLoginFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.forgetPasswordFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.modifyPasswordFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.bindFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.submitForgetPasswordFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.submitModifyPasswordFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.submitBindFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.updateUserLogsFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.md5CodeFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.pOrderFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.payCallbackFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.clearAccountFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.suspensionPayAddress)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.gamePayAddress)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.pH5CallbackStatusFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.updateGameInfoFuncName)
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.showPayButton.toString())
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.showIdButton.toString())
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.showFacebookButton.toString())
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.showGoogleButton.toString())
            LogUtils.logDebug(BaseActivity.logTag, cfg.service.authLoginFuncName)

            // The server's code is adopted only when none is stored: on a first run the request
            // was signed with BaseActivity's default "1", and the answer's phone_md5_code is put
            // in the service and companion for later requests and saved permanently under the same
            // key.
            if (cfg.service.phoneMd5Code.isEmpty()) {
                cfg.service.phoneMd5Code = JsonStringReader.readStringField(parsed, "phone_md5_code", cfg.service)
                BaseActivity.phoneMd5Code = cfg.service.phoneMd5Code
                SdkUtils.permanentSave(BaseActivity.instance!!, "phone_md5_code", BaseActivity.phoneMd5Code)
            } else {
                // A stored code wins; the companion is brought in line with it so later signatures
                // use it.
                BaseActivity.phoneMd5Code = cfg.service.phoneMd5Code
            }

            // Passes the same three flags as the fields above, recomputed from btnObj.
            showButtons(btnObj.getString("id_btn") == "1", btnObj.getString("facebook_btn") == "1", btnObj.getString("google_btn") == "1")
            // The outcome that LoginStatusPoller waits on, set once everything above is stored.
            cfg.service.autoLoginSuccess = true
            cfg.service.autoLoginResult = "200"
        } else {
            // The failure result is the server's code as text, e.g. a response with code "403"
            // leaves autoLoginResult "403" and every config field untouched.
            SdkConfig.provider.service.autoLoginSuccess = false
            SdkConfig.provider.service.autoLoginResult = parsed.getString("code")
            ToastUtils.showToast(BaseActivity.instance!!, BaseActivity.instance!!.resources.getString(R.string.interfaceNameFailed))
        }
    }

    /**
     * BaseActivity.onCreate calls this while the service is not yet initialized; it returns at
     * once, and the outcome arrives later in autoLoginSuccess and autoLoginResult.
     */
    fun startSignedConfigRequest() {
        // The signed object holds exactly the five fields sent below without SIGN, so any field
        // added to the request must be added to both objects or the signature no longer covers the
        // body sent.
        val sign = JSONObject()
        sign.put("APPID", BaseActivity.appId)
        sign.put("CHANNEL_ID", BaseActivity.channelId)
        sign.put("EqType", BaseActivity.eqType)
        sign.put("PLATFORM_ID", BaseActivity.platformId)
        sign.put("phone_md5_code", BaseActivity.phoneMd5Code)

        val signValue = SdkUtils.sortAndSha256(sign)
        Log.d(BaseActivity.logTag, "mineSign is $signValue")

        val tmp = JSONObject()
        tmp.put("APPID", BaseActivity.appId)
        tmp.put("CHANNEL_ID", BaseActivity.channelId)
        tmp.put("EqType", BaseActivity.eqType)
        tmp.put("PLATFORM_ID", BaseActivity.platformId)
        tmp.put("phone_md5_code", BaseActivity.phoneMd5Code)
        tmp.put("SIGN", signValue)

        // fetchConfig blocks on the network, so it runs on its own thread; each call starts a new
        // one.
        Thread {
            try {
                fetchConfig(tmp)
            } catch (e: JSONException) {
                // No config in the answer (such as "post err: ..."): the outcome is a failure.
                SdkConfig.provider.service.autoLoginSuccess = false
                // The result holds the exception text from Throwable.toString, e.g.
                // "org.json.JSONException: ...", which sets it apart from a server code.
                SdkConfig.provider.service.autoLoginResult = e.toString()
                ToastUtils.showToast(BaseActivity.instance!!, BaseActivity.instance!!.resources.getString(R.string.interfaceNameFailed))
            }
        }.start()
    }
}
