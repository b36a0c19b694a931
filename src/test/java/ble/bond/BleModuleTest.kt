/*
 * Runs BleModule's two functions through its definition against a WatchStandIn attached to a
 * Robolectric device. sync advances the main looper until the promise resolves and returns the
 * resolved map. The tests check that map: the finished flag and log that the session adds, and the
 * fields BleModule builds. They cover both syncs succeeding, a retry after an early drop, and
 * failure when the service is missing or registration goes unanswered.
 */
package ble.bond

import android.bluetooth.BluetoothManager
import android.os.Looper
import device.protocol.TrackPoint
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import watch.WatchStandIn
import watch.WatchTrack
import java.time.Duration

/** BleModule as the Expo host calls it, against the watch stand-in over Robolectric's GATT shadows. */
@RunWith(RobolectricTestRunner::class)
class BleModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * There is no event callback, because the module reports only through promises.
     */
    private val definition = BleModule().apply { appContext = AppContext(app) }.definition()
    private val device = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")

    private class Result : Promise {
        // The resolved value may be written on another thread and read in sync's polling loop;
        // @Volatile makes that write visible.
        @Volatile
        var value: Any? = null

        override fun resolve(value: Any?) {
            this.value = value
        }
    }

    /** Calls [function] with the promise last, and advances Robolectric's clock until it resolves. */
    @Suppress("UNCHECKED_CAST")
    private fun sync(standIn: WatchStandIn, function: String, vararg args: Any?): Map<String, Any?> {
        // The watch is attached before the call, so it answers from the first connection attempt.
        standIn.attach(device)
        val promise = Result()
        // Passes a 10 s idle timeout and a 120 s cap, with the promise last as the async functions
        // expect.
        definition.call(function, device.address, 10_000L, 120_000L, *args, promise)
        // 1000 rounds of 250 ms cover 250 s of looper time, more than the 120 s cap; the short
        // real sleep gives other threads time to run.
        repeat(1000) {
            promise.value?.let { return it as Map<String, Any?> }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(5)
        }
        throw AssertionError("the session never resolved")
    }

    /**
     * Joins the log lines so a failed assertion prints the whole session.
     */
    private fun log(result: Map<String, Any?>) = (result["log"] as List<*>).joinToString("\n")

    @Test
    fun trackDownloadResolvesWithTheWatchsTracks() {
        // The second point of the first track has no elevation, so it checks that null survives
        // into the result.
        val first = WatchTrack(ByteArray(16) { 1 }, listOf(TrackPoint(1.7e9, 45.0, -22.5, 100.5), TrackPoint(1.700001e9, 11.25, 90.0, null)))
        val second = WatchTrack(ByteArray(16) { 2 }, listOf(TrackPoint(1.8e9, -45.0, 22.5, 3.0)))
        val result = sync(WatchStandIn(listOf(first, second)), "downloadTrack")
        assertEquals(true, result["finished"])
        // The ids come back as hex strings in track order: sixteen 1-bytes give "01" sixteen
        // times.
        assertEquals(listOf("01".repeat(16), "02".repeat(16)), result["ids"])
        assertEquals(0, result["unsupportedCount"])
        assertEquals(
            (first.points + second.points).map { mapOf("tMs" to it.tMs, "lat" to it.lat, "lon" to it.lon, "ele" to it.ele) },
            result["points"]
        )
    }

    @Test
    fun waypointUploadResolvesOnceEveryWaypointWasSent() {
        // The GUIDs end in 1, 2 and 3; the result reports them as hex without dashes.
        val guids = (1..3).map { "00000000-0000-0000-0000-00000000000$it" }
        val waypoints = guids.mapIndexed { i, guid ->
            mapOf("guid" to guid, "name" to "wp$i", "lat" to 10.0 + i, "lon" to 20.0, "ele" to if (i == 0) null else 5.0, "start" to 1000.0, "end" to 2000.0)
        }
        val standIn = WatchStandIn(null)
        val result = sync(standIn, "uploadWaypoints", "11111111-2222-3333-4444-555555555555", "Trip", 1234L, waypoints)
        assertEquals(true, result["finished"])
        val hex = guids.map { it.replace("-", "") }
        // sentGuids is compared as a set, but what the watch received is compared in order.
        assertEquals(hex.toSet(), (result["sentGuids"] as List<*>).toSet())
        assertEquals(hex, standIn.receivedWaypoints)
        assertEquals("coll: f4x1 f6kind=1 name=\"Trip\" sent=true", result["state"])
    }

    @Test
    fun anEarlyDropIsRetriedPastTheDirectConnectWatchdog() {
        // The watch drops the first connection, and the log must show an autoConnect retry that
        // still finishes.
        val result = sync(WatchStandIn(emptyList(), dropsFirstConnect = true), "downloadTrack")
        assertTrue(log(result), log(result).contains("connecting (autoConnect)"))
        assertEquals(log(result), true, result["finished"])
    }

    @Test
    fun sessionFailsWithoutTheServiceOrARegistrationReply() {
        // A different service UUID means the module finds no matching service.
        val noService = sync(WatchStandIn(emptyList(), serviceUuid = WatchStandIn.uuid(0x2900)), "downloadTrack")
        assertEquals(false, noService["finished"])
        assertTrue(log(noService), log(noService).contains("done (ML service not found)"))

        // The watch never replies to registration, so the session ends on that timeout.
        val silent = sync(WatchStandIn(emptyList(), answersRegistration = false), "downloadTrack")
        assertEquals(false, silent["finished"])
        assertTrue(log(silent), log(silent).contains("done (GFDI registration timed out)"))
    }
}
