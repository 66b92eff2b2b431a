/*
 * Runs an OpenVPN tunnel from a home screen: it reads the chosen server's config file, starts the
 * tunnel through OpenVpnApi, stops it through OpenVPNThread, and shows the connection state in the
 * bound layout. The state comes in two ways, both passed to setStatus: OpenVPNService.getStatus()
 * once when the view is created, and then "connectionState" local broadcasts caught by
 * broadcastReceiver. The server choice goes through a HomeViewModel scoped to the activity, and
 * its selectedServer LiveData feeds newServer. newServer stops a running tunnel, asks for VPN
 * permission if needed and saves the server. The receiver is registered in onViewCreated and
 * unregistered in onDestroyView, and the host reached through onAttach shows toasts and the
 * loader.
 */
package com.app.ui.home

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.app.core.BaseCommunicator
import com.app.customView.ServerSpinner
import com.app.pro.CheckInternetConnection
import com.app.pro.R
import com.app.pro.databinding.FragmentHomeBinding
import com.app.pro.model.Server
import com.app.ui.login.LoginActivity

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class HomeFragment : Fragment() {

    /**
     * Server used by startVpn and by the connect button; null means none is chosen yet, and a
     * click then takes the first server in the view model's list.
     */
    private var server: Server? = null
    /**
     * Set true at the end of startVpn or on a CONNECTED state, and false by stopVpn or
     * DISCONNECTED; it decides whether a button click asks to disconnect or goes on to the pin
     * check.
     */
    var vpnStart = false
    private var connection: CheckInternetConnection? = null
    private var isFromLogin = false
    var binding: FragmentHomeBinding? = null
    var viewModel: HomeViewModel? = null
    /**
     * Stays null unless the host activity implements BaseCommunicator; toast and loader requests
     * from the view model are then silently dropped.
     */
    private var communicator: BaseCommunicator? = null

    companion object {
        var TAG: String = HomeFragment::class.java.simpleName

        private const val ARG_IS_FROM_LOGIN = "is_from_login"

        @JvmStatic
        fun newInstance(isFromLogin: Boolean): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putBoolean(ARG_IS_FROM_LOGIN, isFromLogin)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // getBoolean gives false when the key is missing, so a fragment built without
            // newInstance behaves as if it was not opened from login.
            isFromLogin = it.getBoolean(ARG_IS_FROM_LOGIN)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_home,
            container,
            false
        )
        activity?.let {
            // Scoped to the activity, so the same HomeViewModel outlives this view; if activity is
            // null here, viewModel stays null and every viewModel?. call below does nothing.
            viewModel = ViewModelProviders.of(it).get(HomeViewModel::class.java)
            binding?.viewModel = viewModel
        }
        return binding?.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setUpObserver()

        context?.let { ctx ->
            val pinExpiry = viewModel?.getSavedExpiryDate(ctx)
            // With no stored expiry date, the view model is asked to check with null in place of a
            // server, unlike the connect path, which passes the chosen server; any result comes
            // back through the expiryDate observer.
            if (pinExpiry == null) {
                viewModel?.checkPinExpiry(ctx, null)
            } else {
                binding?.expiryDateTextView?.text = pinExpiry
            }
        }

        viewModel?.selectedServerName?.let { serverName ->
            binding?.spinner?.setText(serverName)
        }

        // The spinner must be set up before the saved-server text below is applied, and
        // initialization registers the receiver before the first status read.
        initServerSpinner()
        initialization()
        //connect and disconnect button
        binding?.connectionButton?.setOnClickListener { view ->
            if (server != null) {
                // A running tunnel only gets a confirmation dialog here; a stopped one goes to the
                // pin check, and the tunnel itself starts only through newServer.
                if (vpnStart) {
                    confirmDisconnect()
                } else {
                    context?.let {
                        viewModel?.checkPinExpiry(it, server!!)
                    }
                }
            } else {
                // An empty or missing server list leaves the click with no effect.
                viewModel?.getServerList(requireContext())?.takeIf { it.isNotEmpty() }?.let {
                    newServer(it[0])
                }
            }
        }
        // Reads the service's current state so that a tunnel started before this view existed
        // shows as connected at once.
        isServiceRunning()
        VpnStatus.initLogCache(activity!!.cacheDir)

        context?.let { ctx ->
            viewModel?.getSavedServer(ctx)?.let { savedServer ->
                binding?.spinner?.setText(savedServer.country)
                // This runs after isServiceRunning, so the saved server replaces any server the
                // CONNECTED branch of setStatus loaded.
                server = savedServer
            }
        }
        // Opened from login: the server list is synced once, on first creation.
        if (isFromLogin && savedInstanceState == null) {
            // The savedInstanceState check keeps a rotation from stopping the tunnel and clearing
            // the server again.
            restoreInitialState()
        }
    }

    private fun setUpObserver() {
        // All observers are tied to viewLifecycleOwner, so they are dropped with the view and
        // added again on the next onViewCreated.
        viewModel?.expiryDate?.observe(viewLifecycleOwner) { expiryDate ->
            binding?.expiryDateTextView?.text = expiryDate
        }
        viewModel?.toastMessage?.observe(viewLifecycleOwner) { message ->
            communicator?.showToast(message)
        }
        viewModel?.refreshData?.observe(viewLifecycleOwner) {
            initServerSpinner()
        }
        viewModel?.isExpired()?.observe(viewLifecycleOwner) { isExpired ->
            if (isExpired) {
                // On expiry the login screen is opened and the host activity is finished, so the
                // user cannot come back to this screen with the back button.
                context?.let { context ->
                    context.startActivity(
                        LoginActivity.newIntent(context)
                    )
                    activity?.finish()
                }
            }
        }
        // A server picked by the view model updates the label and goes straight into newServer,
        // which may stop a running tunnel first.
        viewModel?.selectedServer?.observe(viewLifecycleOwner) {
            binding?.spinner?.setText(it.country)
            newServer(it)
        }
        viewModel?.showLoader?.observe(viewLifecycleOwner) { isVisible ->
            if (isVisible) {
                communicator?.showLoader()
            } else {
                communicator?.hideLoader()
            }
        }


    }

    private fun initialization() {
        connection = CheckInternetConnection()
        // Receives "connectionState" local broadcasts carrying state and traffic extras;
        // onDestroyView unregisters the receiver.
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(broadcastReceiver, IntentFilter("connectionState"))
    }

    override fun onDestroyView() {
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onDestroyView()
    }

    private fun initServerSpinner() {
        viewModel?.let { vModel ->
            val serverSpinnerAdapter = ServerSpinnerAdapter()
            serverSpinnerAdapter.clear()
            serverSpinnerAdapter.addItems(vModel.getServerList(requireContext()))
            binding?.spinner?.setAdapter(serverSpinnerAdapter)
            binding?.spinner?.setOnItemSelectedListener(object : ServerSpinner.OnItemSelectedListener {
                override fun onItemSelected(item: Server) {
                    context?.let { ctx ->
                        stopVpn()

                        Handler(Looper.getMainLooper()).postDelayed({
                            vModel.checkPinExpiry(ctx, item)
                        }, 200)
                    }
                }
            })
        }
    }

    private fun confirmDisconnect() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setMessage(getString(R.string.connection_close_confirm))
        // Only the positive button acts; the negative one just closes the dialog.
        builder.setPositiveButton(getString(R.string.yes)) { dialog, id -> stopVpn() }
        builder.setNegativeButton(getString(R.string.no)) { dialog, id -> }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /*** Prepare and start VPN, or stop it if already running ***/
    private fun prepareVpn() {
        if (!vpnStart) {
            if (getInternetStatus()) {
                // Checking permission for VPN.
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else {
                    startVpn()
                }
                // The button shows "connecting" on both paths, even while the permission dialog is
                // still open.
                status("connecting")
            } else {
                showToast("you have no internet connection !!")
            }
        } else if (stopVpn()) {
            showToast("Disconnect Successfully")
        }
    }

    private fun setButtonClickable(value: Boolean) {
        binding?.connectionButton?.isClickable = value
    }

    /*** Get service status */
    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    /*** Start server ***/
    fun newServer(server: Server) {
        // The button stays disabled until setStatus gets CONNECTED or DISCONNECTED and enables it
        // again.
        setButtonClickable(false)
        this.server = server
        // stopVpn clears vpnStart, so prepareVpn then always takes its start branch: switching
        // from server A to B stops A and starts B in one call.
        if (vpnStart) {
            stopVpn()
        }
        prepareVpn()
        context?.let {
            viewModel?.saveConnectedServer(server, it)
            viewModel?.saveLastSelectedServerToSharedPref(it, server)
        }

    }

    /*** Stop vpn ***/
    fun stopVpn(): Boolean {
        // Returns true unless OpenVPNThread.stop throws; it resets only the button text and the
        // flag, and the rest of the UI waits for a DISCONNECTED broadcast.
        try {
            OpenVPNThread.stop()
            status("connect")
            vpnStart = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }


    /*** Internet connection status.*/
    private fun getInternetStatus(): Boolean {
        // connection is created in initialization, so calling this before onViewCreated would
        // throw a NullPointerException.
        return connection!!.netCheck(context)
    }

    /*** Receive broadcast message */
    var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            try {
                // A missing "state" extra gives null, which setStatus ignores; the traffic fields
                // are still updated from the same intent.
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val duration = intent.getStringExtra("duration")
                val lastPacketReceive = intent.getStringExtra("lastPacketReceive")
                val byteIn = intent.getStringExtra("byteIn")
                val byteOut = intent.getStringExtra("byteOut")
                // Missing extras fall back to "00:00:00" for duration, "0" for the last packet and
                // a single space for each byte count.
                updateConnectionStatus(
                    duration ?: "00:00:00",
                    lastPacketReceive ?: "0",
                    byteIn ?: " ",
                    byteOut ?: " ",
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /*** Start vpn with the selected server's .ovpn config file. */
    private fun startVpn() {

        try {
            // ovpn is read as a file path; a missing file throws FileNotFoundException, an
            // IOException, so the catch below leaves vpnStart false.
            val conf = server!!.ovpn
            val inputStream: InputStream = FileInputStream(conf)
            val isr = InputStreamReader(inputStream)
            val br = BufferedReader(isr)
            var config = ""
            var line: String?
            while (true) {
                line = br.readLine()
                if (line != null) {
                    // trimIndent runs after $line is filled in, so the line's own leading spaces
                    // are removed as well: the line "  client" adds "client\n" to config.
                    config += """
                $line
                
                """.trimIndent()
                } else break
            }
            // The reader has already returned null at this point, so this extra read changes
            // nothing; the stream is then closed.
            br.readLine()
            br.close()
            if (server != null) {
                // The whole config text is passed as one string, together with the server's
                // country, username and password.
                OpenVpnApi.startVpn(
                    context,
                    config,
                    server!!.country,
                    server!!.ovpnUserName,
                    server!!.ovpnUserPassword
                )
            }
            binding?.connectionStateTextView?.text = "Connecting..."

            // Update connection status
            vpnStart = true
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    /*** Status change with corresponding vpn connection status ***/


    fun setStatus(connectionState: String?) {
        // Only the six listed states change anything; any other state string, and null, leave the
        // UI as it is.
        if (connectionState != null) when (connectionState) {
            "DISCONNECTED" -> {
                // A disconnect also clears the view model's stored selected server, so no
                // selection is kept after the tunnel stops.
                context?.let { ctx ->
                    viewModel?.clearSelectedServer(ctx)
                }
                status("connect")
                vpnStart = false
                OpenVPNService.setDefaultStatus()
                binding?.connectionStateTextView?.text = "Disconnected"
                controlVisibility(View.GONE)
                context?.let {
                    binding?.connectionButton?.setBackgroundResource(R.drawable.button_connect)
                }
                setButtonClickable(true)
            }
            "CONNECTED" -> {
                vpnStart = true
                // On connect the server comes from the one newServer saved, so the label matches
                // the active tunnel even after the view is recreated.
                context?.let { ctx ->
                    viewModel?.getConnectedServer(ctx)?.let { connectedServer ->
                        server = connectedServer
                        binding?.spinner?.setText(connectedServer.country)
                    }
                }
                status("connected")
                binding?.connectionStateTextView?.text = "Connected"
                controlVisibility(View.VISIBLE)
                context?.let {
                    binding?.connectionButton?.setBackgroundResource(R.drawable.button_disconnect)
                }
                setButtonClickable(true)
            }
            "WAIT" -> {
                // The in-progress states only disable the button and set the label; the button is
                // enabled again only on CONNECTED or DISCONNECTED.
                setButtonClickable(false)
                binding?.connectionStateTextView?.text = "Getting Server..."
            }
            "AUTH" -> {
                setButtonClickable(false)
                binding?.connectionStateTextView?.text = "Authenticating..."
            }
            "RECONNECTING" -> {
                setButtonClickable(false)
                status("connecting")
                binding?.connectionStateTextView?.text = "Reconnecting..."
            }
            "NONETWORK" -> {
                setButtonClickable(false)
                binding?.connectionStateTextView?.text = "No network connection"
            }
        }
    }

    private fun controlVisibility(visibility: Int) {
        binding?.connectionDetailsLayout?.visibility = visibility
    }

    private fun changeButtonBackground(resId: Int) {
        binding?.connectionButton?.setBackgroundColor(resId)
    }

    /*** Receive response after call VPN */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result code other than RESULT_OK, including a cancelled dialog, shows the denial
        // toast and starts nothing.
        if (resultCode == Activity.RESULT_OK)
            startVpn()
        else {
            showToast("Permission Deny !! ")
        }
    }

    /*** Use to change connection button text */
    private fun status(status: String) {

        // Maps a key to the button's look; the first three keys set only the text, the others also
        // reset the background, and an unknown key does nothing. context!! throws if the fragment
        // is detached.
        if (status == "connect") {
            binding?.connectionButton?.text = context!!.getString(R.string.connect)
        } else if (status == "connecting") {
            binding?.connectionButton?.text = context!!.getString(R.string.connecting)
        } else if (status == "connected") {
            binding?.connectionButton?.text = context!!.getString(R.string.disconnect)
        } else if (status == "tryDifferentServer") {
            binding?.connectionButton?.setBackgroundResource(R.drawable.button_connect)
            binding?.connectionButton?.text = "Try Different\nServer"
        } else if (status == "loading") {
            binding?.connectionButton?.setBackgroundResource(R.drawable.button_connect)
            binding?.connectionButton?.text = "Loading Server.."
        } else if (status == "invalidDevice") {
            binding?.connectionButton?.setBackgroundResource(R.drawable.button_connect)
            binding?.connectionButton?.text = "Invalid Device"
        } else if (status == "authenticationCheck") {
            binding?.connectionButton?.setBackgroundResource(R.drawable.button_connect)
            binding?.connectionButton?.text = "Authentication \n Checking..."
        }
    }

    fun updateConnectionStatus(
        duration: String,
        lastPacketReceive: String,
        byteIn: String,
        byteOut: String,
    ) {
        // The values are shown exactly as the broadcast sent them, with no formatting.
        binding?.sessionTimeTextView?.text = duration
        binding?.packetReceivedTextView?.text = lastPacketReceive
        binding?.downloadSpeedTextView?.text = byteIn
        binding?.uploadSpeedTextView?.text = byteOut
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun restoreInitialState() {
        // Stops the tunnel and forgets the current and stored selection before the label is reset,
        // so the next click takes the first server in the list.
        stopVpn()
        server = null
        viewModel?.saveLastSelectedServerToSharedPref(requireContext(), null)
        context?.let {
            binding?.spinner?.setText(it.getString(R.string.select_server))
            // Runs only while a context exists; the version check's results come back through the
            // view model's observers.
            viewModel?.checkVersionStatus(it)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Hosts that do not implement BaseCommunicator leave communicator null rather than causing
        // an error.
        if (context is BaseCommunicator) {
            communicator = context
        }
    }
}
