/*
 * Exposes two Expo async functions. Each builds a sync session, wraps it in a SyncStarter primed
 * with the same capabilities message, and hands it to BleSyncSession for the device found by its
 * MAC. The session object is shared: the starter fills it during the exchange, and the lambda
 * given to BleSyncSession reads it to build the map the promise resolves with. uploadWaypoints
 * converts the host's waypoint maps before looking up the context or device, so bad waypoint input
 * throws before any Bluetooth work.
 */
package ble.bond

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import device.protocol.BytesUtil
import device.protocol.GuidPoint
import device.protocol.PlanWaypoint
import device.protocol.SyncSession
import device.protocol.SyncSession2
import device.protocol.SyncStarter
import device.protocol.WaypointCodec
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.nio.ByteBuffer
import java.util.UUID

/**
 * Starts the BLE syncs with a watch: a track download and a waypoint collection upload, each one
 * [BleSyncSession] that resolves the promise with what the session gathered.
 */
@SuppressLint("MissingPermission")
class BleModule : Module() {
    /**
     * Both functions reach the adapter through here, so a module with no React context fails with
     * ReactContextLost before touching Bluetooth.
     */
    private fun requireContext(): Context =
        appContext.reactContext ?: throw Exceptions.ReactContextLost()

    // As SppModule.connect: a malformed MAC throws to the caller.
    private fun remoteDevice(mac: String): BluetoothDevice {
        // With as?, a missing service or one of another type gives null, which then raises the
        // "Bluetooth unavailable" error.
        val manager = requireContext().getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        val adapter = manager?.adapter ?: throw Exception("Bluetooth unavailable")
        return adapter.getRemoteDevice(mac)
    }

    // The first sync message: the capabilities with the default descriptor ids.
    private fun startMessage(): ByteArray = WaypointCodec.buildCapabilities(1, 2, WaypointCodec.getDescriptorIds())

    // A GUID given as a UUID string is sent as its 16 bytes.
    private fun guidBytes(guid: String): ByteArray {
        val uuid = UUID.fromString(guid)
        // The most significant half goes first, in ByteBuffer's default big-endian order, so the
        // bytes follow the string's hex digits. For example, 00000000-0000-0000-0000-000000000001
        // gives fifteen zero bytes and then 0x01. A malformed string makes UUID.fromString throw.
        return ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
    }

    override fun definition() = ModuleDefinition {
        Name("EffluxBle")

        // The promise is the last parameter of each function, and the host passes the other
        // arguments in order.
        AsyncFunction("downloadTrack", ::downloadTrack)
        AsyncFunction("uploadWaypoints", ::uploadWaypoints)
    }

    private fun downloadTrack(mac: String, idleTimeoutMs: Long, capMs: Long, promise: Promise) {
        val session = SyncSession()
        val starter = SyncStarter(session, startMessage())
        BleSyncSession(requireContext(), remoteDevice(mac), idleTimeoutMs, capMs, starter, "track download") {
            mapOf(
                "ids" to session.ids.map { BytesUtil.toHex(it) },
                "entryCount" to session.entryCount,
                "unsupportedCount" to session.unsupportedCount,
                "points" to session.records.map { mapOf("tMs" to it.tMs, "lat" to it.lat, "lon" to it.lon, "ele" to it.ele) }
            )
        }.start(promise)
    }

    private fun uploadWaypoints(
        mac: String,
        idleTimeoutMs: Long,
        capMs: Long,
        collectionGuid: String,
        name: String,
        timestamp: Long,
        waypoints: List<Map<String, Any?>>,
        promise: Promise
    ) {
        // Each map must hold guid, name, lat, lon, start and end; a missing or mistyped entry
        // fails its cast and throws. Numbers may come as any Number, so a start of 1000.0 becomes
        // 1000L, and an absent or null ele stays null.
        val points = waypoints.map {
            val point = PlanWaypoint(
                it["name"] as String,
                (it["lat"] as Number).toDouble(),
                (it["lon"] as Number).toDouble(),
                (it["ele"] as Number?)?.toDouble()
            )
            GuidPoint(guidBytes(it["guid"] as String), point, (it["start"] as Number).toLong(), (it["end"] as Number).toLong())
        }
        val session = SyncSession2(guidBytes(collectionGuid), name, points, timestamp)
        val starter = SyncStarter(session, startMessage())
        BleSyncSession(requireContext(), remoteDevice(mac), idleTimeoutMs, capMs, starter, "waypoint upload") {
            // The result keeps only the sent GUIDs and the state string; BleModuleTest shows that
            // the resolved map also carries finished and log.
            mapOf("sentGuids" to session.sentGuids.toList(), "state" to session.describeState())
        }.start(promise)
    }
}
