package ble.bond

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import device.protocol.FrameBuilder
import device.protocol.FrameCodec
import device.protocol.FrameReassembler
import device.protocol.SyncStarter
import expo.modules.kotlin.Promise
import java.util.UUID
import kotlin.math.min

/**
 * One BLE sync session: connect to [device], discover the ML service and its characteristic pair,
 * register for GFDI, send the sync-ready prelude, then let [starter] drive the GFDI exchange until
 * it finishes, goes idle or hits the cap.
 *
 * The whole session runs on ONE dedicated HandlerThread: every GATT callback posts onto it and every
 * state mutation happens there. [finalize] disconnects + closes the GATT, then resolves the promise
 * and quits the thread.
 */
internal class BleSyncSession(
    private val context: Context,
    private val device: BluetoothDevice,
    private val idleTimeoutMs: Long,
    private val capMs: Long,
    private val starter: SyncStarter,
    private val label: String,
    private val resultBuilder: () -> Map<String, Any?> // extra entries merged into the result map
) {
    private lateinit var thread: HandlerThread
    private lateinit var handler: Handler
    private lateinit var promise: Promise

    // Touched ONLY on the session thread.
    private var gatt: BluetoothGatt? = null
    private var notifyChar: BluetoothGattCharacteristic? = null
    private var writeChar: BluetoothGattCharacteristic? = null
    private var handle: Int? = null // registration handle, set once the registration reply arrives
    private var startedAt = 0L
    private var lastRx = 0L
    private var connected = false // becomes true when GATT STATE_CONNECTED arrives; false → retry once
    private var reconnected = false // the one reconnect attempt has been used
    private var state = State.CONNECTING
    private var writePending = false // true from writeCharacteristic() until onCharacteristicWrite()
    private val frameReassembler = FrameReassembler() // reassembles GFDI frames across notify packets
    private val traceLog = ArrayList<String>() // capped, relative-ms timestamped phase/packet log

    /**
     * The single outbound FIFO: GFDI packets and registration packets are all queued and drained
     * one `writeCharacteristic` at a time (issued from [writeNextPacket], always on this thread).
     */
    private val outbound = ArrayDeque<ByteArray>()

    private val connectWatchdog = Runnable {
        // Only a direct connect arms this. The autoConnect retry has no watchdog, so it can wait
        // until the hard cap.
        if (!connected && state == State.CONNECTING) retryOrFail("connect timeout")
    }

    /** Starts the session thread and connects from it; the result resolves [promise]. */
    fun start(promise: Promise) {
        this.promise = promise
        thread = HandlerThread("garmin-upload").apply { start() }
        handler = Handler(thread.looper)
        handler.post {
            startedAt = SystemClock.elapsedRealtime()
            lastRx = startedAt
            connectGatt(autoConnect = false)
            // The hard cap: whatever is in flight ends then.
            handler.postDelayed({ finalize("hard cap") }, capMs + 20000L)
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        // Each GATT callback hops onto the session thread, where all state lives.
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            handler.post {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> {
                        connected = true
                        handler.removeCallbacks(connectWatchdog)
                        appendLog("connected; discovering")
                        g.discoverServices()
                    }
                    BluetoothProfile.STATE_DISCONNECTED -> {
                        // The disconnect issued by finalize comes back here; it must not trigger a
                        // retry.
                        if (state == State.DONE) return@post // ours — we called disconnect()
                        if (!connected) retryOrFail("disconnected before connect (status $status)")
                        else finalize("link dropped (status $status)")
                    }
                }
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            handler.post { discoverCharacteristics(g) }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { triggerRegistration() }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // The in-flight packet has been written; only now hand the next packet to the GATT client.
            handler.post {
                writePending = false
                writeNextPacket()
            }
        }

        // pre-Tiramisu callback (API 33 passes value directly as parameter)
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val v = c.value ?: return
            handler.post { handleNotification(v) }
        }

        // Tiramisu+ receives value as a parameter
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            handler.post { handleNotification(value) }
        }
    }

    /** Finds the ML service and the first notify/write characteristic pair, then enables notifications. */
    private fun discoverCharacteristics(g: BluetoothGatt) {
        // ML_SERVICE_UUID is lowercase, so the service UUID is lowercased before comparing.
        val service = g.services.firstOrNull { it.uuid.toString().lowercase() == PacketBuilder.ML_SERVICE_UUID } ?: run {
            finalize("ML service not found"); return
        }
        // Notify characteristics 6a4e2810..6a4e2814, each paired with the write characteristic 0x10 above it.
        for (i in 0x2810 until 0x2815) {
            val n = service.getCharacteristic(UUID.fromString(PacketBuilder.uuidFor(i)))
            val w = service.getCharacteristic(UUID.fromString(PacketBuilder.uuidFor(i + 16)))
            // The first complete pair in ascending order is used; later pairs are never tried.
            if (n != null && w != null) { notifyChar = n; writeChar = w; break }
        }
        val n = notifyChar; if (n == null || writeChar == null) {
            finalize("ML characteristic pair not found"); return
        }

        appendLog("discovered; enabling notify")
        g.setCharacteristicNotification(n, true)
        val cccd = n.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: run { finalize("CCCD not found"); return }
        // Notification is preferred; indication is used only when the characteristic lacks
        // PROPERTY_NOTIFY.
        val payload = if (n.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        if (Build.VERSION.SDK_INT >= 33) g.writeDescriptor(cccd, payload)
        else { @Suppress("DEPRECATION") run { cccd.value = payload; g.writeDescriptor(cccd) } }
        // onDescriptorWrite (callback thread) runs triggerRegistration() on the session thread.
    }

    /**
     * Writes the two registration packets to the write characteristic and repeats them until a
     * registration reply arrives or the deadline passes.
     */
    private fun triggerRegistration() {
        // onDescriptorWrite ignores its status, so registration starts even if enabling
        // notifications failed. This guard makes a repeated callback a no-op.
        if (state != State.CONNECTING) return // registration must run once
        state = State.REGISTERING
        appendLog("registering GFDI")
        // The deadline counts from startedAt, not from here, so time spent connecting uses up the
        // 60 s budget.
        val deadline = startedAt + 60000L
        val retry = object : Runnable {
            override fun run() {
                if (handle != null || state == State.DONE) return
                if (SystemClock.elapsedRealtime() >= deadline) {
                    finalize("GFDI registration timed out"); return
                }
                // Each round queues both 13-byte packets again, every 1.2 s, until a handle
                // arrives or the deadline passes.
                enqueuePacket(PacketBuilder.syncPacket())
                enqueuePacket(PacketBuilder.registerPacket())
                handler.postDelayed(this, 1200)
            }
        }
        handler.post(retry)
    }

    /**
     * A `0x00` packet: at least 15 bytes with `[1] == 0x01` and `[12] == 0x00` carries the
     * registration handle at `[13]`.
     */
    private fun handleRegistration(v: ByteArray) {
        // Requiring handle == null makes the first valid reply win; duplicate replies never change
        // the handle or restart settling.
        if (v.size >= 15 && (v[1].toInt() and 0xFF) == 0x01 && (v[12].toInt() and 0xFF) == 0x00 && handle == null) {
            handle = v[13].toInt() and 0xFF
            appendLog("registered handle=$handle")
            startSettling()
        }
    }

    /** Settle corridor: waits for 1.5 s of silence (at most 8 s), then sends the prelude. */
    private fun startSettling() {
        state = State.SETTLING
        schedulePoll(1500L, 8000L) { sendSyncReady() }
    }

    /** An inbound packet: `0x00` is the registration reply, a packet led by the handle carries GFDI bytes. */
    private fun handleNotification(v: ByteArray) {
        if (v.isEmpty()) return
        // Every non-empty packet resets lastRx, including ones with an unknown opcode that are
        // dropped below. These also push back the quiet-gap and idle checks.
        lastRx = SystemClock.elapsedRealtime()
        val opcode = v[0].toInt() and 0xFF
        if (opcode == 0x00) { handleRegistration(v); return } // the registration reply
        // Before registration, only 0x00 packets are acted on; everything else is discarded.
        val h = handle ?: return
        if (opcode != h) return // anything else we ignore

        // The leading handle byte is stripped. The reassembler may return zero, one or several
        // complete frames for one packet.
        val generated = frameReassembler.feed(v.copyOfRange(1, v.size))
        for (frame in generated) {
            if (traceLog.size < 200) appendLog("rx ${FrameCodec.INSTANCE.typeName(frame.type)} ${frame.payload.size}b")
            starter.handleFrame(frame).forEach { sendMessage(it.type, it.payload) }
            // Once the starter reports started, any remaining frames from this packet are not
            // handled.
            if (starter.isStarted()) {
                finalize("finished")
                return
            }
        }
    }

    /** Sends the sync-ready prelude (5031, 5026, 5030), then starts the sync once the link goes quiet. */
    private fun sendSyncReady() {
        state = State.SYNC_READY
        appendLog("sync-ready prelude")
        sendMessage(5031, ByteArray(0))
        sendMessage(5026, FrameBuilder.INSTANCE.secondaryTemplate)
        sendMessage(5030, FrameBuilder.INSTANCE.versionMarker)
        schedulePoll(800L, 3000L) { startSync() }
    }

    /** Sends the session's first sync message, then polls until finished, idle or capped. */
    private fun startSync() {
        state = State.SERVING
        appendLog("start sync ($label)")
        val probe = starter.nextSyncFrame()
        sendMessage(probe.type, probe.payload)
        val idle = object : Runnable {
            override fun run() {
                if (state == State.DONE) return
                if (starter.isStarted()) { finalize("finished"); return }
                val now = SystemClock.elapsedRealtime()
                // Idle is measured from the last received packet; the cap is measured from the
                // session start, not from here.
                if (now - lastRx >= idleTimeoutMs || now - startedAt >= capMs) {
                    finalize("idle/cap")
                    return
                }
                handler.postDelayed(this, 500L)
            }
        }
        handler.postDelayed(idle, 500L)
    }

    // --- periodic quiet-gap corridor ----------------------------------------------------------
    /** Polls every 250 ms; a quiet gap of [gapMs] or a total of [ceilingMs] fires [onFire]. */
    private fun schedulePoll(gapMs: Long, ceilingMs: Long, onFire: () -> Unit) {
        val start = SystemClock.elapsedRealtime()
        val poll = object : Runnable {
            override fun run() {
                if (state == State.DONE) return
                val now = SystemClock.elapsedRealtime()
                // onFire runs at most once per poll, since the poll is not reposted after firing.
                // Checks happen every 250 ms, so firing can lag by up to 250 ms.
                if (now - lastRx >= gapMs || now - start >= ceilingMs) onFire()
                else handler.postDelayed(this, 250)
            }
        }
        handler.postDelayed(poll, 250)
    }

    /** Build a GFDI frame, split it into packets that each lead with the handle, enqueue, write. */
    private fun sendMessage(type: Int, payload: ByteArray) {
        // With no handle the message is silently dropped. Every caller here runs only after
        // handleRegistration has set it.
        val h = handle ?: return
        val frameBytes = FrameCodec.INSTANCE.encodeFrame(type, payload)
        var offset = 0
        while (offset < frameBytes.size) {
            // Each packet carries at most 19 frame bytes behind the handle byte, so it is at most
            // 20 bytes: the write payload at the default ATT MTU of 23. For example, a 45-byte
            // frame goes out as packets of 20, 20 and 8 bytes.
            val end = min(offset + 19, frameBytes.size)
            val packet = ByteArray(1 + (end - offset))
            packet[0] = h.toByte()
            System.arraycopy(frameBytes, offset, packet, 1, end - offset)
            outbound.add(packet)
            offset = end
        }
        writeNextPacket()
    }

    private fun enqueuePacket(packet: ByteArray) {
        outbound.add(packet)
        writeNextPacket()
    }

    /**
     * The ONLY writer of the outbound queue: pops the next packet and issues
     * `writeCharacteristic` — but only while no write is in flight. Called from [enqueuePacket],
     * [sendMessage] and `onCharacteristicWrite`.
     */
    private fun writeNextPacket() {
        // With WRITE_TYPE_NO_RESPONSE the GATT client still reports each write through
        // onCharacteristicWrite. Issuing a second write before that report arrives makes the
        // client reject it, so only one packet is ever in flight.
        if (writePending) return
        // The packet is removed before the gatt and writeChar checks, so if either is null that
        // packet is dropped, not kept for later.
        val packet = outbound.removeFirstOrNull() ?: return
        val g = gatt ?: return
        val w = writeChar ?: return
        writePending = true
        if (Build.VERSION.SDK_INT >= 33) {
            g.writeCharacteristic(w, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            run {
                w.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                w.value = packet
                g.writeCharacteristic(w)
            }
        }
    }

    private fun retryOrFail(why: String) {
        if (reconnected) {
            finalize(why)
        } else {
            reconnected = true
            // The direct connect's watchdog must not end the autoConnect retry, which waits until
            // the hard cap.
            handler.removeCallbacks(connectWatchdog)
            // Resetting connected makes the retry's own STATE_DISCONNECTED or STATE_CONNECTED be
            // handled as a fresh attempt.
            connected = false
            try {
                gatt?.disconnect(); gatt?.close()
            } catch (e: Exception) {
            }
            gatt = null
            connectGatt(autoConnect = true) // retry-once is an autoConnect attempt
        }
    }

    private fun connectGatt(autoConnect: Boolean) {
        val address = device.address
        appendLog(if (autoConnect) "connecting (autoConnect) to $address" else "connecting to $address")
        gatt = if (Build.VERSION.SDK_INT >= 26) device.connectGatt(
            context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK
        )
        else device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
        if (!autoConnect) {
            // A direct connect gets a watchdog, cancelled once STATE_CONNECTED arrives.
            handler.postDelayed(connectWatchdog, 13000L)
        }
    }

    private fun finalize(reason: String) {
        // Only the first call takes effect, so the first reason is the one recorded.
        if (state == State.DONE) return
        state = State.DONE
        appendLog("done ($reason): finished=${starter.isStarted()}")
        val result = HashMap<String, Any?>()
        result["finished"] = starter.isStarted()
        // resultBuilder entries can overwrite "finished". "log" is set after them, so the trace
        // always wins.
        result.putAll(resultBuilder())
        result["log"] = traceLog.toList()
        // disconnect + close before resolving the promise.
        try {
            gatt?.disconnect(); gatt?.close()
        } catch (e: Exception) {
        }
        gatt = null
        // This cancels the hard cap, watchdog, registration retry and any pending polls.
        handler.removeCallbacksAndMessages(null)
        try {
            // Exceptions from the promise are swallowed so the thread is still quit.
            promise.resolve(result)
        } catch (e: Exception) {
        }
        // Once the looper has quit, posts from late GATT callbacks are not run.
        thread.quitSafely()
    }

    private fun appendLog(s: String) {
        // The log is capped at 200 entries; once full, later lines, including the final "done"
        // line, are dropped. An entry looks like "+1520ms connected; discovering".
        if (traceLog.size < 200) traceLog.add("+${SystemClock.elapsedRealtime() - startedAt}ms $s")
    }

    private enum class State { CONNECTING, REGISTERING, SETTLING, SYNC_READY, SERVING, DONE }

    /** Registration packets and ML UUIDs. */
    companion object PacketBuilder {
        /** First registration packet: type 5, fields `0 0 0`. */
        private fun syncPacket(): ByteArray = buildPacket(5, intArrayOf(0, 0, 0))

        /** `6a4e<XXXX>-667b-11e3-949a-0800200c9a66` for the 16-bit suffix XXXX. */
        private fun uuidFor(n: Int): String = String.format("6a4e%04x-667b-11e3-949a-0800200c9a66", n)

        /** Second registration packet: type 0, fields `1 0 0`. */
        private fun registerPacket(): ByteArray = buildPacket(0, intArrayOf(1, 0, 0))

        /** ML service UUID (lowercase). */
        private const val ML_SERVICE_UUID = "6a4e2800-667b-11e3-949a-0800200c9a66"

        /** 13 bytes: `[1]` = type, `[2]` = 2, fields from index 10 on, the rest zero. */
        private fun buildPacket(messageType: Int, fields: IntArray): ByteArray {
            val packet = ByteArray(WRITE_PACKET_SIZE)
            packet[1] = messageType.toByte()
            packet[2] = 2
            // Fields start at index 10, so at most 3 fit in 13 bytes. registerPacket() yields 00
            // 00 02, seven zero bytes, then 01 00 00. Byte [0] is 0x00, unlike GFDI packets, which
            // lead with the handle.
            for (i in fields.indices) packet[10 + i] = fields[i].toByte()
            return packet
        }

        private const val WRITE_PACKET_SIZE = 13
    }
}
