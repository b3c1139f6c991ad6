package app.openweb

import android.webkit.WebViewClient

/** Keeps the pay pages inside the pay screen's WebView. */
class PayWebViewClient : WebViewClient()
