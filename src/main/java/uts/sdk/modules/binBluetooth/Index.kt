/*
 * Module-level support for the Android BLE transport: an error-code table, connection-state
 * constants, UUID and hex conversions, parsing of raw advertisement bytes, and adapter, permission
 * and factory entry points. openAdapter resolves true only once the adapter is enabled and the
 * runtime Bluetooth permissions are granted. When the adapter is off, it first shows the system
 * enable dialog and continues from the activity result tagged REQUEST_ENABLE_BT. Every failure
 * path resolves false rather than rejecting. runOnMain is the shared way to move callbacks onto
 * the UI thread when an Activity exists.
 */
package uts.sdk.modules.binBluetooth

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.content.Context
import android.content.Intent
import android.os.Build

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.parseInt
import io.dcloud.uts.plus
import io.dcloud.uts.toLowerCase

// 统一错误类型常量
val UniErrorSubject: String = "bin-bluetooth"

/**
 * Numeric error codes mapped to user-facing messages; ScanCallbackImpl reports scan failures with
 * 9020003.
 */
val BleErrors: Map<Number, String> = Map<Number, String>(
	_uA(
		_uA(9020001, "蓝牙未开启或适配器不可用"),
		_uA(9020002, "蓝牙相关权限被拒绝"),
		_uA(9020003, "扫描失败"),
		_uA(9020004, "连接失败或连接超时"),
		_uA(9020005, "设备已断开连接"),
		_uA(9020006, "服务或特征未找到"),
		_uA(9020007, "读取特征值失败"),
		_uA(9020008, "写入特征值失败"),
		_uA(9020009, "订阅通知失败"),
		_uA(9020010, "参数错误")
	)
)

// 连接状态（onStateChange 回调上报的 state）
val BLE_STATE_DISCONNECTED: Number = 0
val BLE_STATE_CONNECTING: Number = 1
val BLE_STATE_CONNECTED: Number = 2
val BLE_STATE_DISCONNECTING: Number = 3
// ── Android BLE GATT 传输层（实现 IScanner / IPeripheral 接口）──────────────────

// CCCD descriptor UUID：订阅 notify/indicate 时需写入的描述符
val CCCD_UUID: String = "00002902-0000-1000-8000-00805f9b34fb"

// 扫描代次，closeAdapter 时递增
var scanGeneration: Number = 0

// 将 16 位 / 32 位短 UUID 展开为 128 位标准形式
fun normalizeUuid(uuid: String): String {
	// Only the length decides: "180D" becomes "0000180d-0000-1000-8000-00805f9b34fb", an
	// 8-character UUID gets just the suffix, and any other length comes back lowercased but
	// otherwise unchanged.
	val lower = uuid.toLowerCase()
	if (lower.length == 4) {
		return "0000" + lower + "-0000-1000-8000-00805f9b34fb"
	}
	return if (lower.length == 8) lower + "-0000-1000-8000-00805f9b34fb" else lower
}

fun bytesToHex(bytes: ByteArray): String {
	var hex = ""
	for (i in 0 until bytes.size) {
		// Masking with 0xff makes the byte unsigned, so -1 gives "ff" and 10 gives "a", which is
		// then padded to "0a"; output is lowercase and an empty array yields "".
		val part = (bytes[i].toInt() and 0xff).toString(16)
		if (part.length < 2) {
			hex = hex + "0"
		}
		hex = hex + part
	}
	return hex
}

// 奇数长度时在前面补 "0"
fun hexToBytes(hex: String): ByteArray {
	var text = hex
	// Example: "abc" becomes "0abc", then bytes 0x0a and 0xbc.
	if (text.length % 2 != 0) {
		text = "0" + text
	}
	val byteCount = text.length / 2
	val bytes = ByteArray(byteCount)
	for (i in 0 until byteCount) {
		val value = parseInt(text.substring(i * 2, i * 2 + 2), 16)
		bytes[i] = value.toInt().toByte()
	}
	return bytes
}

// 从广播原始数据中取出厂商自定义数据（AD type 0xFF），以十六进制返回
fun parseManufacturerData(record: ScanRecord?): String? {
	if (record == null) {
		return null
	}
	val bytes = record.getBytes()
	if (bytes == null) {
		return null
	}
	val length = bytes.size
	var offset = 0
	while (offset < length) {
		// Each AD field is a length byte followed by that many bytes (type plus data), so the next
		// field starts at offset+fieldLength+1. The scan stops at a zero length or a field whose
		// last byte would fall outside the array.
		val fieldLength = bytes[offset].toInt() and 0xff
		if (fieldLength == 0 || offset + fieldLength >= length) {
			break
		}
		// Only the first manufacturer field is returned, without its length and type bytes. For
		// example, [3, 0xFF, 0x4c, 0x00] yields "4c00".
		if ((bytes[offset + 1].toInt() and 0xff) == ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA) {
			var hex = ""
			for (i in (offset + 2)..(offset + fieldLength)) {
				val part = (bytes[i].toInt() and 0xff).toString(16)
				if (part.length < 2) {
					hex = hex + "0"
				}
				hex = hex + part
			}
			return hex
		}
		offset = offset + fieldLength + 1
	}
	return null
}

fun characteristicOf(serviceUuid: String, characteristicUuid: String): CharacteristicRef {
	return CharacteristicRef(serviceUuid, characteristicUuid)
}

fun getAdapter(): BluetoothAdapter? {
	val context = UTSAndroid.getAppContext()
	if (context == null) {
		return null
	}
	val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
	return manager.getAdapter()
}

val REQUEST_ENABLE_BT: Int = 10001

fun requestBlePermission(resolve: (granted: Boolean) -> Unit) {
	// Android 12 and later use the dedicated scan/connect permissions; older versions need fine
	// location for BLE scanning.
	val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		_uA("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
	else
		_uA("android.permission.ACCESS_FINE_LOCATION")
	val activity = UTSAndroid.getUniActivity()
	if (activity == null) {
		resolve(false)
		return
	}
	// If permission is already granted, this resolves at once without prompting; a denial or a
	// thrown exception resolves false.
	if (UTSAndroid.checkSystemPermissionGranted(activity, permissions)) {
		resolve(true)
		return
	}
	try {
		UTSAndroid.requestSystemPermission(activity, permissions, { allRight, _ ->
			resolve(allRight)
		}, { _, _ ->
			resolve(false)
		})
	} catch (e: Throwable) {
		resolve(false)
	}
}

val openAdapter: () -> UTSPromise<Boolean> = fun(): UTSPromise<Boolean> {
	return UTSPromise<Boolean> { resolve, _ ->
		val adapter = getAdapter()
		if (adapter == null) {
			resolve(false)
			return@UTSPromise
		}
		if (!adapter.isEnabled()) {
			val activity = UTSAndroid.getUniActivity()
			if (activity == null) {
				resolve(false)
				return@UTSPromise
			}
			// Declared before it is assigned so the lambda can unregister itself.
			var cb: ((requestCode: Int, resultCode: Int, data: Intent?) -> Unit)? = null
			cb = { requestCode, resultCode, _ ->
				if (requestCode == REQUEST_ENABLE_BT) {
					UTSAndroid.offAppActivityResult(cb!!)
					// Even after the user enables Bluetooth, permissions must still be granted
					// before this resolves true.
					if (resultCode == Activity.RESULT_OK) {
						requestBlePermission(resolve)
					} else {
						resolve(false)
					}
				}
			}
			UTSAndroid.onAppActivityResult(cb!!)
			try {
				activity.startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT)
			} catch (_: Throwable) {
				// If the dialog cannot be launched, the listener is removed so it does not linger.
				UTSAndroid.offAppActivityResult(cb!!)
				resolve(false)
			}
			return@UTSPromise
		}
		requestBlePermission(resolve)
	}
}

val closeAdapter: () -> Unit = fun() {
	// Only the generation counter changes; no adapter or scan state is touched here.
	scanGeneration = scanGeneration + 1
}

// 可靠写通道在途窗口
val WRITE_MAX_INFLIGHT: Number = 8

// ── 工厂函数 ────────────────────────────────────────────────────────────────

val createScanner: () -> IScanner = fun(): IScanner {
	return AndroidScanner()
}

val createPeripheral: (deviceId: String) -> IPeripheral = fun(deviceId: String): IPeripheral {
	return AndroidPeripheral(deviceId)
}

// ── 辅助：在主线程执行 ────────────────────────────────────────────────────────

// 有 Activity 时切到 UI 线程执行，否则直接在当前线程执行
fun runOnMain(action: () -> Unit) {
	val activity = UTSAndroid.getUniActivity()
	if (activity != null) {
		// runOnUiThread runs the action at once if already on the UI thread, otherwise it posts
		// it; without an Activity the action runs synchronously on the caller's thread.
		activity.runOnUiThread {
			action()
		}
		return
	}
	action()
}
