/*
 * Wraps one Android BluetoothGatt connection behind promise-style calls. Each request stores a
 * resolver, either in a single field or in a map keyed by the normalized characteristic UUID, and
 * then starts a GATT operation. The matching _on* entry point, called by GattCallbackImpl, hops to
 * the main thread through runOnMain, takes that resolver out and settles it. Writes to a
 * characteristic go through a WriteSlot queue, windowed by its issueAt and ackAt counters. Any
 * disconnect, whether requested, timed out or reported by the stack, ends in rejectAllPending,
 * which rejects every stored resolver and empties the maps and the notify buffer.
 */
package uts.sdk.modules.binBluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.os.Build
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.setTimeout
import io.dcloud.uts.wrapUTSPromise
import java.util.UUID

/**
 * IPeripheral 的 Android 实现（UTS-over-Kotlin）。一个 GATT 连接 = 一个实例。
 *
 * 纪律：
 *  - 零 org/json：入参 hex / 解析出口 hex / drain 都是 String。
 *  - 一切 BluetoothGattCallback 回调先到这里，再切回主线程 (runOnMain) 改状态、
 *    forward 给上层闭包。
 *
 * 常见坑：
 *  1. 同一特征的 read / notify / write 各用独立回调，别混用 pending——按 char uuid 建索引。
 *  2. write 串行化：每个特征一条队列，按滑窗发出（见 pumpWrite）。
 *  3. notify 描述符写入也走异步回调，要等 onDescriptorWrite 再 resolve。
 *  4. 连接可能中途断开 → 设状态 + 拒绝所有 pending。
 */
open class AndroidPeripheral : IPeripheral {

	/**
	 * Passed to getRemoteDevice in connect; a value the adapter refuses makes connect reject with
	 * 9020010.
	 */
	override lateinit var deviceId: String
	/**
	 * Null whenever there is no connection or connection attempt; each operation checks it first
	 * and fails with 9020005 when it is null.
	 */
	private var gatt: BluetoothGatt? = null

	/**
	 * Changed only through setState, so the listener sees every transition.
	 */
	private var state: Number = BLE_STATE_DISCONNECTED
	/**
	 * A single listener; a later onStateChange replaces the earlier one.
	 */
	private var stateCb: ((Number) -> Unit)? = null

	/**
	 * Settled once, by the state callback, the timeout or cleanup; each path nulls the field
	 * before settling, so no other path can settle it again.
	 */
	private var pendingConnect: VoidResolver? = null
	/**
	 * Both discover variants can wait at the same time; one onServicesDiscovered settles both.
	 */
	private var pendingDiscover: VoidResolver? = null
	private var pendingDiscoverText: BufferResolver? = null
	/**
	 * Per-characteristic callback of discoverServices; it is cleared when each discovery result
	 * arrives.
	 */
	private var discoverOnChar: ((String, String, Number) -> Unit)? = null
	/**
	 * One RSSI request is tracked; a second call before the callback replaces the stored resolver.
	 */
	private var pendingRssi: NumberResolver? = null
	/**
	 * One MTU request is tracked, replaced in the same way as pendingRssi.
	 */
	private var pendingMtu: NumberResolver? = null
	// 由 onPhyUpdate 回填。
	private var phyTx = 0
	private var phyRx = 0

	/**
	 * One pending read per characteristic key; a second read on the same characteristic before the
	 * callback replaces the first entry.
	 */
	private var pendingRead: Map<String, BufferResolver> = Map()

	// 每个特征一条写队列（见 pumpWrite）。
	private var writes: Map<String, WriteSlot> = Map()
	/**
	 * Shared by observe and stopObserve under the same characteristic key and settled in
	 * _onDescriptorWrite.
	 */
	private var pendingDescWrite: Map<String, VoidResolver> = Map()
	/**
	 * Each notification's hex goes to the observer for its characteristic; entries are removed by
	 * stopObserve and cleared on disconnect.
	 */
	private var observers: Map<String, (String) -> Unit> = Map()
	// notify 数据缓冲，由 drainNotifications 取走。
	private var notifyBuf: String = ""

	/**
	 * -1 means no timer is armed; clearConnectTimer sets it back to -1, so each timer is cleared
	 * at most once.
	 */
	private var connectTimer: Number = -1

	constructor(deviceId: String) {
		this.deviceId = deviceId
	}

	/**
	 * The state is stored synchronously, but the listener runs later on the main thread through
	 * runOnMain.
	 */
	private fun setState(s: Number) {
		state = s
		val cb = stateCb
		if (cb != null) runOnMain { cb.invoke(s) }
	}

	override fun getState(): Number = state
	override fun onStateChange(cb: (Number) -> Unit) { stateCb = cb }

	// ---------------- connect / disconnect ----------------

	override fun connect(): UTSPromise<Unit> = wrapUTSPromise(suspend w@{
		// 先申请蓝牙权限，未授予则直接失败。
		val granted = await(UTSPromise<Boolean> { resolve, _ -> requestBlePermission(resolve) })
		// Permission is checked before the adapter is touched; a denial fails with 9020002 and
		// leaves the state unchanged.
		if (!granted) throw BleFailImpl(9020002)
		return@w await(UTSPromise<Boolean> { resolve, reject ->
			val ad = getAdapter()
			// A missing or disabled adapter rejects before any state change or GATT call.
			if (ad == null || !ad.isEnabled) { reject(BleFailImpl(9020001)); return@UTSPromise }
			val dev: BluetoothDevice
			try { dev = ad.getRemoteDevice(deviceId) } catch (e: Throwable) {
				reject(BleFailImpl(9020010, "invalid deviceId")); return@UTSPromise
			}
			// A connect that is still pending is ended first, so its GATT handle and timer are not lost.
			if (pendingConnect != null) { gatt?.close(); gatt = null; cleanup() }
			// Stored before connectGatt so that the state callback and the timer can find it.
			pendingConnect = VoidResolver(resolve, reject)
			setState(BLE_STATE_CONNECTING)
			// autoConnect=false：立即直连。
			gatt = dev.connectGatt(UTSAndroid.getAppContext()!!, false, GattCallbackImpl(this))
			// 连接超时 30s。
			connectTimer = setTimeout({
				// The timer acts only if the connect is still pending; a connect that already
				// succeeded or failed has nulled pendingConnect, and _onConnectionStateChange also
				// cancels the timer.
				val pr = pendingConnect
				if (pr != null) {
					pendingConnect = null
					val g = gatt
					if (g != null) {
						// The handle is closed and nulled, so later calls reject with 9020005
						// instead of using it.
						g.disconnect(); g.close(); gatt = null
					}
					setState(BLE_STATE_DISCONNECTED)
					pr.reject(BleFailImpl(9020004, "connect timeout"))
				}
			}, 30000)
		})
	}) as UTSPromise<Unit>

	private fun clearConnectTimer() {
		// numberEquals is used because connectTimer is a Number, not an Int.
		if (!numberEquals(connectTimer, -1)) { clearTimeout(connectTimer); connectTimer = -1 }
	}

	/**
	 * DISCONNECTED is reported at once, without waiting for onConnectionStateChange; with no gatt
	 * it still runs cleanup, so a pending connect or request is rejected.
	 */
	override fun disconnect(): UTSPromise<Unit> = wrapUTSPromise(suspend w@{
		val g = gatt
		if (g == null) { cleanup(); setState(BLE_STATE_DISCONNECTED); return@w }
		setState(BLE_STATE_DISCONNECTING)
		g.disconnect()
		g.close()
		gatt = null
		cleanup()
		setState(BLE_STATE_DISCONNECTED)
	})

	/**
	 * Rejects a pending connect with 9020005 and then every other pending request; used by
	 * disconnect and by connect when it replaces an earlier attempt.
	 */
	private fun cleanup() {
		clearConnectTimer()
		val pr = pendingConnect
		pendingConnect = null
		pr?.reject(BleFailImpl(9020005))
		rejectAllPending()
	}

	// ---------------- discover ----------------

	override fun discoverServices(onCharacteristic: (String, String, Number) -> Unit): UTSPromise<Unit> {
		return wrapUTSPromise(suspend w@{
			return@w await(UTSPromise<Boolean> { resolve, reject ->
				val g = gatt
				if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
				// Replaced on each call; only the latest discoverServices callback receives
				// characteristics.
				discoverOnChar = onCharacteristic
				pendingDiscover = VoidResolver(resolve, reject)
				// Success or failure arrives only through _onServicesDiscovered, which settles
				// this promise.
				val ok = g.discoverServices()
				android.util.Log.i("ZYR50BLE", "discoverServices() ret=$ok")
				// 返回值只记日志，不据此 reject；结果由 onServicesDiscovered 给出。
			})
		}) as UTSPromise<Unit>
	}

	/**
	 * 走 discover，但不逐条回调，而是把所有 service/characteristic 编成分隔符文本
	 * （"svc,chr,prop;"），一次 resolve 返回。
	 */
	override fun discoverServicesText(): UTSPromise<String> {
		return wrapUTSPromise(suspend w@{
			return@w await(UTSPromise<String> { resolve, reject ->
				val g = gatt
				if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
				// Settled by the same _onServicesDiscovered as discoverServices, so a call of each
				// can share one discovery.
				pendingDiscoverText = BufferResolver(resolve, reject)
				val ok = g.discoverServices()
				android.util.Log.i("ZYR50BLE", "discoverServicesText() ret=$ok")
			})
		})
	}

	// ---------------- read / write ----------------

	private fun findCharacteristic(target: CharacteristicRef): BluetoothGattCharacteristic? {
		// Returns null when there is no gatt, a UUID does not parse, or the service or
		// characteristic is absent; callers check gatt first and map the other cases to 9020006.
		val g = gatt ?: return null
		val sUuid: UUID
		val cUuid: UUID
		try {
			sUuid = UUID.fromString(normalizeUuid(target.serviceUuid))
			cUuid = UUID.fromString(normalizeUuid(target.characteristicUuid))
		} catch (e: Throwable) { return null }
		val svc = g.getService(sUuid) ?: return null
		return svc.getCharacteristic(cUuid)
	}

	override fun read(target: CharacteristicRef): UTSPromise<String> {
		return UTSPromise<String>({ resolve, reject ->
			val g = gatt
			if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
			val ch = findCharacteristic(target)
			if (ch == null) { reject(BleFailImpl(9020006)); return@UTSPromise }
			// The same normalizeUuid is applied to the UUID in the callback, so the keys match.
			val key = normalizeUuid(target.characteristicUuid)
			// Stored before readCharacteristic, so the entry is in place whenever the callback
			// runs.
			pendingRead.set(key, BufferResolver(resolve, reject))
			val ok = g.readCharacteristic(ch)
			// A false return means no callback will come, so the entry is removed before
			// rejecting.
			if (!ok) {
				pendingRead.delete(key)
				reject(BleFailImpl(9020007, "readCharacteristic returned false"))
			}
		})
	}

	// API 33 起 writeCharacteristic 改新签名（byte[] 入参、返回 int 状态码）。
	@Suppress("DEPRECATION")
	private fun writeCharCompat(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, writeType: Int): Boolean {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// The newer call returns a status code; comparing it with SUCCESS gives the same
			// Boolean as the older path.
			g.writeCharacteristic(ch, value, writeType) == BluetoothStatusCodes.SUCCESS
		} else {
			// The older call reads write type and value from the characteristic object, so both
			// are set on it first.
			ch.writeType = writeType
			ch.value = value
			g.writeCharacteristic(ch)
		}
	}

	// API 33 起 writeDescriptor 同样改新签名。
	@Suppress("DEPRECATION")
	private fun writeDescCompat(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean {
		return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			g.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
		} else {
			descriptor.value = value
			g.writeDescriptor(descriptor)
		}
	}

	override fun write(target: CharacteristicRef, value: String, wtype: Number): UTSPromise<Unit> {
		return wrapUTSPromise(suspend w@{
			return@w await(UTSPromise<Boolean> { resolve, reject ->
				val g = gatt
				if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
				val ch = findCharacteristic(target)
				if (ch == null) { reject(BleFailImpl(9020006)); return@UTSPromise }

				// wtype 1 selects write without response; any other number selects the default
				// write with response.
				val type = if (numberEquals(wtype, 1)) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
				val key = normalizeUuid(target.characteristicUuid)
				var slot = writes.get(key)
				if (slot == null) {
					// A slot is created lazily per characteristic, with both counters at 0.
					slot = WriteSlot(g, ch, type, UTSArray<WriteReq>(), 0, 0)
					writes.set(key, slot)
				}
				// Refreshed on every call, so requests still queued are sent with the handle,
				// characteristic and write type of the latest write call.
				slot.g = g
				slot.ch = ch
				slot.writeType = type
				// Appended to the queue; pumpWrite sends it now if the window has room, otherwise
				// after an ack frees a place.
				slot.reqs.push(WriteReq(value, resolve, reject))
				pumpWrite(slot)
			})
		}) as UTSPromise<Unit>
	}

	/**
	 * 滑窗 pump：同一特征同时最多 WRITE_MAX_INFLIGHT 个在途（issueAt-ackAt），
	 * onCharacteristicWrite 回来才释放名额继续 pump。
	 */
	private fun pumpWrite(slot: WriteSlot) {
		// reqs[ackAt, issueAt) are in flight and reqs[issueAt, length) wait; acked entries stay in
		// the array. With issueAt 5 and ackAt 3, two are in flight, and the loop sends more only
		// while 2 < WRITE_MAX_INFLIGHT.
		while (slot.issueAt < slot.reqs.length && (slot.issueAt - slot.ackAt) < WRITE_MAX_INFLIGHT) {
			val req = slot.reqs[slot.issueAt]
			// Counted as in flight before the call, since its ack may arrive before the call returns.
			slot.issueAt++
			val ok = try {
				writeCharCompat(slot.g, slot.ch, hexToBytes(req.hex), slot.writeType)
			} catch (e: Throwable) {
				val s = e.toString(); android.util.Log.i("ZYR50BLE", "writeCharacteristic throw $s")
				// A thrown write rejects every unacknowledged request, the in-flight ones
				// included.
				failWrites(slot, BleFailImpl(9020008, "writeCharacteristic throw: $s"))
				return
			}
			if (ok) {
				// Keeps filling the window until it is full or the queue is empty.
				continue
			} else if (numberEquals(slot.issueAt - 1, slot.ackAt)) {
				// 没在途且写不进去 → 没有 callback 会来 ack，整队列直接拒绝（否则永久卡死）。
				failWrites(slot, BleFailImpl(9020008, "writeCharacteristic failed"))
				return
			} else {
				// Rolled back so this request is sent again by the pumpWrite that the next ack
				// triggers. With ackAt 2, the ++ makes issueAt 4; 3 ≠ 2, so issueAt returns to 3
				// and waits.
				slot.issueAt = slot.issueAt - 1
				break  // 有在途，等 callback 再 pump
			}
		}
	}

	/**
	 * Rejects reqs[ackAt, length) in order, the in-flight ones included, and leaves both counters
	 * at length. With ackAt 2 and six requests, entries 2 to 5 are rejected and both counters
	 * become 6, so late acks for them fail the stray check in _onCharacteristicWrite.
	 */
	private fun failWrites(slot: WriteSlot, e: Any) {
		while (slot.ackAt < slot.reqs.length) {
			val req = slot.reqs[slot.ackAt]
			slot.ackAt++
			req.reject(e)
		}
		slot.issueAt = slot.ackAt
	}

	// ---------------- notify ----------------

	override fun observe(target: CharacteristicRef, options: BleObserveOptions) {
		val g = gatt
		// Results go to the options callbacks; there is no promise here.
		if (g == null) { options.onError?.invoke(BleFailImpl(9020005)); return }
		val ch = findCharacteristic(target)
		if (ch == null) { options.onError?.invoke(BleFailImpl(9020006)); return }
		// Local delivery is enabled first; a false return reports 9020009 before any observer is
		// stored.
		val okLocal = g.setCharacteristicNotification(ch, true)
		if (!okLocal) { options.onError?.invoke(BleFailImpl(9020009, "setCharacteristicNotification failed")); return }
		val key = normalizeUuid(target.characteristicUuid)
		// Registered before the CCCD write, so notifications that arrive right after enabling are
		// delivered.
		observers.set(key, options.onValue)
		// CCCD
		val cccd = ch.getDescriptor(UUID.fromString(CCCD_UUID))
		// With no CCCD, the local enable alone counts as success.
		if (cccd == null) { options.onSuccess?.invoke(); return }
		// Indication is chosen when the characteristic has the indicate property, otherwise
		// notification.
		val value = if ((ch.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0)
			BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
		else
			BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
		// The resolver adapts the options callbacks, so _onDescriptorWrite settles observe the
		// same way it settles a promise.
		pendingDescWrite.set(key, VoidResolver(
			{ _ -> options.onSuccess?.invoke() },
			{ e -> options.onError?.invoke(e as BleFailImpl) }
		))
		val ok = writeDescCompat(g, cccd, value)
		if (!ok) { pendingDescWrite.delete(key); options.onError?.invoke(BleFailImpl(9020009, "writeDescriptor failed")) }
	}

	override fun stopObserve(target: CharacteristicRef): UTSPromise<Unit> {
		return wrapUTSPromise(suspend w@{
			return@w await(UTSPromise<Boolean> { resolve, reject ->
				val g = gatt
				if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
				val ch = findCharacteristic(target)
				if (ch == null) { reject(BleFailImpl(9020006)); return@UTSPromise }
				val key = normalizeUuid(target.characteristicUuid)
				// Removed first; notifications that still arrive are only buffered.
				observers.delete(key)
				g.setCharacteristicNotification(ch, false)
				val cccd = ch.getDescriptor(UUID.fromString(CCCD_UUID))
				if (cccd == null) { resolve(true); return@UTSPromise }
				pendingDescWrite.set(key, VoidResolver(resolve, reject))
				val ok = writeDescCompat(g, cccd, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
				// A refused descriptor write still resolves, after local delivery has already been
				// turned off.
				if (!ok) { pendingDescWrite.delete(key); resolve(true) }
			})
		}) as UTSPromise<Unit>
	}

	// ---------------- misc ----------------

	override fun readRssi(): UTSPromise<Number> {
		return UTSPromise<Number>({ resolve, reject ->
			val g = gatt
			if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
			// Settled by _onReadRemoteRssi; cleared again if the request is refused.
			pendingRssi = NumberResolver(resolve, reject)
			val ok = g.readRemoteRssi()
			if (!ok) { pendingRssi = null; reject(BleFailImpl(9020007, "readRemoteRssi failed")) }
		})
	}

	override fun setPhy(phy: Number): UTSPromise<Number> {
		return UTSPromise<Number>({ resolve, reject ->
			val g = gatt
			if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
			// Below API level O no PHY call is made and the promise resolves with 0.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { resolve(0.0); return@UTSPromise }
			// PHY_LE_2M maps to the 2M mask, PHY_LE_CODED to the coded mask, and any other value
			// to the 1M mask; the promise resolves with the requested mask, while the negotiated
			// PHY arrives later in _onPhyUpdate.
			val p = when {
				numberEquals(phy, BluetoothDevice.PHY_LE_2M) -> BluetoothDevice.PHY_LE_2M_MASK
				numberEquals(phy, BluetoothDevice.PHY_LE_CODED) -> BluetoothDevice.PHY_LE_CODED_MASK
				else -> BluetoothDevice.PHY_LE_1M_MASK
			}
			g.setPreferredPhy(p, p, BluetoothDevice.PHY_OPTION_NO_PREFERRED)
			resolve(p.toDouble())
		})
	}

	/**
	 * Returns the RX PHY, which is 0 until _onPhyUpdate has run.
	 */
	override fun getPhy(): Number {
		// 上报 RX PHY；尚未收到 onPhyUpdate 则 0。
		return phyRx.toDouble()
	}

	override fun requestConnPriority(level: Number): UTSPromise<Boolean> {
		return UTSPromise<Boolean>({ resolve, reject ->
			val g = gatt
			if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
			// Level 1 means high, 2 means low power, and anything else means balanced; the result
			// is the Boolean the request call returns.
			val p = when {
				numberEquals(level, 1) -> BluetoothGatt.CONNECTION_PRIORITY_HIGH
				numberEquals(level, 2) -> BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER
				else -> BluetoothGatt.CONNECTION_PRIORITY_BALANCED
			}
			resolve(g.requestConnectionPriority(p))
		})
	}

	override fun requestMtu(mtu: Number): UTSPromise<Number> {
		return UTSPromise<Number>({ resolve, reject ->
			val g = gatt
			if (g == null) { reject(BleFailImpl(9020005)); return@UTSPromise }
			pendingMtu = NumberResolver(resolve, reject)
			// toInt drops any fraction of the requested MTU.
			val ok = g.requestMtu(mtu.toInt())
			if (!ok) { pendingMtu = null; reject(BleFailImpl(9020007, "requestMtu failed")) }
		})
	}

	/**
	 * Each single resolver is detached before it is rejected, and maps are cleared after their
	 * loop, so a settle path running later finds nothing.
	 */
	private fun rejectAllPending() {
		val pd = pendingDiscover; pendingDiscover = null
		discoverOnChar = null
		pd?.reject(BleFailImpl(9020005))
		val pt = pendingDiscoverText; pendingDiscoverText = null
		pt?.reject(BleFailImpl(9020005))
		val pr = pendingRssi; pendingRssi = null
		pr?.reject(BleFailImpl(9020005))
		val pm = pendingMtu; pendingMtu = null
		pm?.reject(BleFailImpl(9020005))
		pendingRead.forEach { rs -> rs.reject(BleFailImpl(9020005)) }
		pendingRead.clear()
		// failWrites rejects both queued and in-flight writes of every characteristic.
		writes.forEach { slot -> failWrites(slot, BleFailImpl(9020005)) }
		writes.clear()
		pendingDescWrite.forEach { vr -> vr.reject(BleFailImpl(9020005)) }
		pendingDescWrite.clear()
		observers.clear()
		// Buffered notification data that was not drained is dropped.
		notifyBuf = ""
	}

	// ---------------- callback entries (called from GattCallbackImpl) ----------------

	open fun _onConnectionStateChange(status: Int, newState: Int) {
		runOnMain {
			// The timer is cleared for any reported state, including ones the when ignores.
			clearConnectTimer()
			when (newState) {
				BluetoothProfile.STATE_CONNECTED -> {
					setState(BLE_STATE_CONNECTED)
					// Detached before resolving, so the timer and cleanup cannot settle it again.
					val pc = pendingConnect; pendingConnect = null
					pc?.resolve(true)
				}
				BluetoothProfile.STATE_DISCONNECTED -> {
					// A disconnect during connecting rejects the connect with 9020004 and the
					// stack status; in every case all other pending requests are then rejected.
					val pc = pendingConnect
					setState(BLE_STATE_DISCONNECTED)
					if (pc != null) {
						pendingConnect = null
						pc.reject(BleFailImpl(9020004, "status=$status"))
					}
					rejectAllPending()
					gatt?.close()
					gatt = null
				}
				else -> {}
			}
		}
	}

	open fun _onServicesDiscovered(status: Int) {
		runOnMain {
			val pd = pendingDiscover; pendingDiscover = null
			val pt = pendingDiscoverText; pendingDiscoverText = null
			val cb = discoverOnChar; discoverOnChar = null
			// A result that no request is waiting for is ignored, after discoverOnChar has already
			// been cleared.
			if (pd == null && pt == null) return@runOnMain
			val g = gatt
			// 失败或连接已断：两个 pending 都拒绝。
			if (status != BluetoothGatt.GATT_SUCCESS || g == null) {
				// Both waiting promises receive the same failure object.
				val f = BleFailImpl(9020006, "discover status=$status")
				pd?.reject(f)
				pt?.reject(f)
				return@runOnMain
			}
			val svcs = g.services
			android.util.Log.i("ZYR50BLE", "discover status=$status svc=${svcs.size}")
			var text = ""
			var total = 0
			for (svc in svcs) {
				val chars = svc.characteristics
				val sUuid = svc.uuid
				android.util.Log.i("ZYR50BLE", "  svc $sUuid chars=${chars.size}")
				for (ch in chars) {
					val serviceUuid = svc.uuid.toString()
					val charUuid = ch.uuid.toString()
					val prop = ch.properties
					android.util.Log.i("ZYR50BLE", "    chr $charUuid prop=$prop")
					// One entry per characteristic as "service,characteristic,properties;", with
					// the properties as a decimal bit mask; a read and notify characteristic gives
					// 18 (2 + 16).
					text += "$serviceUuid,$charUuid,$prop;"
					// The callback exists only for discoverServices; total counts its invocations.
					if (cb != null) {
						cb.invoke(serviceUuid, charUuid, prop)
						total++
					}
				}
			}
			android.util.Log.i("ZYR50BLE", "  cbTotal=$total textLen=${text.length}")
			// The text promise resolves before the per-characteristic promise.
			pt?.resolve(text)
			pd?.resolve(true)
		}
	}

	open fun _onCharacteristicRead(uuid: String, value: ByteArray, status: Int) {
		// Converted on the callback thread; only the String crosses to the main thread.
		val hex = bytesToHex(value)
		runOnMain {
			val key = normalizeUuid(uuid)
			// A read that nothing waits for, for example after rejectAllPending cleared the map,
			// is ignored.
			val rs = pendingRead.get(key) ?: return@runOnMain
			pendingRead.delete(key)
			if (status != BluetoothGatt.GATT_SUCCESS) rs.reject(BleFailImpl(9020007, "status=$status"))
			else rs.resolve(hex)
		}
	}

	open fun _onCharacteristicWrite(uuid: String, status: Int) {
		runOnMain {
			val key = normalizeUuid(uuid)
			val slot = writes.get(key) ?: return@runOnMain
			// An ack with nothing in flight, for example after failWrites moved the counters, is
			// ignored.
			if (slot.ackAt >= slot.issueAt) return@runOnMain  // 多余 callback（stray）
			// Acks carry only the UUID, so each one is matched to the oldest in-flight request.
			val req = slot.reqs[slot.ackAt]
			if (status != BluetoothGatt.GATT_SUCCESS) {
				// A failed ack rejects this request and all the rest of the queue.
				failWrites(slot, BleFailImpl(9020008, "status=$status"))
				return@runOnMain
			}
			slot.ackAt++
			req.resolve(true)
			// One window place is free now, so the next waiting request can be sent.
			pumpWrite(slot) // 释放一个名额，继续发
		}
	}

	open fun _onDescriptorWrite(charUuid: String, status: Int) {
		runOnMain {
			val key = normalizeUuid(charUuid)
			// The entry is removed before settling, so an observe or stopObserve on the same
			// characteristic can store a new one.
			val vr = pendingDescWrite.get(key) ?: return@runOnMain
			pendingDescWrite.delete(key)
			if (status != BluetoothGatt.GATT_SUCCESS) vr.reject(BleFailImpl(9020009, "status=$status"))
			else vr.resolve(true)
		}
	}

	open fun _onCharacteristicChanged(uuid: String, value: ByteArray) {
		val hex = bytesToHex(value)
		android.util.Log.i("ZYR50BLE", "notify $uuid bytes=${value.size} hex=$hex")
		runOnMain {
			// 缓冲上限 16384 字符，满了丢弃新数据。
			if (notifyBuf.length < 16384) notifyBuf += hex
			else android.util.Log.i("ZYR50BLE", "notify buffer full, dropped (drain 没被调用?)")
			// Data is buffered even when no observer is registered.
			val key = normalizeUuid(uuid)
			val cb = observers.get(key)
			if (cb == null) {
				android.util.Log.i("ZYR50BLE", "notify dropped: no observer key=$key")
				return@runOnMain
			}
			// Exceptions from the observer are logged and swallowed, so the callback path
			// continues.
			try {
				cb.invoke(hex)
				android.util.Log.i("ZYR50BLE", "notify cb ok key=$key")
			} catch (e: Throwable) {
				android.util.Log.i("ZYR50BLE", "notify cb throw key=$key err=$e")
			}
		}
	}

	/**
	 * Returns the hex of all characteristics concatenated without separators and empties the
	 * buffer.
	 */
	override fun drainNotifications(): String {
		val out = notifyBuf
		notifyBuf = ""
		return out
	}

	open fun _onReadRemoteRssi(rssi: Int, status: Int) {
		runOnMain {
			// Detached at once, so a late or repeated callback finds nothing to settle.
			val pr = pendingRssi; pendingRssi = null
			if (pr == null) return@runOnMain
			if (status != BluetoothGatt.GATT_SUCCESS) pr.reject(BleFailImpl(9020007, "rssi status=$status"))
			else pr.resolve(rssi.toDouble())
		}
	}

	open fun _onPhyUpdate(txPhy: Int, rxPhy: Int) {
		// Overwritten on every update, including ones no setPhy asked for.
		runOnMain { phyTx = txPhy; phyRx = rxPhy }
	}

	open fun _onMtuChanged(mtu: Int, status: Int) {
		runOnMain {
			// Detached in the same way as pendingRssi, so only the first MTU callback after a
			// request settles it.
			val pm = pendingMtu; pendingMtu = null
			if (pm == null) return@runOnMain
			if (status != BluetoothGatt.GATT_SUCCESS) pm.reject(BleFailImpl(9020007, "mtu status=$status"))
			else pm.resolve(mtu.toDouble())
		}
	}
}
