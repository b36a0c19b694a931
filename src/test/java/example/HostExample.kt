package example

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.os.Looper
import android.view.View
import app.mapbox.MapViewManager
import app.mapbox.RecordingViewManager
import app.spp.SppModule
import ble.bond.BleModule
import com.facebook.react.bridge.JavaOnlyMap
import device.protocol.TrackPoint
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import watch.WatchStandIn
import watch.WatchTrack
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * The example host, left out of the normal test run: `mvn -q test -Dtest=HostExample`. It does the
 * Expo runtime's part for the app's modules and no more: creates a module, hands it the Robolectric
 * application as its React context, calls its functions by name as JS would, and prints each result
 * and each event. Robolectric's Bluetooth shadows are the phone's Bluetooth stack.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun run() {
        serialLink()
        watchSync()
        mapProps()
    }

    private fun serialLink() {
        val watch = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(watch).setName("Trail watch")
        shadowOf(watch).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(linkedSetOf(watch, adapter.getRemoteDevice("66:77:88:99:AA:BB")))
        val closed = CountDownLatch(1)
        val definition = SppModule().apply {
            appContext = AppContext(app) { name, body ->
                println("  event $name $body")
                if (body?.get("state") == "disconnected") closed.countDown()
            }
        }.definition()
        println("module ${definition.name}, events ${definition.events}")
        fun call(function: String, vararg args: Any?) =
            println("  $function(${args.joinToString()}) -> ${definition.call(function, *args)}")

        definition.onStartObserving()
        call("bondedDevices")
        call("bondState", watch.address)
        call("connect", watch.address)
        call("isConnected")
        // The remote side sends three lines, then closes the link.
        val socket = watch.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))
        shadowOf(socket).inputStreamFeeder.run {
            write("\$GPGGA,fix\r\n\nalt=1234\rbattery=87\n".toByteArray())
            close()
        }
        closed.await(5, TimeUnit.SECONDS)
        call("isConnected")
        definition.onStopObserving()
        definition.onDestroy()
    }

    /** A track download and a waypoint upload through BleModule, against the watch stand-in. */
    private fun watchSync() {
        val definition = BleModule().apply { appContext = AppContext(app) }.definition()
        println("module ${definition.name}")
        val watch = adapter.getRemoteDevice("00:11:22:33:44:66")
        fun sync(standIn: WatchStandIn, function: String, vararg args: Any?) {
            standIn.attach(watch)
            val resolved = CountDownLatch(1)
            definition.call(function, watch.address, 10_000L, 120_000L, *args, object : Promise {
                override fun resolve(value: Any?) {
                    println("  $function resolved: ${(value as Map<*, *>).filterKeys { it != "log" }}")
                    resolved.countDown()
                }
            })
            // The session's timers run on Robolectric's clock.
            while (resolved.count > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                resolved.await(5, TimeUnit.MILLISECONDS)
            }
        }
        val track = WatchTrack(ByteArray(16) { 7 }, listOf(TrackPoint(1.7e12, 46.5, 7.25, 1510.0), TrackPoint(1.70000006e12, 46.5078125, 7.25, null)))
        sync(WatchStandIn(listOf(track)), "downloadTrack")
        val waypoint = mapOf("guid" to "8f14e45f-ceea-467a-9af0-2b1c1f0e6c11", "name" to "Hut", "lat" to 46.5, "lon" to 7.25, "ele" to 2100.0, "start" to 1000.0, "end" to 2000.0)
        sync(WatchStandIn(null), "uploadWaypoints", "0d6f1c2e-3a4b-4c5d-8e9f-a0b1c2d3e4f5", "Alps", 1700000000L, listOf(waypoint))
    }

    /** React Native's part for one delegate: the UI manager sets props through MapViewManager. */
    private fun mapProps() {
        val manager = RecordingViewManager()
        val delegate = MapViewManager(manager)
        val view = View(app)
        println("view manager ${manager.name} through MapViewManager")
        val props = listOf(
            "compass" to true, "preferredFramesPerSecond" to 59.9, "logoPosition" to JavaOnlyMap.of("bottom", 8.0, "left", 8.0),
            "tintColor" to 0xFF336699.toInt().toDouble(), "touchRotate" to null, "opacity" to 0.5
        )
        for ((prop, value) in props) {
            delegate.setProperty(view, prop, value)
            val received = if (prop in manager.received) "setter received ${manager.received[prop]}" else "base delegate"
            println("  $prop = $value -> $received")
        }
        println("  view alpha ${view.alpha}")
    }
}
