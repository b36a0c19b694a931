package example

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import app.spp.SppModule
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
}
