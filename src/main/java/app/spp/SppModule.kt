/*
 * Exposes Bluetooth Classic serial links to JavaScript through an Expo module: listing bonded
 * devices, running discovery, pairing, and holding one RFCOMM connection at a time. A successful
 * connect stores the socket and starts a background thread that turns each non-empty text line
 * from the device into an "onLine" event. Two broadcast receivers turn system discovery and
 * bond-state broadcasts into events. The socket is shared between JS-called functions and the
 * reader thread, so whichever side clears it first decides whether a "disconnected" event is sent.
 */
package app.spp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID

/**
 * Lint's missing-permission warnings are suppressed for the whole class, and no method here checks
 * Bluetooth permissions at runtime.
 */
@SuppressLint("MissingPermission")
class SppModule : Module() {
    /**
     * Volatile because the reader thread reads and clears this field while connect and disconnect
     * replace it from other threads.
     */
    @Volatile
    private var socket: BluetoothSocket? = null
    @Volatile
    private var readerThread: Thread? = null
    /**
     * A non-null value means the receiver is currently registered, which is what stops it from
     * being registered twice.
     */
    private var discoveryReceiver: BroadcastReceiver? = null
    private var bondReceiver: BroadcastReceiver? = null

    /**
     * Both service-record socket strategies in connectSocket look up the remote service by this
     * UUID.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * When the React context is gone, every adapter lookup and receiver (un)registration fails
     * with ReactContextLost.
     */
    private fun requireContext(): Context =
        appContext.reactContext ?: throw Exceptions.ReactContextLost()

    /**
     * Returns null when the system service or adapter is missing; bondedDevices turns that into an
     * empty list, while startDiscovery and connect throw.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        val manager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    /**
     * getRemoteDevice rejects a malformed address with an exception, which becomes null here, so
     * bondState reports "none" and createBond returns false.
     */
    private fun findRemoteDevice(mac: String): BluetoothDevice? {
        return try {
            getBluetoothAdapter()?.getRemoteDevice(mac)
        } catch (_: Exception) {
            null
        }
    }

    override fun definition() = ModuleDefinition {
        Name("EffluxSpp")
        Events("onLine", "onState", "onDeviceFound", "onBondStateChanged")

        Function("bondedDevices", ::bondedDevices)
        Function("startDiscovery", ::startDiscovery)
        Function("stopDiscovery", ::stopDiscovery)
        Function("bondState", ::bondState)
        Function("createBond", ::createBond)
        Function("isConnected", ::isConnected)
        Function("connect", ::connect)
        Function("disconnect", ::disconnect)

        // The bond receiver is only registered while JavaScript has event listeners attached.
        OnStartObserving { registerBondReceiver() }
        OnStopObserving { unregisterBondReceiver() }

        OnDestroy {
            disconnect()
            unregisterDiscoveryReceiver()
            unregisterBondReceiver()
        }
    }

    /**
     * Devices without a name report their address as the name, so "name" is never null.
     */
    private fun bondedDevices(): List<Map<String, String>> {
        val bonded = getBluetoothAdapter()?.bondedDevices ?: emptySet()
        return bonded.map { device ->
            mapOf(
                "mac" to device.address,
                "name" to (device.name ?: device.address)
            )
        }
    }

    private fun startDiscovery(): Boolean {
        val adapter = getBluetoothAdapter() ?: throw Exception("Bluetooth unavailable")
        // The receiver is registered before discovery starts so that no early found-device
        // broadcast is missed.
        ensureDiscoveryReceiver()
        if (adapter.isDiscovering) {
            adapter.cancelDiscovery()
        }
        // Returns the adapter's own result, so false means discovery could not be started.
        return adapter.startDiscovery()
    }

    private fun stopDiscovery() {
        getBluetoothAdapter()?.cancelDiscovery()
        // Unregistering here means the next startDiscovery registers a fresh receiver.
        unregisterDiscoveryReceiver()
    }

    private fun bondState(mac: String): String {
        val device = findRemoteDevice(mac)
        return bondStateName(device?.bondState ?: BluetoothDevice.BOND_NONE)
    }

    private fun createBond(mac: String): Boolean {
        val device = findRemoteDevice(mac)
        return device?.createBond() ?: false
    }

    private fun isConnected(): Boolean = socket?.isConnected == true

    private fun connect(mac: String) {
        // Tears down any earlier link first; because disconnect clears the field before closing,
        // the old reader thread sends no "disconnected" event.
        disconnect()
        val adapter = getBluetoothAdapter() ?: throw Exception("Bluetooth unavailable")
        // Unlike findRemoteDevice, a malformed address is not caught here and reaches the JS
        // caller as an error.
        val device = adapter.getRemoteDevice(mac)
        adapter.cancelDiscovery()
        val newSocket = connectSocket(device)
        // The field is set only after a connect succeeds, so on failure it stays null and no state
        // event is sent.
        socket = newSocket
        sendEvent("onState", mapOf("state" to "connected"))
        startReadLoop(newSocket)
    }

    private fun disconnect() {
        // Interrupting alone does not unblock readLine; closing the socket below is what ends a
        // blocked read.
        readerThread?.interrupt()
        readerThread = null
        val currentSocket = socket
        // Clearing the field before close makes the reader's identity check fail, so a deliberate
        // disconnect emits no "disconnected" event.
        socket = null
        if (currentSocket != null) {
            try {
                currentSocket.close()
            } catch (_: Exception) {
                // ignore
            }
        }
    }

    // Tries a secure socket, then an insecure one, then a reflective socket on channel 1.
    private fun connectSocket(device: BluetoothDevice): BluetoothSocket {
        val strategies = listOf<() -> BluetoothSocket>(
            { device.createRfcommSocketToServiceRecord(sppUuid) },
            { device.createInsecureRfcommSocketToServiceRecord(sppUuid) },
            {
                val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                method.invoke(device, 1) as BluetoothSocket
            }
        )
        // If all three strategies fail, the caller receives the third strategy's exception.
        var lastError: Exception? = null
        for (create in strategies) {
            var candidate: BluetoothSocket? = null
            try {
                candidate = create.invoke()
                candidate.connect()
                return candidate
            } catch (e: Exception) {
                lastError = e
                try {
                    // The candidate is still null when creating the socket itself threw, so there
                    // is nothing to close.
                    candidate?.close()
                } catch (_: Exception) {
                    // ignore
                }
            }
        }
        throw lastError ?: IOException("RFCOMM connect failed")
    }

    private fun ensureDiscoveryReceiver() {
        if (discoveryReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_FOUND) return
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // When the RSSI extra is absent, the event reports -32768.
                val rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE).toInt()
                sendEvent(
                    "onDeviceFound",
                    mapOf(
                        "mac" to device.address,
                        "name" to (device.name ?: ""),
                        "rssi" to rssi
                    )
                )
            }
        }
        requireContext().registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_FOUND))
        discoveryReceiver = receiver
    }

    private fun unregisterDiscoveryReceiver() {
        // Does nothing when no receiver is registered, and errors during unregistering are
        // swallowed.
        val receiver = discoveryReceiver ?: return
        try {
            requireContext().unregisterReceiver(receiver)
        } catch (_: Exception) {
            // ignore
        }
        discoveryReceiver = null
    }

    private fun registerBondReceiver() {
        if (bondReceiver != null) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != BluetoothDevice.ACTION_BOND_STATE_CHANGED) return
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE) ?: return
                // A missing extra is treated as BOND_NONE and reported as "none".
                val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                sendEvent(
                    "onBondStateChanged",
                    mapOf(
                        "mac" to device.address,
                        "state" to bondStateName(state)
                    )
                )
            }
        }
        requireContext().registerReceiver(receiver, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
        bondReceiver = receiver
    }

    private fun unregisterBondReceiver() {
        val receiver = bondReceiver ?: return
        try {
            requireContext().unregisterReceiver(receiver)
        } catch (_: Exception) {
            // ignore
        }
        bondReceiver = null
    }

    /**
     * BOND_NONE and any unrecognised value both map to "none".
     */
    private fun bondStateName(state: Int): String {
        return when (state) {
            BluetoothDevice.BOND_BONDING -> "bonding"
            BluetoothDevice.BOND_BONDED -> "bonded"
            else -> "none"
        }
    }

    private fun startReadLoop(currentSocket: BluetoothSocket) {
        val thread = Thread({
            try {
                // readLine splits on \n, \r or \r\n, so a device sending "OK\r\n\r\n" yields one
                // "OK" event because the empty line is skipped.
                val reader = BufferedReader(InputStreamReader(currentSocket.inputStream, Charsets.UTF_8))
                while (!Thread.currentThread().isInterrupted) {
                    // A null line means end of stream, which ends the loop and leads to the
                    // cleanup below.
                    val line = reader.readLine() ?: break
                    if (line.isNotEmpty()) {
                        sendEvent("onLine", mapOf("line" to line))
                    }
                }
            } catch (_: Exception) {
                // end reader loop
            } finally {
                // Cleanup and the "disconnected" event happen only if this socket is still the
                // current one, meaning the remote side or an I/O error ended the link.
                if (socket === currentSocket) {
                    socket = null
                    try {
                        currentSocket.close()
                    } catch (_: Exception) {
                        // ignore
                    }
                    sendEvent("onState", mapOf("state" to "disconnected"))
                }
            }
        })
        // As a daemon, the thread does not keep the process alive while it waits on a read.
        thread.isDaemon = true
        readerThread = thread
        thread.start()
    }
}
