/*
 * Robolectric tests that drive the real MainActivity, HomeFragment and LoginActivity and check
 * their views, preferences, toasts and the recorded tunnel status. An HttpServer on api_url's port
 * plays the account server and records each requested path, while saveServers writes a server list
 * straight into preferences. Results from the request thread reach the views only through the
 * paused main looper, so tests call idle or poll with waitFor.
 */
package com.app.ui.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.pro.R
import com.app.pro.databinding.FragmentHomeBinding
import com.app.pro.model.Server
import com.app.ui.home.HomeFragment
import com.app.ui.home.HomeViewModel
import com.app.ui.login.LoginActivity
import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration

/** What the app does, through MainActivity, HomeFragment and LoginActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val preferences = app.getSharedPreferences(HomeViewModel.PREFERENCES, Context.MODE_PRIVATE)
    /**
     * Paths the account server was asked for, in order; tests count them to tell whether a request
     * was made.
     */
    private val requests = mutableListOf<String>()
    private var accountServer: HttpServer? = null

    /**
     * Every test starts with a saved expiry date, which launchShowsHomeScreen expects on screen.
     * Tests that need the PIN path clear the preferences or add a PIN.
     */
    @Before
    fun setUp() {
        OpenVPNService.setDefaultStatus() // the stand-in's state outlives a test
        ShadowVpnService.setPrepareResult(null) // VPN permission granted
        preferences.edit().putString(HomeViewModel.KEY_EXPIRY_DATE, "2027-01-01").apply()
    }

    @After
    fun tearDown() {
        accountServer?.stop(0)
    }

    // On api_url's port: refuses every PIN and serves the given server list.
    private fun startAccountServer(servers: String = "") {
        // Binds the port from api_url so the app's own requests reach this server; a test that
        // never starts it gets a refused connection.
        accountServer = HttpServer.create(InetSocketAddress(URL(app.getString(R.string.api_url)).port), 0)
        accountServer!!.createContext("/") {
            requests += it.requestURI.path
            // Only /servers succeeds. Every /pin/... path gets 403 with no body (length -1), which
            // checkPinExpiry treats as a refused PIN.
            val ok = it.requestURI.path == "/servers"
            it.sendResponseHeaders(if (ok) 200 else 403, if (ok) servers.length.toLong() else -1)
            if (ok) it.responseBody.write(servers.toByteArray())
            it.close()
        }
        accountServer!!.start()
    }

    /**
     * Each server's ovpn is the path of a file in filesDir named after the country and holding
     * "remote <country>", the shape checkVersionStatus leaves behind. The list is saved as JSON
     * under the key getServerList reads.
     */
    private fun saveServers(vararg countries: String) = countries.map {
        Server(it, File(app.filesDir, it).apply { writeText("remote $it") }.path, "user", "secret")
    }.also { preferences.edit().putString("servers", Gson().toJson(it)).apply() }

    /**
     * setup() takes the activity through create, start, resume and visible, so HomeFragment's
     * views exist on return.
     */
    private fun launch(fromLogin: Boolean = false): MainActivity = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_IS_FROM_LOGIN, fromLogin)).setup().get()

    /**
     * Finds the fragment by the tag MainActivity adds it with.
     */
    private val MainActivity.home get() = supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment
    private val MainActivity.binding get() = home.binding!!

    /**
     * Runs every task waiting on the main looper, which is where postValue deliveries from the
     * request thread land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls every 10 ms for up to 10 seconds, idling the main looper each time, and fails with
     * "timed out" if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            idle()
        }
    }

    // Behind the PIN check: a server handed on as an accepted check hands it.
    private fun connect(activity: MainActivity, server: Server) {
        // setValue on the test's main thread reaches observers right away; idle then runs whatever
        // they posted.
        activity.home.viewModel!!.selectedServer.value = server
        idle()
    }

    private fun assertOpensLogin(activity: MainActivity) {
        assertTrue(activity.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    private fun assertText(expected: String, view: TextView) = assertEquals(expected, view.text.toString())

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun launchShowsHomeScreen() {
        val binding = launch().binding
        // It is the same object because FragmentHomeBinding tags its root in its constructor.
        assertSame(binding, DataBindingUtil.getBinding<FragmentHomeBinding>(binding.root))
        assertText("2027-01-01", binding.expiryDateTextView)
        assertText("Connect", binding.connectionButton)
    }

    @Test
    fun missingOrRefusedPinOpensLogin() {
        preferences.edit().clear().apply()
        startAccountServer()
        assertOpensLogin(launch())
        // No PIN means no request at all.
        assertEquals(0, requests.size)

        preferences.edit().putString(HomeViewModel.KEY_PIN, "1234").apply()
        val activity = launch()
        // The refusal comes back on the request thread, so the test must wait for the activity to
        // finish.
        waitFor { activity.isFinishing }
        assertOpensLogin(activity)
        assertEquals(listOf("/pin/1234"), requests)
    }

    @Test
    fun unreachableServerToastsAndHidesLoader() {
        preferences.edit().clear().putString(HomeViewModel.KEY_PIN, "1234").apply()
        // No account server is started, so the request fails to connect.
        val activity = launch() // the loader is shown at once
        val loader = activity.findViewById<View>(R.id.loader)!!
        waitFor { ShadowToast.getTextOfLatestToast() != null && loader.visibility == View.GONE }
        // The toast is the exception's toString, which holds its class name.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ConnectException"))
    }

    @Test
    fun restoreInitialStateSyncsNewServerList() {
        // Version 2 differs from the unsaved default of -1, so the first fetch writes server0.ovpn
        // and server1.ovpn and saves both servers.
        startAccountServer("""{"version":2,"servers":[{"country":"Norway","ovpn":"remote no","ovpnUserName":"u",
            "ovpnUserPassword":"p"},{"country":"Japan","ovpn":"remote jp","ovpnUserName":"u","ovpnUserPassword":"p"}]}""")
        val activity = launch(fromLogin = true)
        val loader = activity.findViewById<View>(R.id.loader)!!
        // Waiting for the loader as well as the request makes sure the callback has finished
        // saving, since the loader is hidden only in request's finally block.
        waitFor { requests.size == 1 && loader.visibility == View.GONE }
        val servers = activity.home.viewModel!!.getServerList(app)
        assertEquals(listOf("Norway", "Japan"), servers.map { it.country })
        assertEquals(listOf("remote no", "remote jp"), servers.map { File(it.ovpn).readText() })
        activity.binding.spinner.performClick()
        // The dialog's two rows show that the spinner's adapter holds both servers.
        assertEquals(2, dialog().listView.adapter.count)

        File(servers[0].ovpn).delete()
        // restoreInitialState fetches again, but the same version 2 now returns early, so the
        // deleted file is not rewritten.
        activity.home.restoreInitialState()
        waitFor { requests.size == 2 && loader.visibility == View.GONE }
        assertFalse(File(servers[0].ovpn).exists())
    }

    @Test
    fun pickingServerStopsTunnelThenChecksPin() {
        val servers = saveServers("Norway", "Japan")
        val activity = launch()
        connect(activity, servers[0])
        activity.binding.spinner.performClick()
        // Position 1 and id 1 pick the second row, Japan, because the adapter's id equals the
        // position.
        dialog().listView.performItemClick(null, 1, 1)
        idle()
        assertText("Japan", activity.binding.spinner)
        // Picking another server while connected is expected to stop the tunnel first.
        assertText("Disconnected", activity.binding.connectionStateTextView)
        assertFalse(activity.isFinishing)
        // No PIN is saved, so once the delayed check runs, within 200 ms of main-looper time, it
        // reports expiry and login opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertOpensLogin(activity)
    }

    @Test
    fun postedServerConnects() {
        val server = saveServers("Norway")[0]
        val activity = launch()
        connect(activity, server)
        val binding = activity.binding
        assertText("Connected", binding.connectionStateTextView)
        assertText("Disconnect", binding.connectionButton)
        // createdFromResId tells which drawable resource the button's background was built from.
        assertEquals(R.drawable.button_disconnect, shadowOf(binding.connectionButton.background).createdFromResId)
        assertEquals(View.VISIBLE, binding.connectionDetailsLayout.visibility)
        // Server is a data class, so equality compares the fields read back from preferences.
        assertEquals(server, activity.home.viewModel!!.getConnectedServer(app))
    }

    @Test
    fun buttonWithoutServerConnectsFirstOfList() {
        launch().binding.connectionButton.performClick()
        idle()
        // The status stays null, as setUp left it, because with no saved list there is no server
        // to start.
        assertNull(OpenVPNService.getStatus())

        saveServers("Norway", "Japan")
        val binding = launch().binding
        binding.connectionButton.performClick()
        idle()
        assertText("Connected", binding.connectionStateTextView)
        assertText("Norway", binding.spinner)
    }

    @Test
    fun confirmedDisconnectStopsTunnelAndRestartShowsLastServer() {
        val activity = launch()
        connect(activity, saveServers("Norway")[0])
        val binding = activity.binding
        binding.connectionButton.performClick()
        // The button asks for confirmation first; only the positive button disconnects.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertText("Disconnected", binding.connectionStateTextView)
        assertText("Connect", binding.connectionButton)
        assertEquals(View.GONE, binding.connectionDetailsLayout.visibility)
        // The connected server's key is removed, so reading it back gives null.
        assertNull(activity.home.viewModel!!.getConnectedServer(app))
        // A fresh launch still shows Norway, taken from the last selected server, which is kept
        // apart from the connected one.
        assertText("Norway", launch().binding.spinner)
    }

    @Test
    fun stateBroadcastFillsTrafficLabelsUntilViewIsGone() {
        val activity = launch()
        val binding = activity.binding
        // Sends the connectionState local broadcast action that OpenVPNService uses, with traffic
        // extras, then idles so the receivers run.
        val send = { duration: String -> LocalBroadcastManager.getInstance(app).sendBroadcast(Intent("connectionState")
            .putExtra("duration", duration).putExtra("lastPacketReceive", "2").putExtra("byteIn", "10 kB").putExtra("byteOut", "3 kB")); idle() }
        send("00:01:05")
        val labels = with(binding) { listOf(sessionTimeTextView, packetReceivedTextView, downloadSpeedTextView, uploadSpeedTextView) }
        assertEquals(listOf("00:01:05", "2", "10 kB", "3 kB"), labels.map { it.text.toString() })

        // Once the fragment is removed, its receiver no longer updates the old binding, so the
        // first duration stays.
        activity.supportFragmentManager.beginTransaction().remove(activity.home).commitNow()
        send("00:02:00")
        assertText("00:01:05", binding.sessionTimeTextView)
    }

    @Test
    fun deniedPermissionOrNoNetworkLeavesTunnelDown() {
        val activity = launch()
        val server = saveServers("Norway")[0]
        // A non-null prepare result means permission must still be asked for, so the fragment
        // starts that intent for a result.
        ShadowVpnService.setPrepareResult(Intent())
        connect(activity, server)
        // Answering that request with RESULT_CANCELED is the denial.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("Permission Deny !! ", ShadowToast.getTextOfLatestToast())

        ShadowVpnService.setPrepareResult(null)
        // No active network makes CheckInternetConnection.netCheck return false.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        connect(activity, server)
        assertEquals("you have no internet connection !!", ShadowToast.getTextOfLatestToast())
        // Neither attempt started the tunnel, so the status is still the null that setUp set.
        assertNull(OpenVPNService.getStatus())
    }

    @Test
    fun loginRefusesEmptyPinElseSavesItAndOpensHome() {
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        val pinEditText = activity.findViewById<EditText>(R.id.pinEditText)!!
        val loginButton = activity.findViewById<View>(R.id.loginButton)!!
        loginButton.performClick()
        assertEquals("Enter your PIN", pinEditText.error)
        assertNull(shadowOf(activity).nextStartedActivity)

        pinEditText.setText("1234")
        loginButton.performClick()
        assertEquals("1234", preferences.getString(HomeViewModel.KEY_PIN, null))
        assertNull(preferences.getString(HomeViewModel.KEY_EXPIRY_DATE, null))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_IS_FROM_LOGIN, false))
        assertTrue(activity.isFinishing)
    }
}
