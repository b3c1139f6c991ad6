/*
 * Returns json.getString(key), so a missing key throws JSONException.
 */
package sdk.forget

import app.config.SdkConfig
import org.json.JSONObject

object JsonStringReader {
    fun readStringField(json: JSONObject, key: String, config: SdkConfig): String =
        json.getString(key)
}
