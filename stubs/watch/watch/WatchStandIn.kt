// A stand-in for the watch, a device that is not rebuilt here: it plays the watch's side of a BLE
// sync over Robolectric's Bluetooth shadows so that the project's code runs against it. It offers
// the service and its notify/write pair, answers the registration with a handle, reads the phone's
// frames back with the project's FrameReassembler, and answers as a watch would, building every
// message with the project's ProtoCodec / FrameBuilder / FrameCodec from the data it is given.
package watch

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Handler
import android.os.Looper
import device.protocol.BytesUtil
import device.protocol.FrameBuilder
import device.protocol.FrameCodec
import device.protocol.FrameReassembler
import device.protocol.ProtoCodec
import device.protocol.TrackPoint
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/** One track the watch holds: its 16-byte id and its points. */
class WatchTrack(val id: ByteArray, val points: List<TrackPoint>)

/**
 * With [tracks] the watch runs a track download; with none it pulls a waypoint collection from the
 * phone. [serviceUuid] and [answersRegistration] let it offer another service or stay silent; with
 * [dropsFirstConnect] it drops the phone's first connect and takes the next one only after 15 s.
 */
class WatchStandIn(
    private val tracks: List<WatchTrack>?,
    private val serviceUuid: UUID = uuid(0x2800),
    private val answersRegistration: Boolean = true,
    private val dropsFirstConnect: Boolean = false
) {
    /** The waypoint GUIDs (hex) whose records the watch received whole. */
    val receivedWaypoints = ArrayList<String>()
    private val reassembler = FrameReassembler()
    private val pendingWaypoints = ArrayDeque<ByteArray>()
    private lateinit var gatt: BluetoothGatt
    private lateinit var phone: BluetoothGattCallback
    private lateinit var notify: BluetoothGattCharacteristic
    private var reqId = 100
    private var connects = 0

    fun attach(device: BluetoothDevice) {
        shadowOf(device).setGattConnectionInterceptor {
            when {
                !dropsFirstConnect -> connected(it)
                connects++ == 0 -> shadowOf(it).gattCallback.onConnectionStateChange(it, 133, BluetoothProfile.STATE_DISCONNECTED)
                else -> Handler(Looper.getMainLooper()).postDelayed({ connected(it) }, 15_000)
            }
        }
    }

    private fun connected(newGatt: BluetoothGatt) {
        gatt = newGatt
        val service = BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        notify = BluetoothGattCharacteristic(uuid(0x2810), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(notify)
        service.addCharacteristic(
            BluetoothGattCharacteristic(
                uuid(0x2820), BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE
            )
        )
        val shadow: ShadowBluetoothGatt = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        phone = shadow.gattCallback
        // Every write of the phone reaches the watch before the phone hears it is done.
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                phone.onConnectionStateChange(g, status, newState)

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)

            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                phone.onDescriptorWrite(g, d, status)

            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                received(shadow.latestWrittenBytes)
                phone.onCharacteristicWrite(g, c, status)
            }
        })
        shadow.notifyConnection(gatt.device.address)
    }

    private fun received(packet: ByteArray) {
        if (packet[0].toInt() == 0) {
            // The registration packet is type 0; the reply carries the handle at [13].
            if (answersRegistration && packet[1].toInt() == 0) {
                notifyPhone(ByteArray(15).also { it[1] = 1; it[13] = HANDLE.toByte() })
            }
            return
        }
        if (packet[0].toInt() != HANDLE) return
        for (frame in reassembler.feed(packet.copyOfRange(1, packet.size))) {
            when (frame.type) {
                // The phone's first sync message starts the watch's side.
                5043 -> send(if (tracks != null) idList(tracks) else f(1))
                5044 -> {
                    val body = frame.payload.copyOfRange(14, frame.payload.size)
                    for (record in FrameBuilder.INSTANCE.extractRecords(body)) answer(record)
                }
            }
        }
    }

    private fun answer(reply: ByteArray) {
        val field = P.decodeFields(reply).first()
        val fields = P.decodeFields(field.bytes)
        when (field.fieldNumber) {
            // Download: the phone names the entry it wants in a page {1: id, 2, 3: offset}.
            25 -> sendTrackOrEnd(P.findField(fields, 2)?.bytes)
            29 -> sendTrackOrEnd(P.findField(fields, 1)?.bytes)
            // Upload: handshake, collection list, pages of waypoints, then each waypoint.
            2 -> send(f(4))
            5 -> {
                val entries = P.decodeFields(P.findField(fields, 2)!!.bytes)
                val collection = P.findField(P.decodeFields(entries.last().bytes), 1)!!.bytes
                requestPage(collection, 0)
            }
            7 -> {
                val body = P.decodeFields(P.findField(fields, 2)!!.bytes)
                for (entry in P.decodeFields(P.findField(body, 3)!!.bytes)) {
                    pendingWaypoints.add(P.findField(P.decodeFields(entry.bytes), 1)!!.bytes)
                }
                val next = P.findField(fields, 3)
                if (P.findField(fields, 1)!!.varint == 1L && next != null) {
                    requestPage(P.findField(body, 1)!!.bytes, next.varint)
                } else {
                    requestNextWaypoint()
                }
            }
            13 -> {
                val record = P.decodeFields(P.findField(fields, 2)!!.bytes)
                receivedWaypoints.add(BytesUtil.toHex(P.findField(record, 1)!!.bytes))
                requestNextWaypoint()
            }
        }
    }

    private fun requestPage(collection: ByteArray, offset: Long) =
        send(f(6, f(1, f(1, f(1, collection), v(2, offset)), v(2, 1), v(3, PAGE_SIZE))))

    private fun requestNextWaypoint() {
        val guid = pendingWaypoints.removeFirstOrNull() ?: return send(f(3))
        send(f(12, f(1, f(1, f(1, guid), v(2, 1)))))
    }

    private fun idList(tracks: List<WatchTrack>) =
        f(24, f(1, *tracks.map { f(1, f(1, it.id), v(2, 0)) }.toTypedArray()))

    private fun sendTrackOrEnd(page: ByteArray?) {
        val id = page?.let { P.findField(P.decodeFields(it), 1)?.bytes }
        val track = tracks?.firstOrNull { id != null && it.id.contentEquals(id) } ?: return send(f(3))
        val coords = ByteBuffer.allocate(track.points.size * 8).order(ByteOrder.LITTLE_ENDIAN)
        val elevations = ByteBuffer.allocate(track.points.size * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (point in track.points) {
            coords.putInt(semicircles(point.lat)).putInt(semicircles(point.lon))
            // 1E25 and above stands for a missing elevation.
            elevations.putFloat(point.ele?.toFloat() ?: Float.MAX_VALUE)
        }
        val times = BytesUtil.concatList(track.points.map { P.encodeVarint((it.tMs / 1000).toLong()) })
        val records = f(8, f(2, coords.array()), f(3, elevations.array()), f(4, times))
        send(f(28, v(1, 0), f(2, records), v(3, 0)))
    }

    /** One message under field 22 in a 5043 frame, sent in handle-led packets of at most 20 bytes. */
    private fun send(record: ByteArray) {
        val frame = FrameCodec.INSTANCE.encodeFrame(5043, FrameBuilder.INSTANCE.wrapMessage(reqId++, f(22, record)))
        for (start in frame.indices step 19) {
            notifyPhone(byteArrayOf(HANDLE.toByte()) + frame.copyOfRange(start, minOf(start + 19, frame.size)))
        }
    }

    private fun notifyPhone(packet: ByteArray) = phone.onCharacteristicChanged(gatt, notify, packet)

    companion object {
        private const val HANDLE = 0x17
        private const val PAGE_SIZE = 2L
        private val CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val P = ProtoCodec.INSTANCE

        fun uuid(n: Int): UUID = UUID.fromString(String.format("6a4e%04x-667b-11e3-949a-0800200c9a66", n))

        private fun semicircles(degrees: Double) = Math.round(degrees / (180.0 / (1L shl 31))).toInt()

        private fun f(field: Int, vararg parts: ByteArray) = P.encodeBytesField(field, BytesUtil.concat(*parts))

        private fun v(field: Int, value: Long) = P.encodeVarintField(field, value)
    }
}
