/*
 * Shows the gates of a building in a list, marks the ones a Bluetooth LE scan finds nearby, and
 * lets the user open a gate or share an invite link for it. onCreate creates OxsManager, and
 * connectOxsManager checks Bluetooth LE. On success, setupGatesList posts the list setup and then
 * loadGatesFromServer, which fetches the common device settings and then the building's shared
 * devices. GatesAdapter.updateGates stores those devices and starts a scan that flags matching
 * gates as in range. Tapping an active, in-range row runs pairWithGate, which either shows a
 * dialog or sends an open request guarded by a 10000 ms timeout kept in loadingHandler. The scan
 * subscription is disposed by finishWithResult, onBackPressed and onDestroy.
 */
package il.co.lordezo.core

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.api.ApiClient
import ble.BleClientHolder
import callbacks.ApiCallback
import callbacks.ConnectivityListener
import callbacks.DevicesCallback
import com.polidea.rxandroidble2.exceptions.BleScanException
import com.polidea.rxandroidble2.scan.ScanFilter
import com.polidea.rxandroidble2.scan.ScanSettings
import io.reactivex.disposables.Disposable
import il.co.lordezo.core.ble.BleDeviceConfig
import il.co.lordezo.core.views.LoadingView
import network.ApiError
import org.json.JSONObject
import remote.RemoteDevice

/**
 * The activity's own ApiCallback and OnClickListener methods are empty; it is handed to
 * OxsManager.initialize as the callback.
 */
class TenantOxsRemoteListActivity : AppCompatActivity(), ApiCallback, View.OnClickListener {
    /**
     * Intent extra keys read in onStart, plus the result code set when the user closes the screen
     * from the pairing dialog.
     */
    companion object {
        /**
         * Passed to getStringExtra in onStart, and the value read is not kept.
         */
        var unusedStringExtraKey: String = ""
        var isPayerExtra = "IS_PAYER"
        var hasCarsExtra = "APARTMENT_HAS_CARS"
        /**
         * Lets the caller tell a close from the pairing dialog apart from a back press, which sets
         * RESULT_CANCELED.
         */
        var resultCodeClosed = 105
    }

    private val logTag = "OxsRemoteListActivity"
    /**
     * Created in onCreate only when oxsManager is non-null; registered in onResume and removed in
     * onPause, so it receives changes only while the screen is in the foreground.
     */
    private var connectionListener: ConnectivityListener? = null
    private var oxsManager: OxsManager? = null
    /**
     * Defaults to true and is replaced in onStart from the IS_PAYER extra; pairWithGate uses it to
     * choose between the pairing dialog and the info dialog.
     */
    private var isPayer = true
    /**
     * Stays null until onStart reads it. pairWithGate tests it with == false, so null takes the
     * open-request path, not the dialog path.
     */
    private var apartmentHasCars: Boolean? = null
    /**
     * Non-null only while an open request's timeout is pending; set by pairWithGate and cleared by
     * cancelPendingTimeout or by the timeout runnable itself.
     */
    private var loadingHandler: Handler? = null
    /**
     * Starts true, is replaced in onCreate by the app config value, and can only be lowered by
     * loadGatesFromServer; bindGate reads it to show or hide the share icon.
     */
    private var shareEnabled: Boolean = true

    /**
     * Holds the gate list, binds each row, owns the BLE scan subscription and runs the open flow
     * for tapped gates.
     */
    inner class GatesAdapter : RecyclerView.Adapter<GatesAdapter.GateViewHolder>() {
        // Shown when the gate did not answer the open request in time.
        private inner class PairingTimeoutRunnable(private val oxsRemote: RemoteDevice) : Runnable {
            /**
             * Runs 10000 ms after pairWithGate posts it, unless cancelPendingTimeout removed it
             * first. It shows a retry prompt and hides the loading view right away, whichever
             * button is later pressed.
             */
            public override fun run() {
                val alertDialogBuilder = AlertDialog.Builder(this@TenantOxsRemoteListActivity)
                val message = getString(R.string.pairingPrompt)
                alertDialogBuilder.setCancelable(true)
                    .setMessage(message)
                val label = getString(R.string.retry)
                alertDialogBuilder.setPositiveButton(label,
                    DialogInterface.OnClickListener { di, which ->
                        di.cancel()
                        val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                        loadingView.visibility = View.VISIBLE
                        // Retrying reruns pairWithGate for the same gate, which sends a new
                        // request and posts a fresh timeout on a new Handler.
                        this@GatesAdapter.pairWithGate(oxsRemote)
                    }
                )
                val cancelLabel = getString(R.string.cancel)
                alertDialogBuilder.setNegativeButton(cancelLabel,
                    DialogInterface.OnClickListener { di, which ->
                        val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                        loadingView.visibility = View.INVISIBLE
                    }
                )
                val alertDialog = alertDialogBuilder.create()
                alertDialog.show()
                val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                loadingView.visibility = View.INVISIBLE
                // With the field cleared, a late success or error callback for the timed-out
                // request finds no handler, and cancelPendingTimeout does nothing.
                loadingHandler = null
            }
        }

        /**
         * One list row. gate holds the device from the latest bindGate, so the click listeners act
         * on whatever the recycled row now shows.
         */
        inner class GateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private var gate: RemoteDevice? = null

            /**
             * Shows the loading view before pairWithGate; pairWithGate hides it again on the
             * dialog path, and the request callbacks or the timeout hide it otherwise.
             */
            fun onPairRequested() {
                val loadingView = this@TenantOxsRemoteListActivity
                    .findViewById<LoadingView>(R.id.loadingView)
                loadingView.visibility = View.VISIBLE
                // gate is set only by bindGate, and pairWithGate asserts it non-null.
                pairWithGate(gate)
            }

            /**
             * Fills a row from one device: its name, a state icon, the range icon with its click
             * listeners, and the share icon.
             */
            fun bindGate(oxsRemote: RemoteDevice) {
                this.gate = oxsRemote

                val gateName = itemView.findViewById<TextView>(R.id.gateName)
                gateName.setText(oxsRemote.name)

                val gateIcon = itemView.findViewById<ImageView>(R.id.gateIcon)

                // Picks one of four drawables by type and active state. For example, a device
                // whose deviceType equals the bleDeviceType string and whose active is null gets
                // icon_paired_closed.
                if (oxsRemote.deviceType == getString(R.string.bleDeviceType)) {
                    gateIcon.setImageDrawable(
                        if (oxsRemote.active == true)
                            itemView.context.getDrawable(R.drawable.icon_paired_open)
                        else
                            itemView.context.getDrawable(R.drawable.icon_paired_closed)
                    )
                } else {
                    gateIcon.setImageDrawable(
                        if (oxsRemote.active == true)
                            itemView.context.getDrawable(R.drawable.icon_open)
                        else
                            itemView.context.getDrawable(R.drawable.icon_closed)
                    )
                }

                // Tapping opens a gate only when it is both in range and open (active). A reused
                // row first drops the listeners and the range icon it had for the gate before.
                gateName.setOnClickListener(null)
                gateIcon.setOnClickListener(null)
                itemView.findViewById<ImageView>(R.id.isInRange).setOnClickListener(null)
                // inRange comes from the server object and is later set to true by the scan
                // callback in updateGates.
                if (oxsRemote.inRange) {
                    val inRangeIcon = itemView.findViewById<ImageView>(R.id.isInRange)
                    inRangeIcon.visibility = View.VISIBLE

                    // Only an active gate in range gets listeners, and all three views lead to
                    // onPairRequested. An inactive gate in range shows the not-in-range drawable
                    // and gets no listener.
                    if (oxsRemote.active == true) {
                        inRangeIcon.setImageDrawable(itemView.context.getDrawable(R.drawable.status_in_range))
                        itemView.findViewById<TextView>(R.id.gateName).setOnClickListener {
                            onPairRequested()
                        }
                        itemView.findViewById<ImageView>(R.id.gateIcon).setOnClickListener {
                            onPairRequested()
                        }
                        itemView.findViewById<ImageView>(R.id.isInRange).setOnClickListener {
                            onPairRequested()
                        }
                    } else {
                        val inRangeIcon = itemView.findViewById<ImageView>(R.id.isInRange)
                        inRangeIcon.setImageDrawable(itemView.context.getDrawable(R.drawable.icon_not_in_range))
                    }
                } else {
                    val inRangeIcon = itemView.findViewById<ImageView>(R.id.isInRange)
                    inRangeIcon.visibility = View.INVISIBLE

                    // The whole row's listener is cleared too; the three child listeners were
                    // already cleared above.
                    itemView.setOnClickListener(null)
                }

                // shareEnabled is read at bind time, so each row reflects the value it had when it
                // was last bound.
                if (shareEnabled) {
                    val shareIcon = itemView.findViewById<ImageView>(R.id.shareGate)
                    shareIcon.visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.shareGate).setOnClickListener {
                        shareGate(oxsRemote)
                    }
                } else {
                    itemView.findViewById<ImageView>(R.id.shareGate).visibility = View.GONE
                }
            }

            /**
             * Requests an invite link for the stored payer id (empty when none is saved) and this
             * gate's id. The link is expected under data.link; a null response or a missing data
             * object shows the share error toast.
             */
            fun shareGate(oxsRemote: RemoteDevice) {
                val payerId = OxsUtils.loadString(
                    this@TenantOxsRemoteListActivity,
                    OxsUtils.payerIdKey,
                    ""
                )

                oxsManager!!.getOxsRemoteInviteLink(payerId, oxsRemote.id, object : ApiCallback {
                    override fun onSuccess(json: JSONObject?) {
                        if (json != null) {
                            val data = json.optJSONObject("data")

                            if (data == null) {
                                showToast(getString(R.string.oxs_remote_share_error))
                                return
                            } else {
                                // optString returns an empty string when link is absent, and
                                // shareUrl turns that into the same error toast.
                                val link = data.optString("link")
                                shareUrl(link)
                            }
                        } else {
                            showToast(getString(R.string.oxs_remote_share_error))
                        }
                    }

                    override fun onError(error: ApiError?) {
                        showToast("${getString(R.string.oxs_remote_share_error)}: ${error!!.message}")
                    }

                    override fun onEvent(json: JSONObject?) {}
                })
            }
        }

        /**
         * Fetched on first use, which is the first updateGates call.
         */
        private val bleClient by lazy { BleClientHolder.getClient(this@TenantOxsRemoteListActivity) }
        private var scanSubscription: Disposable? = null
        /**
         * Replaced by updateGates. The scan callback reads this.gates for each result, so it
         * always matches against the newest list.
         */
        private var gates: List<RemoteDevice> = ArrayList()

        /**
         * Shown to non-payers in place of the pairing dialog; its only button dismisses it.
         */
        private fun showInfoDialog() {
            val alertDialogBuilder = AlertDialog.Builder(this@TenantOxsRemoteListActivity)
            val message = getString(R.string.infoMessage)
            alertDialogBuilder.setCancelable(true)
                .setMessage(message)

            val cancelLabel = getString(R.string.ok)
            alertDialogBuilder.setNegativeButton(cancelLabel, DialogInterface.OnClickListener { _, _ -> })

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }

        /**
         * Has two paths. A BLE-type gate in an apartment whose apartmentHasCars is exactly false
         * sends no request: it hides the loading view and shows the pairing or info dialog,
         * depending on isPayer. Any other gate is sent an open request and gets a 10000 ms
         * timeout.
         */
        private fun pairWithGate(oxsRemote: RemoteDevice?) {
            if (oxsRemote!!.deviceType == getString(R.string.bleDeviceType) && apartmentHasCars == false) {
                val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                loadingView.visibility = View.INVISIBLE

                if (isPayer) {
                    showPairingDialog()
                } else {
                    showInfoDialog()
                }

                return
            }

            // The arguments 2 and "devicesList" are passed as given. Both result callbacks cancel
            // the timeout and hide the loading view; success toasts the response's status field,
            // which is empty when absent.
            oxsManager!!.openBluetoothDevice(this@TenantOxsRemoteListActivity, oxsRemote, 2, "devicesList", object : ApiCallback {
                public override fun onSuccess(json: JSONObject) {
                    try {
                        cancelPendingTimeout()
                        showToast(json.optString("status"))
                        val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                        loadingView.visibility = View.INVISIBLE
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }

                public override fun onError(error: ApiError) {
                    cancelPendingTimeout()
                    showToast(error.message)
                    val loadingView = this@TenantOxsRemoteListActivity.findViewById<LoadingView>(R.id.loadingView)
                    loadingView.visibility = View.INVISIBLE
                }

                public override fun onEvent(json: JSONObject) {
                    try {
                        json.optInt("rssi")
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }
                }
            })

            // Handler() binds to the calling thread's looper, which is the main thread when this
            // is reached from a row click or the retry button.
            loadingHandler = Handler()
            loadingHandler!!.postDelayed(PairingTimeoutRunnable(oxsRemote), 10000)
        }

        /**
         * removeCallbacksAndMessages(null) drops every pending post on this handler, which means
         * the timeout runnable. The null check makes repeated calls, or calls after the timeout
         * already ran, do nothing.
         */
        private fun cancelPendingTimeout() {
            if (loadingHandler != null) {
                loadingHandler!!.removeCallbacksAndMessages(null)
                loadingHandler = null
            }
        }

        /**
         * Payer-only dialog. Close leaves the screen through finishWithResult with
         * resultCodeClosed, and cancel just dismisses.
         */
        private fun showPairingDialog() {
            val alertDialogBuilder = AlertDialog.Builder(this@TenantOxsRemoteListActivity)
            val message = getString(R.string.pairingMessage)
            alertDialogBuilder.setCancelable(true)
                .setMessage(message)
            val label = getString(R.string.close)
            alertDialogBuilder.setPositiveButton(label,
                DialogInterface.OnClickListener { di, which ->
                    di.cancel()
                    finishWithResult()
                }
            )
            val cancelLabel = getString(R.string.cancel)
            alertDialogBuilder.setNegativeButton(cancelLabel, DialogInterface.OnClickListener { _, _ -> })

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
        }

        /**
         * attachToRoot is false because RecyclerView adds the row view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GateViewHolder {
            return GateViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.gate_item_view, parent, false)
            )
        }

        override fun onBindViewHolder(holder: GateViewHolder, position: Int) {
            holder.bindGate(gates[position])
        }

        override fun getItemCount(): Int {
            return gates.size
        }

        /**
         * Replaces the list, redraws it, and starts a new low-latency scan that reports every
         * advertisement.
         */
        fun updateGates(gates: List<RemoteDevice>) {
            this.gates = gates
            notifyDataSetChanged()

            val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .build()

            // An empty filter matches any device; the callback does the matching against gates by
            // MAC address.
            val scanFilter = ScanFilter.Builder()
                .build()

            // The subscription is kept so finishWithResult, onBackPressed and onDestroy can stop
            // it. Each call to updateGates overwrites it.
            scanSubscription = bleClient.scanBleDevices(scanSettings, scanFilter)
                .subscribe({ scanResult ->
                    val bleDevice = scanResult.bleDevice
                    val name = bleDevice.name
                    val macAddress = bleDevice.macAddress

                    Log.d("BLE_SCAN", "$name - $macAddress")

                    // The address and the MAC string are compared with exact string equality, so a
                    // case difference prevents a match.
                    val matchingGates = this.gates.filter { it.address == macAddress }

                    // Only the last gate whose address equals the scanned MAC address is updated.
                    // Once it is marked in range, later results for that address return here, so
                    // each gate triggers at most one list refresh.
                    if (matchingGates.isEmpty() || matchingGates.last().inRange) {
                        return@subscribe
                    }

                    matchingGates.last().inRange = true
                    matchingGates.last().bleDevice = bleDevice
                    notifyDataSetChanged()
                }, { throwable ->
                    showConnectionError(throwable)
                })
        }

        /**
         * Lets the activity's exit paths dispose the scan; it is null before the first
         * updateGates.
         */
        fun getScanSubscription(): Disposable? = scanSubscription
    }

    /**
     * The three posts run in order on the main looper. The layout manager is set first, then the
     * adapter, and only then does loadGatesFromServer run, since its success path casts the list's
     * adapter to GatesAdapter.
     */
    private fun setupGatesList() {
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
            gatesListView.layoutManager = LinearLayoutManager(this@TenantOxsRemoteListActivity)
        }

        handler.post {
            val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
            gatesListView.adapter = GatesAdapter()
        }
        handler.post { loadGatesFromServer() }
    }

    /**
     * Chains two requests: the common settings go into BleDeviceConfig first, then the building's
     * shared devices are fetched. A null or empty device list shows a toast and closes the screen.
     * It returns silently when oxsManager is null.
     */
    private fun loadGatesFromServer() {
        try {
            val manager = oxsManager ?: return

            manager.getDeviceCommonSettings(object : ApiClient.ResponseCallback {
                public override fun onSuccess(response: JSONObject) {
                    val data = response.optJSONObject("data")
                    BleDeviceConfig.accessor.setConfig(data)

                    // OxsUtils.buildingIdKey is passed as given as the building argument.
                    oxsManager!!.getSharedDevices(
                        OxsUtils.buildingIdKey,
                        object : DevicesCallback {
                            public override fun onSuccess(gates: List<RemoteDevice>?, shareOxsRemoteLink: Boolean) {
                                if (gates != null && gates.isNotEmpty()) {
                                    // The list is also kept in OxsUtils.remoteDevices before the
                                    // adapter gets it.
                                    OxsUtils.remoteDevices = gates
                                    val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
                                    val adapter = gatesListView.adapter as GatesAdapter
                                    adapter.updateGates(gates)
                                    // This can only turn sharing off. Once the config or the
                                    // building's shareOxsRemoteLink flag disables it, it stays
                                    // disabled.
                                    shareEnabled = shareEnabled && shareOxsRemoteLink
                                    return
                                }

                                OxsUtils.log(
                                    OxsUtils.LogLevel.DEBUG,
                                    javaClass.name +
                                        ".getOxsRemoteListByBuildingId() no devices for building "
                                )
                                Toast.makeText(
                                    this@TenantOxsRemoteListActivity,
                                    this@TenantOxsRemoteListActivity.getString(R.string.errorDevicesLoad),
                                    Toast.LENGTH_SHORT
                                ).show()
                                finish()
                            }
                            // A device-list error is only logged and the screen stays open with an
                            // empty list, unlike a settings error, which shows a toast and
                            // finishes.
                            public override fun onError(error: ApiError) {
                                OxsUtils.log(
                                    OxsUtils.LogLevel.ERROR,
                                    javaClass.name +
                                        ".getDevicesByBuildingId() onError: " + error.message
                                )
                            }
                        }
                    )
                }

                public override fun onError(error: ApiError) {
                    OxsUtils.log(
                        OxsUtils.LogLevel.ERROR,
                        javaClass.name +
                            ".getDevicesCommonSettings() onError: " + error.message
                    )
                    Toast.makeText(
                        this@TenantOxsRemoteListActivity,
                        this@TenantOxsRemoteListActivity.getString(R.string.errorDevicesLoad),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            })
        } catch (e: Exception) {
            // Catches only what is thrown while the first request is being issued; exceptions
            // inside the callbacks do not reach this block.
            OxsUtils.log(
                OxsUtils.LogLevel.ERROR,
                this::class.java.name + ".getDevicesCommonSettings() Exception: " + e.message
            )
        }
    }

    /**
     * Checks Bluetooth LE before building the list. Error code 10 shows the message, finishes, and
     * launches the system enable-Bluetooth request with request code 10; any other error shows the
     * message and finishes.
     */
    private fun connectOxsManager() {
        oxsManager!!.checkBluetoothLe(this, object : ApiCallback {
            public override fun onSuccess(json: JSONObject) {
                setupGatesList()
            }
            public override fun onError(error: ApiError) {
                if (error.code == 10) {
                    showToast(error.message)
                    finish()
                    val enableIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableIntent, 10)
                } else {
                    showToast(error.message)
                    finish()
                }
            }
            public override fun onEvent(json: JSONObject) { }
        })
    }

    /**
     * Only BleScanException messages reach the user; other scan errors are ignored.
     */
    private fun showConnectionError(throwable: Throwable) {
        if (throwable is BleScanException) {
            val message = throwable.message
            message?.let { showToast(it) }
        }
    }

    /**
     * Disposal is wrapped so that a failed adapter lookup or cast is logged and the screen still
     * closes with resultCodeClosed.
     */
    private fun finishWithResult() {
        try {
            val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
            val adapter = gatesListView.adapter as GatesAdapter
            adapter.getScanSubscription()?.dispose()
        } catch (e: Exception) {
            OxsUtils.log(
                OxsUtils.LogLevel.ERROR,
                this::class.java.name + ".setResultAndCloseActivity() Exception: " + e.message
            )
        }

        setResult(resultCodeClosed)
        finish()
    }

    /**
     * Posting to the main looper lets callbacks that run on other threads show toasts.
     */
    private fun showToast(message: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this@TenantOxsRemoteListActivity, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Empty callbacks for the OxsManager instance created in onCreate.
     */
    public override fun onSuccess(json: JSONObject) { }
    public override fun onError(error: ApiError) { }
    public override fun onEvent(json: JSONObject) { }

    /**
     * Called by connectionListener on every connectivity change; the body is empty.
     */
    fun onConnectionStateChanged(isConnected: Boolean) { }

    /**
     * An empty URL shows the share error toast. Otherwise the link is sent as plain text through a
     * system chooser.
     */
    fun shareUrl(url: String) {
        if (url == "") {
            showToast(getString(R.string.oxs_remote_share_error))
            return
        }
        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_SUBJECT, "Sharing URL")
            putExtra(Intent.EXTRA_TEXT, url)
            type = "text/plain"
        }
        val shareIntent = Intent.createChooser(sendIntent, "Share URL")
        startActivity(shareIntent)
    }

    /**
     * Stops the scan before closing and reports RESULT_CANCELED, so the caller can tell this apart
     * from resultCodeClosed.
     */
    public override fun onBackPressed() {
        val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
        val adapter = gatesListView.adapter as GatesAdapter
        adapter.getScanSubscription()?.dispose()

        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    public override fun onClick(v: View) { }

    /**
     * A screen closed any other way than back or close (rotation, the system) stops its scan too.
     */
    override fun onDestroy() {
        // The as? cast means a screen destroyed before setupGatesList set the adapter skips
        // disposal without throwing.
        val gatesListView = findViewById<RecyclerView>(R.id.gatesForBuilding)
        (gatesListView.adapter as? GatesAdapter)?.getScanSubscription()?.dispose()
        super.onDestroy()
    }

    /**
     * Initializes OxsManager with this activity as the callback, then starts the Bluetooth check
     * that eventually loads the list. After that it builds the connectivity listener and reads the
     * share setting.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tenant_oxs_remote_list)
        window.statusBarColor = ContextCompat.getColor(this, R.color.statusBarColor)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        oxsManager = OxsManager.initialize(this, false, this)
        connectOxsManager()

        try {
            if (oxsManager != null) {
                connectionListener = object : ConnectivityListener {
                    public override fun onConnectivityChanged(isConnected: Boolean) {
                        Log.d(logTag, "isConnected: $isConnected")
                        onConnectionStateChanged(isConnected)
                    }
                }
            }

            // A null anywhere in the config chain gives false, which turns sharing off for the
            // rest of the screen's life.
            shareEnabled = OxsManager.appConfig
                ?.oxsRemote
                ?.inviteConfig
                ?.enabled
                ?: false
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Removing the listener here pairs with the add in onResume.
     */
    public override fun onPause() {
        super.onPause()

        try {
            oxsManager?.let {
                it.removeConnectivityListener(connectionListener)
                Log.d(logTag, "unRegisterOxsNetworkListenerList")
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    public override fun onResume() {
        super.onResume()
        // Assumes OxsManager.initialize returned a non-null manager in onCreate.
        oxsManager!!.addConnectivityListener(connectionListener)
        Log.d(logTag, "registerOxsNetworkListenerList")
    }

    /**
     * Extras are read on each start, with defaults of true for isPayer and false for
     * apartmentHasCars.
     */
    override fun onStart() {
        super.onStart()
        intent?.let {
            it.getStringExtra(unusedStringExtraKey)
            isPayer = it.getBooleanExtra(isPayerExtra, true)
            apartmentHasCars = it.getBooleanExtra(hasCarsExtra, false)
        }
    }
}
