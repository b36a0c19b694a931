/*
 * Drives SppModule through its definition, with Robolectric's Bluetooth shadows in place of the
 * radio. Every event the module sends lands in events through the AppContext callback. broadcast
 * simulates system intents and runs the main looper so receivers see them at once; receivers
 * counts registrations to prove that receivers are registered and removed. Socket reading is
 * checked with awaitEvents, which polls because those events arrive asynchronously. JUnit builds a
 * fresh instance, and so a fresh module, for each test.
 */
package app.spp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.Exceptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** SppModule through its definition, as the Expo host calls it; Robolectric's shadows are the Bluetooth stack. */
@RunWith(RobolectricTestRunner::class)
class SppModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A CopyOnWriteArrayList lets the test iterate the list while another thread appends to it.
     */
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
    private val definition = SppModule().apply {
        // The callback records each event as a name and body pair.
        appContext = AppContext(app) { name, body -> events.add(name to body) }
    }.definition()
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    private val mac = "00:11:22:33:44:55"
    private val device = adapter.getRemoteDevice(mac)
    /**
     * The tests create a socket with this UUID to feed its input or make its connect fail, and the
     * module's connection picks up that behaviour.
     */
    private val sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    private fun broadcast(action: String, extras: Intent.() -> Unit) {
        // Every broadcast names the shared device; the extras lambda adds the rest.
        app.sendBroadcast(Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device).apply(extras))
        // Broadcasts are delivered on the main looper, so it is idled before any assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun receivers(action: String) = shadowOf(app).registeredReceivers.count { it.intentFilter.hasAction(action) }

    private fun awaitEvents(count: Int): List<Pair<String, Map<String, Any?>?>> {
        val deadline = System.currentTimeMillis() + 5000
        // Polls for up to five seconds.
        while (events.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        // The extra wait lets any events beyond the expected count arrive, so they show up in the
        // equality check.
        Thread.sleep(50)
        return events.toList()
    }

    @Test
    fun bondedDevicesFallBackToTheMacForAName() {
        // The other device has no name set, so its address stands in for one; the order follows
        // linkedSetOf.
        val other = adapter.getRemoteDevice("66:77:88:99:AA:BB")
        shadowOf(device).setName("Watch")
        shadowOf(adapter).setBondedDevices(linkedSetOf(device, other))
        assertEquals(
            listOf(mapOf("mac" to mac, "name" to "Watch"), mapOf("mac" to other.address, "name" to other.address)),
            definition.call("bondedDevices")
        )
    }

    @Test
    fun discoveryReportsFoundDevicesUntilStopped() {
        assertEquals(true, definition.call("startDiscovery"))
        // A second start still returns true but must not register a second receiver.
        assertEquals(true, definition.call("startDiscovery"))
        assertEquals(1, receivers(BluetoothDevice.ACTION_FOUND))
        shadowOf(device).setName("Watch")
        // The RSSI extra is a short; the event reports it as the int -60.
        broadcast(BluetoothDevice.ACTION_FOUND) { putExtra(BluetoothDevice.EXTRA_RSSI, (-60).toShort()) }
        shadowOf(device).setName(null)
        // With no name and no RSSI extra, the event carries "" and -32768.
        broadcast(BluetoothDevice.ACTION_FOUND) {}
        assertEquals(
            listOf(
                "onDeviceFound" to mapOf("mac" to mac, "name" to "Watch", "rssi" to -60),
                "onDeviceFound" to mapOf("mac" to mac, "name" to "", "rssi" to -32768)
            ),
            events
        )
        definition.call("stopDiscovery")
        assertFalse(adapter.isDiscovering)
        // stopDiscovery both cancels discovery and unregisters the receiver.
        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND))
    }

    @Test
    fun bondStateAndBondEventsWhileObserved() {
        // A malformed MAC gives "none" here, whereas connect throws for one.
        assertEquals("none", definition.call("bondState", "not a mac"))
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
        assertEquals("bonding", definition.call("bondState", mac))
        assertEquals(false, definition.call("createBond", mac))
        shadowOf(device).setCreatedBond(true)
        // createBond returns false until the shadow reports that a bond was created.
        assertEquals(true, definition.call("createBond", mac))
        assertEquals("bonded", definition.call("bondState", mac))

        val bonded: Intent.() -> Unit = { putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED) }
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, bonded)
        definition.onStartObserving()
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, bonded)
        definition.onStopObserving()
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED, bonded)
        // Of the three broadcasts, only the one sent between onStartObserving and onStopObserving
        // produces an event.
        assertEquals(listOf("onBondStateChanged" to mapOf("mac" to mac, "state" to "bonded")), events)
    }

    @Test
    fun connectReadsLinesUntilTheRemoteSideCloses() {
        val socket = device.createRfcommSocketToServiceRecord(sppUuid)
        definition.call("connect", mac)
        assertEquals(true, definition.call("isConnected"))
        shadowOf(socket).inputStreamFeeder.apply {
            // The input mixes \n, \r\n, an empty line and a lone \r. The four expected lines show
            // that empty lines are dropped and a lone \r also ends a line.
            write("first\nsecond\r\n\r\nthird\rfourth\n".toByteArray())
            // Closing the feeder ends the stream, which must produce the "disconnected" state.
            close()
        }
        val lines = listOf("first", "second", "third", "fourth").map { "onLine" to mapOf("line" to it) }
        assertEquals(
            listOf("onState" to mapOf("state" to "connected")) + lines + ("onState" to mapOf("state" to "disconnected")),
            awaitEvents(6)
        )
        assertEquals(false, definition.call("isConnected"))
    }

    @Test
    fun connectFallsBackToTheInsecureSocketAndDisconnectIsSilent() {
        // Only the socket for this UUID fails to connect; connect still succeeding shows the
        // module falls back to the insecure socket.
        shadowOf(device.createRfcommSocketToServiceRecord(sppUuid)).setConnectException(IOException("refused"))
        definition.call("connect", mac)
        assertEquals(true, definition.call("isConnected"))
        definition.call("disconnect")
        assertEquals(false, definition.call("isConnected"))
        // Waiting for two events while expecting one runs the full timeout, showing that
        // disconnect sends no "disconnected" event.
        assertEquals(listOf("onState" to mapOf("state" to "connected")), awaitEvents(2))
        assertThrows(IllegalArgumentException::class.java) { definition.call("connect", "not a mac") }
    }

    @Test
    fun destroyDisconnectsAndUnregistersBothReceivers() {
        definition.call("startDiscovery")
        definition.onStartObserving()
        definition.call("connect", mac)
        // Discovery, observing and a connection are all active, so onDestroy must undo all three.
        definition.onDestroy()
        assertEquals(false, definition.call("isConnected"))
        assertEquals(0, receivers(BluetoothDevice.ACTION_FOUND) + receivers(BluetoothDevice.ACTION_BOND_STATE_CHANGED))
    }

    @Test
    fun callsWithoutAReactContextThrow() {
        // An AppContext without a context makes every call that needs one throw ReactContextLost.
        val orphan = SppModule().apply { appContext = AppContext(null) }.definition()
        assertThrows(Exceptions.ReactContextLost::class.java) { orphan.call("bondedDevices") }
    }
}
