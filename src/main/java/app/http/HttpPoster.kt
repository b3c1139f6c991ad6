/*
 * Sends a JSONObject as the body of a POST request and returns the response body as a UTF-8
 * string. A non-200 status gives "" and an IOException gives "post err: " plus its message, so
 * callers get a string in every case and must tell these apart from real content themselves.
 */
package app.http

import android.util.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL

object HttpPoster {
    fun post(urlPath: String, param: JSONObject): String {
        var result = ""
        val tag = "post"
        var url: URL? = null
        var conn: HttpURLConnection? = null
        Log.d(tag, " url is $urlPath")

        try {
            url = URL(urlPath)
            conn = url.openConnection() as HttpURLConnection
            // Limits only the connect phase to 5000 ms; no read timeout is set.
            conn.connectTimeout = 5000
            conn.doInput = true
            conn.doOutput = true
            conn.requestMethod = "POST"
            conn.useCaches = false
            conn.setRequestProperty("accept", "**")
            conn.setRequestProperty("connection", "Keep-Alive")
            conn.setRequestProperty(
                "user-agent",
                "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)"
            )
            val out = PrintWriter(conn.outputStream)
            // Prints the object's compact JSON text as the body.
            out.print(param)
            out.flush()
            out.close()

            // Reading responseCode sends the request and waits for the status line.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream = conn.inputStream
                val baos = ByteArrayOutputStream()
                var count = 0
                val buffer = ByteArray(1024)
                try {
                    // read returns -1 at end of stream; an IOException partway keeps the bytes
                    // read so far, so a partial body can be returned.
                    while (count != -1) {
                        count = inputStream.read(buffer)
                        if (count != -1) {
                            baos.write(buffer, 0, count)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                val entityContent = baos.toByteArray()
                val str = String(entityContent, Charsets.UTF_8)
                result = str
            } else {
                result = ""
            }
        } catch (e: IOException) {
            e.printStackTrace()
            result = "post err: ${e.message}"
        }
        return result
    }
}
