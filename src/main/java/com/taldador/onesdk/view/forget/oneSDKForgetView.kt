/*
 * Shows a dialog-sized form for one of three account flows, chosen by the "index" extra: "1" uses
 * the forget URLs, "2" the modify URLs and "3" the bind URLs. The send-code button runs
 * onNextClick, then requestCode, which starts a CodeCountdownTask thread and posts a signed
 * request through fetchVerificationCode on another thread. The OK button runs onOkClick, then
 * submitForget, which posts through submitForgetRequest the same way. The companion holds
 * activeInstance, sendCodeButton and the countdown state, so these outlive any one instance; both
 * click handlers dereference activeInstance with !!.
 */
package com.taldador.onesdk.view.forget

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import app.SdkApplication
import app.base.BaseActivity
import app.base.ConfigFetcher
import app.config.SdkConfig
import app.context.StringConcat
import app.http.HttpPoster
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import com.taldador.onesdk.view.info.oneSDKUserInfoView
import org.json.JSONException
import org.json.JSONObject
import java.util.regex.Matcher
import java.util.regex.Pattern
import sdk.forget.CodeCountdownTask
import sdk.forget.JsonStringReader

class oneSDKForgetView : BaseActivity() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy; the click handlers show their toasts on it
         * rather than on the forgetView argument.
         */
        public var activeInstance: oneSDKForgetView? = null
        /**
         * Kept in the companion so the current button stays reachable outside the instance that
         * created it.
         */
        public var sendCodeButton: Button? = null
        /**
         * Seconds left before another code may be requested; submitForgetRequest resets it to 30
         * on success.
         */
        public var countdownSeconds = 30
        /**
         * True from the moment requestCode runs; onCreate reads it to show the button already
         * disabled.
         */
        public var countingDown = false

        /**
         * Runs off the main thread (see requestCode). An indexType other than "1", "2" or "3"
         * leaves url empty. An empty or "post err" result makes JSONObject throw, which requestCode
         * catches.
         */
        public fun fetchVerificationCode(forgetView: oneSDKForgetView, json: JSONObject) {
            var url = ""
            if (forgetView.indexType.equals("1", ignoreCase = false)) {
                url = SdkConfig.provider.service.forgetCodeUrl
            } else if (forgetView.indexType.equals("2", ignoreCase = false)) {
                url = SdkConfig.provider.service.modifyCodeUrl
            } else if (forgetView.indexType.equals("3", ignoreCase = false)) {
                url = SdkConfig.provider.service.bindCodeUrl
            }
            Log.d(BaseActivity.logTag, StringConcat.concat("doGetVerificationCode url is ", url, BaseActivity.logTag, "tag", "str"))
            val result = HttpPoster.post(url, json)
            Log.d(BaseActivity.logTag, StringConcat.concat("doGetVerificationCode result is ", result, BaseActivity.logTag, "tag", "str"))
            val response = JSONObject(result)
            // getInt throws JSONException when "code" is missing or not a number, and in that case
            // no toast is shown.
            response.getInt("code")
            ToastUtils.showToast(forgetView, response.getString("msg"))
        }

        public fun submitForgetRequest(forgetView: oneSDKForgetView, json: JSONObject) {
            var url = ""
            if (forgetView.indexType.equals("1", ignoreCase = false)) {
                url = SdkConfig.provider.service.forgetSubmitUrl
            } else if (forgetView.indexType.equals("2", ignoreCase = false)) {
                url = SdkConfig.provider.service.modifySubmitUrl
            } else if (forgetView.indexType.equals("3", ignoreCase = false)) {
                url = SdkConfig.provider.service.bindSubmitUrl
            }
            Log.d(BaseActivity.logTag, StringConcat.concat("doOkForget url is ", url, BaseActivity.logTag, "tag", "str"))
            val result = HttpPoster.post(url, json)
            Log.d(BaseActivity.logTag, StringConcat.concat("doOkForget result is ", result, BaseActivity.logTag, "tag", "str"))
            val response = JSONObject(result)
            // getString turns a numeric 200 into "200", so both a number and a string code pass.
            if (response.getString("code") == "200") {
                // Ends the countdown state so a reopened view starts with an enabled button.
                countingDown = false
                countdownSeconds = 30
                oneSDKUserInfoView.instance?.finish()
                // For binding, the account comes from the response, loginType becomes "2", the
                // saved token is cleared and the new account is saved under
                // "onesdk_access_account".
                if (forgetView.indexType.equals("3", ignoreCase = false)) {
                    val provider = SdkConfig.provider
                    provider.service.loginType = "2"
                    val config = provider.service
                    config.account = JsonStringReader.readStringField(response, "account", config)
                    SdkUtils.permanentSave(forgetView, "onesdk_access_token", "")
                    SdkUtils.permanentSave(forgetView, "onesdk_access_account", provider.service.account)
                }
                forgetView.finish()
            }
            // Runs on success and on failure, so the server's message is always shown once the
            // response parses.
            ToastUtils.showToast(forgetView, response.getString("msg"))
        }

        public fun onNextClick(accountText: EditText, forgetView: oneSDKForgetView, view: View?) {

            val account = accountText.text.toString()
            // The network check comes first, so nothing is signed or sent while offline.
            if (!SdkUtils.isNetworkConnected(activeInstance!!)) {
                ToastUtils.showToast(activeInstance!!, SdkUtils.getResString(activeInstance!!, R.string.nonetwork))
                return
            }

            val provider = SdkConfig.provider
            // Continues only when all six flow URLs are non-empty, even though one flow needs just
            // two of them; otherwise it shows a toast and starts a new config request.
            if (!(provider.service.forgetCodeUrl.isEmpty() || provider.service.modifyCodeUrl.isEmpty() || provider.service.bindCodeUrl.isEmpty() || provider.service.forgetSubmitUrl.isEmpty() || provider.service.modifySubmitUrl.isEmpty() || provider.service.bindSubmitUrl.isEmpty())) {
                if (SdkUtils.verifyAccount(activeInstance!!, account)) {
                    // Changing the password is allowed only for the account already stored in the
                    // config; any other account stops here with a toast.
                    if (forgetView.indexType.equals("2", ignoreCase = false)) {
                        val config = provider.service
                        if (account != config.account) {
                            ToastUtils.showToast(
                                activeInstance!!,
                                SdkUtils.getResString(activeInstance!!, R.string.noagreementaccount)
                            )
                            return
                        }
                    }
                    forgetView.requestCode(account)

                }
            } else {
                ToastUtils.showToast(
                    activeInstance!!,
                    SdkUtils.getResString(activeInstance!!, R.string.interfaceNameFailed)
                )
                ConfigFetcher.startSignedConfigRequest() //获取接口名
            }
        }

		public fun onOkClick(accountText: EditText,
                             verificationText: EditText,
                             passwordText: EditText,
                             forgetView: oneSDKForgetView,
                             view: View?) {
            var verificatCode: String
            if (!SdkUtils.isNetworkConnected(activeInstance!!)) {
                ToastUtils.showToast(activeInstance!!, SdkUtils.getResString(activeInstance!!, R.string.nonetwork))
                return
            }
            val provider = SdkConfig.provider
            if (!(provider.service.forgetCodeUrl.isEmpty() || provider.service.modifyCodeUrl.isEmpty() || provider.service.bindCodeUrl.isEmpty() || provider.service.forgetSubmitUrl.isEmpty() || provider.service.modifySubmitUrl.isEmpty() || provider.service.bindSubmitUrl.isEmpty())) {
                val account = accountText.text.toString()
                verificatCode = verificationText.text.toString()
                val password = passwordText.text.toString()
                if (SdkUtils.verifyAccount(activeInstance!!, account)) {
                    if (forgetView.indexType.equals("2", ignoreCase = false)) {
                        val config = provider.service
                        if (account != config.account) {
                            ToastUtils.showToast(
                                activeInstance!!,
                                forgetView.resources.getString(R.string.noagreementaccount)
                            )
                            return
                        }
                    }
                    // An empty code is only logged; the user gets no toast.
                    if (verificatCode.length != 0) {
                        // With matches() the whole code must be digits: "0123" passes, "12a"
                        // fails. The empty case was already handled above.
                        val pss = "[0-9]*"
                        val p = Pattern.compile(pss)
                        val m: Matcher = p.matcher(verificatCode)
                        if (m.matches()) {
                            if (SdkUtils.verifyPassword(activeInstance!!, password)) {
                                if (forgetView.indexType.equals("2", ignoreCase = false)) {
                                    if (accountText.getText().toString() != provider.service.account) {
                                        ToastUtils.showToast(
                                            activeInstance!!,
                                            SdkUtils.getResString(activeInstance!!, R.string.noagreementaccount)
                                        )
                                        return
                                    }
                                }
                                //修改密码
                                forgetView.submitForget(account, verificatCode, password)
                            }
                        } else {
                            ToastUtils.showToast(
                                activeInstance!!,
                                SdkUtils.getResString(activeInstance!!, R.string.nonumcode)
                            )
                        }
                    } else {
                        Log.e("oneSDKUtils", "verificatCode code is null")
                    }
                }
            } else {
                ToastUtils.showToast(
                    activeInstance!!,
                    SdkUtils.getResString(activeInstance!!, R.string.interfaceNameFailed)
                )
                ConfigFetcher.startSignedConfigRequest() //获取接口名
            }
        }

        public fun onBackClick(forgetView: oneSDKForgetView, view: View?) {
            // Closes the view only while an instance is registered.
            if (activeInstance != null) {
                forgetView.finish()
            }
        }
    }

    /**
     * Read from the "index" extra; "1", "2" and "3" select the flow, and any other value leaves
     * the URLs empty.
     */
    var indexType: String? = null
    /**
     * Put into the account field only in flow "1".
     */
    var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_forget)
        SdkApplication.settings.getInstance().activities.add(this)
        activeInstance = this
        logTag = "oneSDKForgetView"
        val mainHandler = Handler(Looper.getMainLooper())

        // Full width, content height and centered, so the activity looks like a dialog over the
        // caller.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        // extras!! throws when the activity is started without extras, so every caller must pass
        // at least the "index" extra.
        indexType = intent.extras!!.getString("index")
        email = intent.extras!!.getString("email")
        val accountText = findViewById<EditText>(R.id.accountText)
        val verificationCodeText = findViewById<EditText>(R.id.VerificationCode)
        verificationCodeText.inputType = InputType.TYPE_CLASS_NUMBER
        val newPasswordText = findViewById<EditText>(R.id.newPasswordText)

        val textView = findViewById<TextView>(R.id.titleText)
        // Kotlin's String?.equals accepts null, so a missing index matches no branch and keeps the
        // layout's default title.
        if (indexType.equals("1", ignoreCase = false)) {
            textView.text = activeInstance!!.resources.getString(R.string.Forget)
            accountText.setText(email)
        } else if (indexType.equals("2", ignoreCase = false)) {
            textView.text = activeInstance!!.resources.getString(R.string.Modify)
            // Fills the field with the account saved in the "file" preferences, or "" when none is
            // saved.
            accountText.setText(getSharedPreferences("file", Context.MODE_PRIVATE).getString("onesdk_access_account", "").toString())
        } else if (indexType.equals("3", ignoreCase = false)) {

            textView.text = activeInstance!!.resources.getString(R.string.bind)

        }
        sendCodeButton = findViewById(R.id.getBtn)
        sendCodeButton!!.setOnClickListener { view: View? -> onNextClick(accountText, this, view) }
        // A countdown still running from an earlier instance is shown on the new button, for
        // example "30S".
        if (countingDown) {
            sendCodeButton!!.isEnabled = false
            sendCodeButton!!.text = "${countdownSeconds}S"
        }
        val okBtn = findViewById<Button>(R.id.okBtn)
        okBtn.setOnClickListener { view: View? ->
            onOkClick(accountText, verificationCodeText, newPasswordText, this, view)
        }
        val backBtn = findViewById<Button>(R.id.backBtn)
        backBtn.setOnClickListener { view: View? -> onBackClick(this, view) }
    }

    /**
     * The fields are the same as in requestCode plus password and code.
     */
    public fun submitForget(account: String, verificationCode: String, passwordText: String) {
        var sign: String
        val signParams = JSONObject()
        signParams.put("CHANNEL_ID", channelId)
        signParams.put("phone_md5_code", phoneMd5Code)
        signParams.put("APPID", appId)
        signParams.put("PLATFORM_ID", platformId)
        signParams.put("account", account)
        signParams.put("password", passwordText)
        signParams.put("code", verificationCode)
        // The sign is computed before SIGN is added, so it covers only the seven fields put in
        // above.
        sign = SdkUtils.sortAndSha256(signParams)
        val tag = logTag
        Log.d(tag, StringConcat.concat("doOkForget newSign is ", sign, tag, "tag", "str"))
        signParams.put("SIGN", sign)
        // The network call runs off the main thread, where Android forbids it. Only JSONException
        // is caught, which covers an empty or error reply that fails to parse.
        Thread { try { submitForgetRequest(this, signParams) } catch (e: JSONException) { Log.e(tag, "doOkForget $e") } }.start()
    }


    override fun onDestroy() {
        super.onDestroy()
        // After this the companion click handlers have no instance, and any later call that
        // dereferences activeInstance with !! throws.
        activeInstance = null
    }

    fun requestCode(account: String) {
        var sign: String
        val runn = CodeCountdownTask()
        // The countdown starts before the request is sent, so it runs even when the request later
        // fails.
        countingDown = true
        val countdownThread = Thread(runn)
        countdownThread.start()

        val param = JSONObject()
        param.put("CHANNEL_ID", channelId)
        param.put("phone_md5_code", phoneMd5Code)
        param.put("APPID", appId)
        param.put("PLATFORM_ID", platformId)
        param.put("account", account)
        // Signed the same way as submitForget, over the four app fields plus account.
        sign = SdkUtils.sortAndSha256(param)
        Log.d(logTag, StringConcat.concat("doGetVerificationCode newSign is ", sign, logTag, "tag", "str"))
        param.put("SIGN", sign)
        // Posting and parsing happen off the main thread; a reply that fails to parse is only
        // logged.
        Thread { try { fetchVerificationCode(this, param) } catch (e: JSONException) { Log.e(logTag, "doGetVerificationCode $e") } }.start()
    }
}
