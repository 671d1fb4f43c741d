/*
 * Drives the bin-bluetooth module only through UTSBridge with numeric method ids, while
 * Robolectric shadows play the adapter, the LE scanner, the remote device and its GATT. setUp
 * attaches a fresh activity, grants scan and connect permission, enables the adapter and registers
 * the module before each test. Async jobs are called through async, which records what the (res,
 * err) callback received, and listener collects the arguments of each option callback. connected
 * brings a peripheral up and gives its GATT one service with one characteristic; most tests then
 * call id 13 to discover services before reading, writing or observing. holdGattCallbacks lets a
 * test keep requests pending and answer them by hand.
 */
package uts.sdk.modules.binBluetooth

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.generated.module.UtsSdkModulesBinBluetoothAutoRegister
import java.time.Duration
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BinBluetoothTest {
    /**
     * The same address feeds getRemoteDevice in gatt(), so every lookup finds the same shadow
     * device and its list of GATT handles.
     */
    private val address = "00:11:22:33:AA:BB"
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity
    private lateinit var adapter: BluetoothAdapter
    /**
     * JUnit builds a new test instance for each test, so this characteristic and the descriptor
     * connected() adds to it start fresh each time; tests set its value directly to control what
     * the shadow GATT serves.
     */
    private val characteristic = BluetoothGattCharacteristic(
        UUID.fromString(normalizeUuid("2A37")),
        BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    /**
     * The short UUIDs are passed as given; the tests expect them to match the full UUIDs the GATT
     * holds.
     */
    private val ref = UTSJSONObject("serviceUuid" to "180D", "characteristicUuid" to "2A37")

    /** What one (res, err) callback received. */
    private class Outcome {
        var res: Any? = null
        var err: Any? = null
        var calls = 0
        // null while err is null; any err that is not a BleFail would fail the cast.
        val code: Number? get() = (err as BleFail?)?.errCode
    }

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        UTSAndroid.attach(app, activity)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        UtsSdkModulesBinBluetoothAutoRegister.registerMethods()
    }

    /**
     * The module name is fixed and params are copied into an array in order, so for instance
     * methods the peripheral or scanner comes first.
     */
    private fun call(methodId: Number, vararg params: Any?): Any? = UTSBridge.callUTSMethod("bin-bluetooth", methodId, arrayOf(*params))

    /** An instance method's async call: receiver, then the (res, err) callback, then the arguments. */
    private fun async(methodId: Number, receiver: Any, vararg args: Any?): Outcome {
        val outcome = Outcome()
        // calls counts invocations, so tests can check that a job settled exactly once.
        val callback = { res: Any?, err: Any? -> outcome.res = res; outcome.err = err; outcome.calls++ }
        call(methodId, receiver, callback, *args)
        return outcome
    }

    /**
     * Records each invocation's arguments as a list, so it[0] is the first argument passed to the
     * callback.
     */
    private fun listener(into: MutableList<List<Any?>>) = UTSCallback { into.add(it.toList()); null }

    /**
     * Advances the main looper clock and runs tasks posted within that time, which is how scan
     * timeouts and connect timeouts fire.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Each connect attempt adds a handle, so last() is the current connection's GATT.
     */
    private fun gatt(): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /** A peripheral connected through the bridge, whose GATT serves 180D with 2A37 and its CCCD. */
    private fun connected(): Any {
        val peripheral = call(4, address)!!
        val connect = async(8, peripheral)
        // The connect job stays pending until the shadow reports the connection.
        shadowOf(gatt()).notifyConnection(address)
        assertEquals(1, connect.calls)
        assertNull(connect.err)
        val service = BluetoothGattService(UUID.fromString(normalizeUuid("180D")), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCCD_UUID), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(characteristic)
        // The service is added after connecting, so it only appears once a discovery runs.
        shadowOf(gatt()).addDiscoverableService(service)
        return peripheral
    }

    /** Stands in for a device that has not answered yet; the test answers through the callback returned. */
    private fun holdGattCallbacks(): BluetoothGattCallback {
        val callback = shadowOf(gatt()).gattCallback
        // An empty callback swallows the shadow's answers; the saved real callback is what the
        // test calls to answer later.
        shadowOf(gatt()).setGattCallback(object : BluetoothGattCallback() {})
        return callback
    }

    private fun scanResult(name: String, address: String, vararg extra: Int): ScanResult {
        // The first AD field holds the name, with a length byte counting the type byte plus the
        // name.
        val nameField = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // The second field lists 16-bit UUID 180D, low byte first; extra bytes are appended raw as
        // further AD fields.
        val record = nameField + byteArrayOf(3, 0x03, 0x0d, 0x18) + ByteArray(extra.size) { extra[it].toByte() }
        // RSSI -60 and timestamp 0 are arbitrary.
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0)
    }

    // ---- one test per job ----

    @Test
    fun openAdapterAsksToEnableThenChecksPermissions() {
        // With the adapter off, each call asks for ACTION_REQUEST_ENABLE through the activity, and
        // the loop answers the first OK and the second CANCELED.
        shadowOf(adapter).setEnabled(false)
        val outcomes = (0..1).map { Outcome() }
        for ((answer, outcome) in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED).zip(outcomes)) {
            call(1, { res: Any?, err: Any? -> outcome.res = res; outcome.err = err })
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
            // The answer is sent back under the request code the module used.
            UTSAndroid.dispatchActivityResult(request.requestCode, answer, null)
        }
        assertEquals(true, outcomes[0].res)
        // A refusal resolves with false and no error rather than rejecting.
        assertEquals(false, outcomes[1].res)
        assertNull(outcomes[1].err)
    }

    @Test
    fun closeAdapterVoidsTheRunningScansTimeout() {
        val ends = mutableListOf<List<Any?>>()
        val scanner = call(3)!!
        call(5, scanner, UTSJSONObject("services" to _uA<String>(), "onAdvertisement" to listener(mutableListOf()), "timeout" to 500, "onEnd" to listener(ends)))
        // Closing returns Unit and the check after 500 ms shows the scan's pending timeout never
        // fires onEnd.
        assertEquals(Unit, call(2))
        idle(500)
        assertTrue(ends.isEmpty())
    }

    @Test
    fun scanFiltersReportsAndEndsOnTimeout() {
        val adverts = mutableListOf<List<Any?>>()
        val ends = mutableListOf<List<Any?>>()
        val scanner = call(3)!!
        // The filter uses both the service list and a name prefix.
        call(5, scanner, UTSJSONObject("services" to _uA("180D"), "namePrefix" to "ZYR", "onAdvertisement" to listener(adverts), "timeout" to 1000, "onEnd" to listener(ends)))
        val scan = shadowOf(adapter.bluetoothLeScanner).activeScans.single()
        assertEquals(normalizeUuid("180D"), scan.scanFilters().single().serviceUuid.toString())
        val callback = scan.scanCallback()!!
        // The appended field has length 5 and type 0xff, and the test expects its four payload
        // bytes back as advertisData "3412abcd".
        callback.onScanResult(1, scanResult("ZYR-1", address, 5, 0xff, 0x34, 0x12, 0xab, 0xcd))
        callback.onScanResult(1, scanResult("ZYR-1", address))
        callback.onScanResult(1, scanResult("Other", "00:11:22:33:AA:CC"))
        callback.onScanResult(1, scanResult("ZYR-2", "00:11:22:33:AA:DD"))
        val first = adverts.map { it[0] as Advertisement }
        // The repeated address and the name without the prefix are not reported, so only two of
        // the four results arrive.
        assertEquals(listOf(address, "00:11:22:33:AA:DD"), first.map { it.deviceId })
        assertEquals("3412abcd", first[0].advertisData)
        assertNull(first[1].advertisData)
        assertEquals(listOf(normalizeUuid("180D")), first[0].serviceUuids.toList())
        idle(1000)
        assertEquals(1, ends.size)
        // At the timeout onEnd runs exactly once and the scan is stopped.
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun connectionReportsStatesAndDisconnects() {
        val states = mutableListOf<List<Any?>>()
        val peripheral = call(4, address)!!
        // Id 7 returns the address given at creation.
        assertEquals(address, call(7, peripheral))
        call(11, peripheral, listener(states))
        async(8, peripheral)
        shadowOf(gatt()).notifyConnection(address)
        assertEquals(2, call(10, peripheral))
        assertNull(async(9, peripheral).err)
        assertEquals(0, call(10, peripheral))
        // The state listener sees 1, 2 and 3 during connect and disconnect and ends on 0, while id
        // 10 reads 2 while connected and 0 after.
        assertEquals(listOf(1, 2, 3), states.take(3).map { it[0] })
        assertEquals(0, states.last()[0])
        // Connecting again before the first answer: the first ends and its handle is closed.
        val first = async(8, peripheral)
        val second = async(8, peripheral)
        // Starting a second connect settles the first at once with 9020005 and closes its handle,
        // which is second to last in the list.
        assertEquals(9020005, first.code)
        val handles = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts
        assertTrue(shadowOf(handles[handles.size - 2]).isClosed)
        shadowOf(gatt()).notifyConnection(address)
        // The connection answer settles only the second attempt.
        assertEquals(1, second.calls)
    }

    @Test
    fun discoverServicesReportsEachCharacteristicAndAsText() {
        val peripheral = connected()
        val found = mutableListOf<List<Any?>>()
        assertNull(async(12, peripheral, listener(found)).err)
        val props = characteristic.properties
        // Id 12 calls the listener once per characteristic with service UUID, characteristic UUID
        // and properties.
        assertEquals(listOf(listOf(normalizeUuid("180D"), normalizeUuid("2A37"), props)), found)
        // Id 13 gives the same data as text, each characteristic written as
        // "service,characteristic,properties;".
        assertEquals("${normalizeUuid("180D")},${normalizeUuid("2A37")},$props;", async(13, peripheral).res)
        // Both kinds pending when one discovery answers: each settles.
        val device = holdGattCallbacks()
        val plain = async(12, peripheral, listener(found))
        val text = async(13, peripheral)
        // A single discovery answer settles both pending jobs, once each.
        device.onServicesDiscovered(gatt(), 0)
        assertEquals(listOf(1, 1), listOf(plain.calls, text.calls))
        assertNull(plain.err)
    }

    @Test
    fun readGivesTheValueAsHex() {
        val peripheral = connected()
        async(13, peripheral)
        val target = call(0, "180D", "2A37") as CharacteristicRef
        // Id 0 builds a CharacteristicRef that keeps the UUID as given, without normalizing it.
        assertEquals("2A37", target.characteristicUuid)
        characteristic.value = byteArrayOf(0x01, 0x0a, -1)
        // Bytes come back as lowercase two-digit hex, so -1 becomes "ff".
        assertEquals("010aff", async(14, peripheral, ref).res)
    }

    @Test
    fun writeSendsHexAndResolves() {
        val peripheral = connected()
        async(13, peripheral)
        // The odd-length hex "a0b1c" is sent as 0a 0b 1c: a leading zero pads it, as
        // hexToBytes("abc") shows in the helper test.
        val write = async(15, peripheral, ref, "a0b1c", 0)
        assertArrayEquals(byteArrayOf(0x0a, 0x0b, 0x1c), shadowOf(gatt()).latestWrittenBytes)
        assertEquals(1, write.calls)
        assertNull(write.err)
    }

    @Test
    fun observeDeliversNotificationsUntilStopped() {
        val peripheral = connected()
        async(13, peripheral)
        shadowOf(gatt()).allowCharacteristicNotification(characteristic)
        val values = mutableListOf<List<Any?>>()
        val ready = mutableListOf<List<Any?>>()
        call(16, peripheral, ref, UTSJSONObject("onValue" to listener(values), "onSuccess" to listener(ready)))
        // onSuccess runs once, synchronously, when observation starts.
        assertEquals(1, ready.size)
        notify(byteArrayOf(0x12, 0x34))
        assertEquals(listOf(listOf<Any?>("1234")), values)
        // Id 17 returns the buffered notifications as hex; once id 18 stops observing, new data
        // still goes to the buffer but no longer to onValue.
        assertEquals("1234", call(17, peripheral))
        assertNull(async(18, peripheral, ref).err)
        notify(byteArrayOf(0x56))
        assertEquals(1, values.size)
        assertEquals("56", call(17, peripheral))
    }

    private fun notify(bytes: ByteArray) {
        characteristic.value = bytes
        // Uses the callback form that receives the bytes directly, after setting the
        // characteristic's value as well.
        shadowOf(gatt()).gattCallback.onCharacteristicChanged(gatt(), characteristic, bytes)
    }

    @Test
    fun linkCallsResolveFromTheirCallbacks() {
        val peripheral = connected()
        shadowOf(gatt()).setRssi(-42)
        // Results come back as Doubles: the RSSI from the shadow, the MTU that was asked for, and
        // the PHY mask for argument 2.
        assertEquals(-42.0, async(19, peripheral).res)
        assertEquals(185.0, async(20, peripheral, 185).res)
        assertEquals(BluetoothDevice.PHY_LE_2M_MASK.toDouble(), async(21, peripheral, 2).res)
        assertEquals(2.0, call(22, peripheral))
        assertEquals(true, async(23, peripheral, 1).res)
        shadowOf(gatt()).setRequestConnectionPriorityResult(false)
        // The priority job resolves with whatever the GATT's request call returned, false
        // included.
        assertEquals(false, async(23, peripheral, 1).res)
    }

    // ---- the rules the jobs rest on ----

    @Test
    fun scanErrorsAndStopScan() {
        val errors = mutableListOf<List<Any?>>()
        val ends = mutableListOf<List<Any?>>()
        val options = UTSJSONObject("services" to _uA<String>(), "onAdvertisement" to listener(mutableListOf()), "onError" to listener(errors), "timeout" to 500, "onEnd" to listener(ends))
        val scanner = call(3)!!
        call(5, scanner, options)
        // A second start on a running scan raises no onError, since errors ends up with only the
        // two entries below.
        call(5, scanner, options)
        call(6, scanner)
        idle(500)
        // Stopping cancels the timeout: no onEnd after 500 ms and no active scan left.
        assertTrue(ends.isEmpty())
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        shadowOf(adapter).setEnabled(false)
        call(5, scanner, options)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // The adapter is still off here, yet the expected code changes to 9020002, so permission
        // is checked before the adapter state.
        call(5, scanner, options)
        assertEquals(listOf(9020001, 9020002), errors.map { (it[0] as BleFail).errCode })
    }

    @Test
    fun connectFailsWithoutPermissionAdapterOrAnswer() {
        val peripheral = call(4, address)!!
        val timeout = async(8, peripheral)
        // With no connection answer, the connect job fails with 9020004 once 30 seconds pass.
        idle(30_000)
        assertEquals(9020004, timeout.code)
        shadowOf(adapter).setEnabled(false)
        assertEquals(9020001, async(8, peripheral).code)
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // As with scanning, missing permission is reported even though the adapter is also off.
        assertEquals(9020002, async(8, peripheral).code)
    }

    @Test
    fun disconnectRejectsEverythingPending() {
        val peripheral = connected()
        async(13, peripheral)
        holdGattCallbacks()
        val read = async(14, peripheral, ref)
        val write = async(15, peripheral, ref, "01", 0)
        // Disconnecting settles the read and the write that were still waiting, both with 9020005.
        async(9, peripheral)
        assertEquals(9020005, read.code)
        assertEquals(9020005, write.code)
    }

    @Test
    fun unknownCharacteristicIsRejected() {
        val peripheral = connected()
        async(13, peripheral)
        val other = UTSJSONObject("serviceUuid" to "180D", "characteristicUuid" to "2A38")
        // 2A38 was never discovered, so both read and write reject it with 9020006.
        assertEquals(9020006, async(14, peripheral, other).code)
        assertEquals(9020006, async(15, peripheral, other, "01", 0).code)
    }

    @Test
    fun writeWindowKeepsEightInFlight() {
        val peripheral = connected()
        async(13, peripheral)
        val device = holdGattCallbacks()
        val writes = (1..10).map { async(15, peripheral, ref, "%02x".format(it), 0) }
        // Ten writes are issued but the last bytes sent are 08: eight go out and the ninth and
        // tenth wait.
        assertArrayEquals(byteArrayOf(8), shadowOf(gatt()).latestWrittenBytes)
        device.onCharacteristicWrite(gatt(), characteristic, 0)
        assertEquals(1, writes[0].calls)
        // One successful answer settles the first write and sends the ninth.
        assertArrayEquals(byteArrayOf(9), shadowOf(gatt()).latestWrittenBytes)
        device.onCharacteristicWrite(gatt(), characteristic, 133)
        // A failing status (133) rejects all nine remaining writes with 9020008, the still-queued
        // tenth included.
        assertEquals(List(9) { 9020008 }, writes.drop(1).map { it.code })
    }

    @Test
    fun notificationsBufferUpToTheCapUntilDrained() {
        val peripheral = connected()
        async(13, peripheral)
        // No observer: data is buffered all the same, until it reaches 16384 hex characters.
        repeat(10) { notify(ByteArray(1000)) }
        assertEquals(18000, (call(17, peripheral) as String).length)
        // Reading drains the buffer, so the next read is empty.
        assertEquals("", call(17, peripheral))
    }

    @Test
    fun helpersNormalizeUuidsAndPadOddHex() {
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb", normalizeUuid("180D"))
        assertEquals("12345678-0000-1000-8000-00805f9b34fb", normalizeUuid("12345678"))
        // Only 4 and 8 digit forms are expanded into full UUIDs; other lengths are just
        // lowercased.
        assertEquals("abc", normalizeUuid("ABC"))
        assertArrayEquals(byteArrayOf(0x0a, 0xbc.toByte()), hexToBytes("abc"))
    }

    @Test
    fun registerRejectsWrongCountsAndUnknownIds() {
        // The bridge throws a UTSError with these exact messages for a wrong parameter count and
        // for an id it does not know.
        for ((methodId, message) in listOf(4 to "createPeripheral parameters length error, got 0 parameters", 24 to "methodId 24 not found in module bin-bluetooth")) {
            try {
                call(methodId)
                fail(message)
            } catch (e: UTSError) {
                assertEquals(message, e.message)
            }
        }
    }
}
