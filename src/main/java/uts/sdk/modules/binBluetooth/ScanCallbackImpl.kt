/*
 * Filters Android scan results and forwards each accepted one as an Advertisement, and forwards
 * scan failures as a BleFailImpl error. Every raw hit is logged and counted first. The name-prefix
 * filter runs next, then the per-instance address de-duplication. Delivery of both advertisements
 * and errors goes through runOnMain.
 */
package uts.sdk.modules.binBluetooth

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Log

import io.dcloud.uts.Set
import io.dcloud.uts.UTSArray
import io.dcloud.uts.plus

open class ScanCallbackImpl : ScanCallback {
	// 待上报的广播回调
	private val onAdv: (adv: Advertisement) -> Unit
	// 非 null 时丢弃设备名不以此为前缀的设备
	private val namePrefix: String?
	// false 时按设备地址去重
	private val allowDuplicates: Boolean
	// 待上报的失败回调
	private val onErr: (BleFailImpl) -> Unit
	/**
	 * Addresses already reported; filled only when duplicates are disallowed and never cleared, so
	 * de-duplication lasts for this instance's lifetime.
	 */
	private val seen: Set<String> = Set<String>()
	// 原始扫描计数（过滤前），用于调试
	private var rawCount: Number = 0

	constructor(
		onAdv: (adv: Advertisement) -> Unit,
		namePrefix: String?,
		allowDuplicates: Boolean,
		onErr: (BleFailImpl) -> Unit
	) : super() {
		this.onAdv = onAdv
		this.namePrefix = namePrefix
		this.allowDuplicates = allowDuplicates
		this.onErr = onErr
	}

	override fun onScanResult(_callbackType: Int, result: ScanResult) {
		// scanRecord 可能为空
		val device = result.getDevice()
		val scanRecord = result.getScanRecord()
		val name: String? = scanRecord?.getDeviceName()
		rawCount = rawCount + 1
		// Counts and logs before any filtering, so rejected devices appear here too.
		Log.i("ZYR50BLE", "scanRaw #" + rawCount.toInt().toString(10) + " " + device.getAddress() + " name=" + (name ?: "") + " rssi=" + result.getRssi().toString())
		// 按设备名前缀过滤
		if (this.namePrefix != null) {
			// The name comes only from the advertisement, so an unnamed advertisement is dropped
			// whenever a prefix is set; the match is case-sensitive.
			if (name == null || !name.startsWith(this.namePrefix)) {
				return
			}
		}
		val deviceId = device.getAddress()
		// De-duplication runs after the prefix check, so a device rejected for its name is not
		// recorded and can still pass later.
		if (!this.allowDuplicates) {
			if (this.seen.has(deviceId)) {
				return
			}
			this.seen.add(deviceId)
		}
		val rawUuids = UTSArray<String>()
		val parcelUuids = if (scanRecord != null) scanRecord.getServiceUuids() else null
		if (parcelUuids != null) {
			parcelUuids.forEach { pu ->
				rawUuids.push(pu.toString())
			}
		}
		val adv = Advertisement(
			deviceId,
			name,
			result.getRssi(),
			rawUuids,
			parseManufacturerData(scanRecord)
		)
		runOnMain {
			this.onAdv(adv)
		}
	}

	override fun onScanFailed(errorCode: Int) {
		runOnMain {
			// Reported under code 9020003, with Android's error code kept in the message.
			this.onErr(BleFailImpl(9020003, "scan failed code=" + errorCode.toString()))
		}
	}
}
