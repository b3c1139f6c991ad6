package app.config

/**
 * The SDK's settings, server endpoints and session. One object, made through NewInstanceFactory and
 * reached under every name the callers use.
 */
class SdkConfig {
    // Manifest meta-data, stored by SdkApplication.
    @JvmField var appId = ""
    @JvmField var channelId = ""
    @JvmField var platformId = ""
    private var appKey = ""
    private var adjustToken = ""
    private var adjustState = ""
    var googleClientId = ""
    var packageType = ""
    var advertisement = false
    var serverUrl = "https://config.example/interface_v2.php"
    /** The device code that signs every request. */
    var phoneMd5Code = ""
    var initialized = false

    fun setAppId(value: String) { appId = value }
    fun setAppKey(value: String) { appKey = value }
    fun setChannelId(value: String) { channelId = value }
    fun setPlatformId(value: String) { platformId = value }
    fun setToken(value: String) { adjustToken = value }
    fun getToken() = adjustToken
    fun setState(value: String) { adjustState = value }
    fun getState() = adjustState
    fun setGoogleID(value: String) { googleClientId = value }
    fun setAPK(value: String) { packageType = value }
    fun setAdvertirement(value: Boolean) { advertisement = value }

    /** The signature's key, put before and after the sorted fields. */
    val prefix get() = appKey
    val suffix get() = appKey

    // Endpoint names from the config answer.
    var loginFuncName = ""
    var logoutFuncName = ""
    var registerFuncName = ""
    var guestFuncName = ""
    var facebookLoginFuncName = ""
    var googleLoginFuncName = ""
    var forgetPasswordFuncName = ""
    var modifyPasswordFuncName = ""
    var bindFuncName = ""
    var submitForgetPasswordFuncName = ""
    var submitModifyPasswordFuncName = ""
    var submitBindFuncName = ""
    var updateUserLogsFuncName = ""
    var md5CodeFuncName = ""
    var pOrderFuncName = ""
    var payCallbackFuncName = ""
    var clearAccountFuncName = ""
    var suspensionPayAddress = ""
    var gamePayAddress = ""
    var pH5CallbackStatusFuncName = ""
    var updateGameInfoFuncName = ""
    var authLoginFuncName = ""
    var showIdButton = false
    var showFacebookButton = false
    var showGoogleButton = false
    var showPayButton = false

    /** The config request's outcome: its code, and whether it was "200". */
    var autoLoginResult = ""
    var autoLoginSuccess = false

    val idLoginOption get() = showIdButton
    val facebookLoginOption get() = showFacebookButton
    val googleLoginOption get() = showGoogleButton
    val payEnabled get() = showPayButton

    /** `<server>?c=IGoGame&m=<name>`; an empty name gives an empty URL. */
    fun urlOf(name: String) = if (name.isEmpty()) "" else "$serverUrl?c=IGoGame&m=$name"

    val loginUrl get() = urlOf(loginFuncName)
    val logoutUrl get() = urlOf(logoutFuncName)
    val registerInterface get() = urlOf(registerFuncName)
    val guestLoginUrl get() = urlOf(guestFuncName)
    val facebookLoginUrl get() = urlOf(facebookLoginFuncName)
    val googleLoginUrl get() = urlOf(googleLoginFuncName)
    val forgetCodeUrl get() = urlOf(forgetPasswordFuncName)
    val modifyCodeUrl get() = urlOf(modifyPasswordFuncName)
    val bindCodeUrl get() = urlOf(bindFuncName)
    val forgetSubmitUrl get() = urlOf(submitForgetPasswordFuncName)
    val modifySubmitUrl get() = urlOf(submitModifyPasswordFuncName)
    val bindSubmitUrl get() = urlOf(submitBindFuncName)
    val clearAccountUrl get() = urlOf(clearAccountFuncName)
    val eliminateInterfaceName get() = clearAccountFuncName
    val autoLoginUrl get() = urlOf(authLoginFuncName)
    val payLoopInterface get() = urlOf(pH5CallbackStatusFuncName)
    val payUrl get() = urlOf(suspensionPayAddress)
    val payCallbackUrl get() = urlOf(payCallbackFuncName)

    /** Set by the host: "1" makes the pay page ask the pay state until it is paid. */
    var payLoop = ""
    val payLoopChannelId get() = channelId
    val payLoopPhoneMd5Code get() = phoneMd5Code
    val payLoopAppId get() = appId
    val payLoopPlatformId get() = platformId

    // The signed-in session.
    var account = ""
    var userId = ""
    var nickName = ""
    var loginType = ""
    var loginTime = ""

    companion object {
        @get:JvmName("sharedInstance")
        val instance: SdkConfig by lazy { NewInstanceFactory() as SdkConfig }
        fun getInstance() = instance
        fun getService() = instance
        fun getConfig() = instance
        @get:JvmName("sharedService")
        val service get() = instance
        val provider get() = this
    }
}
