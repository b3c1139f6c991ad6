/*
 * Runs a registration dialog that reads an email account and two password fields, checks them, and
 * posts a signed register request on a worker thread. The click handlers sit in the companion and
 * reach the page through the static instance, which is set in onCreate and cleared in onDestroy.
 * onRegisterClick checks the network, the register URL, the email format and the passwords, then
 * calls doRegister. doRegister signs the JSON and runs postRegister off the main thread. A "200"
 * reply is passed to MainLooperHolder.send with the raw result, and any other code shows the
 * server's msg as a toast.
 */
package com.taldador.onesdk.view.register

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import app.SdkApplication
import app.base.BaseActivity
import app.config.SdkConfig
import app.context.ContextHolder
import app.http.HttpPoster
import app.looper.MainLooperHolder
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import java.util.regex.Pattern
import org.json.JSONException
import org.json.JSONObject

class oneSDKSelfRegisterView : BaseActivity() {


    companion object {
        /**
         * This is non-null only between onCreate and onDestroy, and onRegisterClick reads it with
         * !!, so clicks must arrive while the dialog is alive.
         */
        var instance: oneSDKSelfRegisterView? = null

        /**
         * 注册按钮响应：检查网络、接口地址、邮箱格式和两次输入的密码
         */
        private fun onRegisterClick(accountText: EditText, passwordText1: EditText, passwordText2: EditText,
                                    activity: oneSDKSelfRegisterView, view: View) {
            //判断是否联网
            if (!SdkUtils.isNetworkConnected(instance!!)) {
                ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.nonetwork))
                return
            }

            //注册接口地址为空时提示
            if (SdkConfig.instance.registerInterface.isEmpty()) {
                ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.interfaceNameFailed))
                return
            }

            val account = accountText.text.toString()
            val password1 = passwordText1.text.toString()
            val password2 = passwordText2.text.toString()

            //账号必须是邮箱格式
            if (account.isEmpty()) {
                // An empty account is logged here and then falls through to the mustemail toast at
                // the end.
                Log.e("oneSDKUtils", "isEmail str is null")
            } else {
                val pattern = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$")
                val matcher = pattern.matcher(account)
                if (matcher.matches()) {
                    //两个密码都不合格时终止
                    if (!SdkUtils.verifyPassword(instance!!, password1) && !SdkUtils.verifyPassword(instance!!, password2)) {
                        return
                    }
                    // Both fields must be identical, and only password1 is sent.
                    if (password1 == password2) {
                        activity.doRegister(account, password1)
                    } else {
                        ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.noagreementpassword))
                    }
                    // Every path with a matching email returns here, so the toast below is shown
                    // only for an empty or non-matching account.
                    return
                }
            }
            ToastUtils.showToast(instance!!, SdkUtils.getResString(instance!!, R.string.mustemail))
        }

        /**
         * 返回按钮响应
         */
        private fun onBackClick(activity: oneSDKSelfRegisterView, view: View) {
            activity.finish()
        }

        /**
         * 请求注册接口并处理返回结果
         */
        private fun postRegister(jsonRequest: JSONObject) {
            val url = SdkConfig.instance.registerInterface
            Log.d(BaseActivity.logTag, "doRegister url is $url")
            val result = HttpPoster.post(url, jsonRequest)
            Log.d(BaseActivity.logTag, "doRegister result is $result")
            // An empty reply ends the request silently, with no toast.
            if (result.isEmpty()) {
                return
            }
            // A malformed reply, or one missing "code" or "msg", throws JSONException, which
            // doRegister's thread catches and logs.
            val jsonResult = JSONObject(result)
            val code = jsonResult.getString("code")
            if (code != "200") {
                // This falls back to the application context when the dialog is gone, and skips
                // the toast if that is null too.
                ToastUtils.showToast(instance ?: ContextHolder.appContext ?: return, jsonResult.getString("msg"))
                return
            }
            //注册成功：交给结果处理器登录
            MainLooperHolder.send(20481, result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_self_register)
        val application = SdkApplication.settings.getInstance()
        application.activities.add(this)
        instance = this
        // This writes BaseActivity's shared logTag, which the companion's log calls then use.
        logTag = oneSDKSelfRegisterView::class.java.simpleName

        //窗口宽度铺满，高度自适应并居中显示
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)

        val accountTextView : EditText = findViewById(R.id.accountText)
        val passwordText1 : EditText = findViewById(R.id.passwordText1)
        val passwordText2 : EditText = findViewById(R.id.passwordText2)
        /**
         * 注册逻辑
         */
        val registerBtn : Button = findViewById(R.id.registerBtn)
        registerBtn.setOnClickListener(){
            // The activity is passed explicitly so the companion handler can call its private
            // doRegister.
            onRegisterClick(accountTextView,passwordText1,passwordText2,this, it)
        }


        /**
         * 返回按钮响应
         */
        val backBtn : Button = findViewById(R.id.backBtn)
        backBtn.setOnClickListener(){
            onBackClick(this, it)
        }
    }

    /**
     * 组装注册参数并签名，在子线程中发送请求
     */
    private fun doRegister(account: String, password: String) {
        val jsonRequest = JSONObject()
        // The channel, device, app and platform ids come from BaseActivity's shared fields, not
        // from SdkConfig.
        jsonRequest.put("CHANNEL_ID", BaseActivity.channelId)
        jsonRequest.put("phone_md5_code", BaseActivity.phoneMd5Code)
        jsonRequest.put("APPID", BaseActivity.appId)
        jsonRequest.put("PLATFORM_ID", BaseActivity.platformId)
        jsonRequest.put("account", account)
        jsonRequest.put("password", password)
        // The signature covers all six fields, including the plain password, because SIGN is added
        // afterwards.
        val newSign = SdkUtils.sortAndSha256(jsonRequest)
        Log.d(BaseActivity.logTag, "doRegister newSign is $newSign")
        jsonRequest.put("SIGN", newSign)
        // Only JSONException is caught, so a bad reply is logged instead of ending the thread with
        // an uncaught exception.
        Thread { try { postRegister(jsonRequest) } catch (e: JSONException) { Log.e(BaseActivity.logTag, "doRegister $e") } }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once this is null, postRegister's failure toast uses ContextHolder.appContext instead.
        instance = null
    }

}
