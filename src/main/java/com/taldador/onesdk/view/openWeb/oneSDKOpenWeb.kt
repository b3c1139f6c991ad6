/*
 * Shows a payment web page in a WebView, using the URL and order id passed in the launching
 * intent's extras. When the config's payLoop is "1", it polls a status endpoint once a second on a
 * background thread until the reply has code "200", then finishes itself. onCreate registers an
 * OpenWebReceiver for ACTION_CLOSE_SYSTEM_DIALOGS and stores the page in the companion instance.
 * onDestroy unregisters the receiver and clears both activity and instance, and clearing activity
 * is also what stops the polling loop.
 */
package com.taldador.onesdk.view.openWeb

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView
import app.base.ConfigFetcher
import app.config.SdkConfig
import app.http.HttpPoster
import app.openweb.OpenWebReceiver
import app.openweb.PayWebViewClient
import app.util.SdkUtils
import app.util.ToastUtils
import com.taldador.onesdk.R
import org.json.JSONException
import org.json.JSONObject

/**
 * 描述：第三方网页加载界面(一般为支付子模块的接口，也可能支持其他接口)
 */
class oneSDKOpenWeb : Activity() {

    //当前对象
    private var activity: oneSDKOpenWeb? = null
    //接口返回的页面链接
    private var urlPath: String? = null
    //CLOSE_SYSTEM_DIALOGS 广播的接收者
    private lateinit var receiver: OpenWebReceiver
    private val TAG: String = oneSDKOpenWeb::class.java.simpleName
    //在请求时需要的订单号
    private var oid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_sdk_openweb)
        activity = this
        instance = this
        /*
         * 监听 CLOSE_SYSTEM_DIALOGS 广播
         * */
        receiver = OpenWebReceiver()
        //注册广播接受者
        val filter = IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        // This registration is paired with the unregisterReceiver call in onDestroy, so the
        // receiver lives only as long as the page.
        registerReceiver(receiver, filter)

        val bundle = this.intent.extras
        // The intent must carry extras: a missing bundle throws here, and a missing urlPath throws
        // at loadUrl below.
        urlPath = bundle!!.getString("urlPath")
        oid = bundle.getString("oid")
        //接多个或其他需要传入的参数在下方添加即可

        val webView = findViewById<WebView>(R.id.webView)
        //设置支持javaScript执行和dom存储
        webView.settings.domStorageEnabled = true
        webView.settings.javaScriptEnabled = true

        //LOAD_DEFAULT uses the cache when it is valid, the network otherwise
        //LOAD_CACHE_ONLY only uses cache
        //LOAD_NO_CACHE does not use cache
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        webView.webViewClient = PayWebViewClient()
        webView.loadUrl(urlPath!!)
        Log.d(TAG, "$urlPath")
        /*
         * payLoop值如果等于1，代表需要循环请求再判断某个参数
         * 所有的方法都在下方添加，请注意：方法要考虑执行非阻塞问题
         * */
        if (SdkConfig.instance.payLoop == "1") {
            // This only builds the request and starts a thread, so onCreate returns without
            // waiting for any reply.
            requestPayState()
        } else if (SdkConfig.instance.payLoop == "2") {

        }

    }

    /**
     * 处理循环请求的逻辑
     */
    private fun requestPayState() {

        //判断是否联网
        if (!SdkUtils.isNetworkConnected(activity!!)) {
            //通过Toast提示没有网络
            ToastUtils.showToast(activity!!, SdkUtils.getResString(activity!!, R.string.nonetwork))
            // Nothing retries, so a page opened without a network never starts polling.
            return
        }

        //如果接口地址为空，则提示并重新初始化配置
        if (SdkConfig.instance.payLoopInterface.isEmpty()) {
            ToastUtils.showToast(activity!!, SdkUtils.getResString(activity!!, R.string.interfaceNameFailed))
            // This asks for fresh config and then stops; polling is not restarted when the config
            // arrives.
            ConfigFetcher.startSignedConfigRequest()
            return
        }

        val channelId = SdkConfig.instance.payLoopChannelId
        val phoneMd5Code = SdkConfig.instance.payLoopPhoneMd5Code
        val appId = SdkConfig.instance.payLoopAppId
        val platformId = SdkConfig.instance.payLoopPlatformId

        //请求接口携带的参数
        val jsonRequest = JSONObject()
        jsonRequest.put("CHANNEL_ID", channelId)
        jsonRequest.put("phone_md5_code", phoneMd5Code)
        jsonRequest.put("APPID", appId)
        jsonRequest.put("order_id", oid)
        jsonRequest.put("PLATFORM_ID", platformId)
        // The signature covers only the five fields above, because SIGN is added after it is
        // computed.
        val newSign = SdkUtils.sortAndSha256(jsonRequest)
        Log.d(TAG, "getPayState newSign is $newSign")
        jsonRequest.put("SIGN", newSign)
        // The same signed object is reused for every poll and is not changed after this point.
        Thread(Runnable { getPayState(jsonRequest) }).start()

    }

    /**
     * 循环请求(1秒/次)，接口返回的code为200时关闭界面
     * @param jsonRequest 请求参数
     */
    private fun getPayState(jsonRequest: JSONObject) {
        // Ends with the page: onDestroy clears activity.
        while (activity != null) {
            val url = SdkConfig.instance.payLoopInterface
            Log.d(TAG, "getPayState url is $url")
            val result = HttpPoster.post(url, jsonRequest)
            Log.d(TAG, "getPayState result is $result")
            // A failed poll (empty, "post err: ...") counts as not paid yet.
            val jsonResult = try { JSONObject(result) } catch (e: JSONException) { JSONObject() }

            // optString gives "" when code is absent, so a parse failure or a missing field leads
            // to the sleep and another poll.
            val code = jsonResult.optString("code")
            //根据返回的code进行判断
            if (code == "200") {
                // onDestroy may clear activity between the loop check and this line, and then ?.
                // skips finish.
                activity?.finish()
                return
            }
            //阻塞1秒
            Thread.sleep(1000)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
        // Clearing this ends getPayState at its next loop check, at most about one request plus
        // one second later.
        activity = null
        instance = null
    }

    companion object {
        /** The open pay page, which OpenWebReceiver closes. */
        var instance: oneSDKOpenWeb? = null
    }

}
