/*
 * Keeps the home screen's state in LiveData and stores the PIN, expiry date, server list and
 * chosen servers in the "home" SharedPreferences as Gson JSON. checkPinExpiry and
 * checkVersionStatus both go through request, which fetches on a new thread and calls its callback
 * on that same thread. The callbacks therefore publish with postValue, while the synchronous paths
 * use value and must be called on the main thread. The saved list keeps each server's .ovpn text
 * in a file and only that file's path in the JSON.
 */
package com.app.ui.home

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.pro.R
import com.app.pro.model.Server
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The home screen's state: asks the account server (api_url) and keeps its answers in SharedPreferences. */
class HomeViewModel : ViewModel() {

    val expiryDate = MutableLiveData<String>()
    val toastMessage = MutableLiveData<String>()
    val refreshData = MutableLiveData<Boolean>()
    val selectedServer = MutableLiveData<Server>()
    val showLoader = MutableLiveData<Boolean>()
    /**
     * Exposed read-only through isExpired; true means there is no PIN or the server refused it.
     */
    private val expired = MutableLiveData<Boolean>()
    var selectedServerName: String? = null
    private val gson = Gson()

    companion object {
        const val PREFERENCES = "home"
        const val KEY_PIN = "pin"
        const val KEY_EXPIRY_DATE = "expiry_date"
    }

    fun isExpired(): LiveData<Boolean> = expired

    fun getSavedExpiryDate(context: Context): String? = preferences(context).getString(KEY_EXPIRY_DATE, null)

    /*** Asks the account server about the saved PIN; when it is valid, a given server is selected. */
    fun checkPinExpiry(context: Context, server: Server?) {
        val preferences = preferences(context)
        val pin = preferences.getString(KEY_PIN, null)
        // Without a PIN, no request is made and expiry is reported at once.
        if (pin == null) {
            expired.value = true
            return
        }
        request(context, "pin/" + Uri.encode(pin)) { code, body ->
            if (code == 200) {
                // A 200 body must be a JSON object with a string expiry_date. A parse error is
                // thrown on the request thread, caught there and shown as a toast, and nothing is
                // saved.
                val date = JsonParser.parseString(body).asJsonObject["expiry_date"].asString
                preferences.edit().putString(KEY_EXPIRY_DATE, date).apply()
                expiryDate.postValue(date)
                server?.let {
                    selectedServerName = it.country
                    selectedServer.postValue(it)
                }
            } else {
                // Any non-200 code, such as 403, drops the saved expiry date before reporting
                // expiry.
                preferences.edit().remove(KEY_EXPIRY_DATE).apply()
                expired.postValue(true)
            }
        }
    }

    /*** Fetches the server list; a new version is written to .ovpn files and saved. */
    fun checkVersionStatus(context: Context) {
        request(context, "servers") { code, body ->
            if (code != 200) {
                toastMessage.postValue("Server list not available ($code)")
                return@request
            }
            val json = JsonParser.parseString(body).asJsonObject
            val version = json["version"].asInt
            val preferences = preferences(context)
            // An unchanged version leaves the files and the saved list untouched and posts no
            // refresh. For example, a second answer with version 2 after a first one does nothing;
            // the first succeeds because the default is -1.
            if (version == preferences.getInt("version", -1)) return@request
            // Each server's ovpn text is written to filesDir/server<index>.ovpn, and the saved
            // copy keeps only that path. For example, the second server of the list goes to
            // server1.ovpn.
            val servers = gson.fromJson(json["servers"], Array<Server>::class.java).mapIndexed { index, server ->
                val file = File(context.filesDir, "server$index.ovpn")
                file.writeText(server.ovpn)
                server.copy(ovpn = file.path)
            }
            preferences.edit().putString("servers", gson.toJson(servers)).putInt("version", version).apply()
            refreshData.postValue(true)
        }
    }

    fun getServerList(context: Context): List<Server> =
        preferences(context).getString("servers", null)?.let { gson.fromJson(it, Array<Server>::class.java).toList() }
            ?: emptyList()

    fun getSavedServer(context: Context) = readServer(context, "last_selected_server")

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) =
        writeServer(context, "last_selected_server", server)

    fun saveConnectedServer(server: Server, context: Context) = writeServer(context, "connected_server", server)

    fun getConnectedServer(context: Context) = readServer(context, "connected_server")

    fun clearSelectedServer(context: Context) {
        writeServer(context, "connected_server", null)
        selectedServerName = null
    }

    private fun preferences(context: Context) = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    private fun readServer(context: Context, key: String): Server? =
        preferences(context).getString(key, null)?.let { gson.fromJson(it, Server::class.java) }

    // A null server removes the key.
    private fun writeServer(context: Context, key: String, server: Server?) =
        preferences(context).edit().putString(key, server?.let { gson.toJson(it) }).apply()

    /*** GETs api_url + path on a background thread, the loader shown meanwhile; a failure is toasted. */
    private fun request(context: Context, path: String, onResponse: (Int, String) -> Unit) {
        // Building the URL and setting showLoader happen on the caller's thread, which must be the
        // main thread because of setValue.
        val url = URL(context.getString(R.string.api_url) + path)
        showLoader.value = true
        thread {
            try {
                val connection = url.openConnection() as HttpURLConnection
                // Reading responseCode performs the network call; a refused connection throws here
                // and becomes a toast of the exception's text.
                val code = connection.responseCode
                // Only a 200 body is read; any other code hands the callback an empty string.
                onResponse(code, if (code == 200) connection.inputStream.reader().use { it.readText() } else "")
            } catch (e: Exception) {
                toastMessage.postValue(e.toString())
            } finally {
                // Runs after success, a network error and a throwing callback alike, so the loader
                // is hidden once every request ends.
                showLoader.postValue(false)
            }
        }
    }
}
