// Stand-in for the SDK's game server, which can't be had here: a plain server in memory on
// 127.0.0.1 that answers the SDK's signed JSON posts with what it computes from them. What a person
// would get by mail (the verification codes) is written to its log.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.TreeMap
import java.util.UUID

class StandInServer(private val appKey: String, port: Int = 0) {
    class Account(val userId: String, var account: String, var password: String, var nickName: String, var loginType: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val accounts = LinkedHashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val guests = HashMap<String, Account>()
    private val social = HashMap<String, Account>()
    private val codes = HashMap<String, String>()
    private val paidOrders = HashSet<String>()
    private var nextUserId = 10001
    val payReports = ArrayList<String>()
    val log = ArrayList<String>()

    /** The login chooser's button flags and the pay flag that the config answer gives. */
    var idButton = "1"
    var facebookButton = "1"
    var googleButton = "1"
    var payButton = "1"

    val url get() = "http://127.0.0.1:${server.address.port}/interface_v2.php"

    init {
        server.createContext("/interface_v2.php") { exchange -> answer(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun account(name: String) = synchronized(this) { accounts[name] }

    private fun log(line: String) {
        synchronized(log) { log.add(line) }
        println("[stand-in server] $line")
    }

    private fun answer(exchange: HttpExchange) {
        val query = form(exchange.requestURI.rawQuery ?: "")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val name = query["m"] ?: ""
        log("${exchange.requestMethod} $name")
        val (type, text) = if (name == PAY_PAGE) {
            "text/html" to payPage(query + form(body))
        } else {
            val request = if (body.isBlank()) JSONObject() else JSONObject(body)
            val reply = synchronized(this) {
                if (sign(request) != request.optString("SIGN")) fail("403", "bad sign") else handle(name, request)
            }
            "application/json" to reply.toString()
        }
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String) = text.split('&').filter { '=' in it }.associate {
        val (key, value) = it.split('=', limit = 2)
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }

    /** sha256(appKey + "k1=v1&k2=v2..." + appKey) over the sorted fields, SIGN left out. */
    private fun sign(request: JSONObject): String {
        val fields = TreeMap<String, String>()
        for (key in request.keys()) if (key != "SIGN") fields[key] = request.optString(key)
        val text = appKey + fields.entries.joinToString("&") { "${it.key}=${it.value}" } + appKey
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private fun fail(code: String, msg: String) = JSONObject().put("code", code).put("msg", msg)

    private fun ok(msg: String) = JSONObject().put("code", "200").put("msg", msg)

    private fun handle(name: String, request: JSONObject): JSONObject {
        val account = request.optString("account")
        return when (name) {
            "ISdkConf" -> config(request)
            "ILogin" -> accounts[account]?.takeIf { it.password == request.optString("password") }
                ?.let { session(it) } ?: fail("401", "Wrong account or password")
            "IRegister" -> if (accounts.containsKey(account)) fail("409", "This account is already registered")
                else session(newAccount(account, request.optString("password"), "2"))
            "IGuestLogin" -> session(guests.getOrPut(request.optString("phone_md5_code")) {
                newAccount("guest$nextUserId", "", "1")
            })
            "IGoogleLogin" -> session(social.getOrPut("google:" + request.optString("id")) {
                newAccount(request.optString("email"), "", "3",
                    String(Base64.getDecoder().decode(request.optString("name"))))
            })
            "IFacebookLogin" -> session(social.getOrPut("facebook:" + request.optString("id")) {
                newAccount("fb" + request.optString("id"), "", "4")
            })
            "IAuthLogin" -> tokens[request.optString("access_token")]?.takeIf { it.account == account }
                ?.let { tokens.remove(request.optString("access_token")); session(it) }
                ?: fail("401", "The session has ended, please log in")
            "IForgetCode", "IModifyCode", "IBindCode" -> sendCode(name, account)
            "IForgetSubmit", "IModifySubmit", "IBindSubmit" -> submit(name, request)
            "ILogout" -> {
                val user = accounts.values.firstOrNull { it.userId == request.optString("user_id") }
                if (user == null || !tokens.containsValue(user)) fail("401", "Not logged in")
                else ok("Logged out").also { tokens.values.removeAll { it == user } }
            }
            "IDelUser" -> {
                val user = accounts.values.firstOrNull { it.userId == request.optString("user_id") }
                    ?: return fail("404", "No such account")
                accounts.remove(user.account)
                tokens.values.removeAll { it == user }
                guests.values.removeAll { it == user }
                social.values.removeAll { it == user }
                ok("The account is deleted")
            }
            "IPayState" -> if (request.optString("order_id") in paidOrders) ok("Paid") else fail("202", "Not paid yet")
            "IPayCallback" -> ok("Recorded").also { payReports.add(request.optString("data")) }
            else -> fail("404", "Unknown interface $name")
        }
    }

    private fun config(request: JSONObject): JSONObject {
        val reply = ok("ok")
        for ((key, value) in NAMES) reply.put(key, value)
        reply.put("btn", JSONObject().put("id_btn", idButton).put("facebook_btn", facebookButton).put("google_btn", googleButton))
        reply.put("isShowPayBtn", payButton)
        val posted = request.optString("phone_md5_code")
        reply.put("phone_md5_code", if (posted == "1" || posted.isEmpty()) UUID.randomUUID().toString().replace("-", "") else posted)
        return reply
    }

    private fun newAccount(account: String, password: String, type: String, nickName: String = ""): Account {
        val user = Account((nextUserId++).toString(), account, password,
            nickName.ifEmpty { account.substringBefore('@') }, type)
        accounts[account] = user
        return user
    }

    private fun session(user: Account): JSONObject {
        val token = UUID.randomUUID().toString()
        tokens[token] = user
        return ok("Logged in").put("user_id", user.userId).put("account", user.account).put("nickName", user.nickName)
            .put("access_token", token).put("logintime", (System.currentTimeMillis() / 1000).toString())
            .put("loginType", user.loginType)
    }

    private fun sendCode(name: String, account: String): JSONObject {
        if (name != "IBindCode" && !accounts.containsKey(account)) return fail("404", "No such account")
        val code = (100000..999999).random().toString()
        codes[name.removeSuffix("Code") + ":" + account] = code
        log("mail to $account: your verification code is $code")
        return ok("The code has been sent to $account")
    }

    private fun submit(name: String, request: JSONObject): JSONObject {
        val account = request.optString("account")
        val key = name.removeSuffix("Submit") + ":" + account
        if (codes[key] == null || codes[key] != request.optString("code")) return fail("401", "Wrong verification code")
        codes.remove(key)
        if (name == "IBindSubmit") {
            if (accounts.containsKey(account)) return fail("409", "This account is already registered")
            val guest = guests.remove(request.optString("phone_md5_code")) ?: return fail("404", "No guest account to bind")
            accounts.remove(guest.account)
            guest.account = account
            guest.loginType = "2"
            guest.password = request.optString("password")
            accounts[account] = guest
            return ok("The account is bound").put("account", account)
        }
        val user = accounts[account] ?: return fail("404", "No such account")
        user.password = request.optString("password")
        return ok("The password is changed")
    }

    /** The pay page: its form marks the order paid. */
    private fun payPage(fields: Map<String, String>): String {
        val order = fields["order_id"] ?: ""
        if (fields["paid"] == "1" && order.isNotEmpty()) {
            synchronized(this) { paidOrders.add(order) }
            return "<html><body><p>Order $order is paid.</p></body></html>"
        }
        return "<html><body><form method=\"post\"><p>Order <input name=\"order_id\" value=\"$order\"/></p>" +
            "<input type=\"hidden\" name=\"paid\" value=\"1\"/><button type=\"submit\">Pay</button></form></body></html>"
    }

    companion object {
        const val PAY_PAGE = "IPayPage"

        /** The endpoint names that the config answer gives, under the keys ConfigFetcher reads. */
        val NAMES = mapOf(
            "loginFuncName" to "ILogin", "logoutFuncName" to "ILogout", "registerFuncName" to "IRegister",
            "guestFuncName" to "IGuestLogin", "facebookLoginFuncName" to "IFacebookLogin",
            "googleLoginFuncName" to "IGoogleLogin", "forgetPasswordFuncName" to "IForgetCode",
            "modifyPasswordFuncName" to "IModifyCode", "bindFuncName" to "IBindCode",
            "submitForgetPasswordFuncName" to "IForgetSubmit", "submitModifyPasswordFuncName" to "IModifySubmit",
            "submitBindFuncName" to "IBindSubmit", "updateUserLogsFuncName" to "IUserLogs",
            "md5CodeFuncName" to "IMd5Code", "pOrderFuncName" to "IOrder", "pOrderCallBackFuncName" to "IPayCallback",
            "delUserFuncName" to "IDelUser", "pH5PayMentFuncName" to PAY_PAGE, "pH5PayMentInGameFuncName" to PAY_PAGE,
            "pH5CallbackStatusFuncName" to "IPayState", "updateGameInfoFuncName" to "IGameInfo",
            "authloginFuncName" to "IAuthLogin",
        )
    }
}
