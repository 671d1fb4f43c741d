package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSPromise

/**
 * IPeripheral —— 一台已发现设备的操作句柄。由 `createPeripheral(deviceId)` 创建。
 */
interface IPeripheral {
	/** 设备地址 */
	val deviceId: String
	/** 连接状态（见 BLE_STATE_*）。 */
	fun getState(): Number
	/** 当前 PHY */
	fun getPhy(): Number
	/**
	 * 建立 GATT 连接。
	 */
	fun connect(): UTSPromise<Unit>
	/** 主动断开连接 */
	fun disconnect(): UTSPromise<Unit>
	/** 发现全部服务/特征，经 `onCharacteristic` 逐项上报。 */
	fun discoverServices(onCharacteristic: (serviceUuid: String, characteristic: String, properties: Number) -> Unit): UTSPromise<Unit>
	/** 注册连接状态变化监听 */
	fun onStateChange(cb: (state: Number) -> Unit)
	/**
	 * 读取特征值。
	 * @returns 十六进制字符串
	 */
	fun read(target: CharacteristicRef): UTSPromise<String>
	/**
	 * 写入特征值。
	 * @param value 十六进制字符串（无分隔符）
	 * @param wtype 写入类型
	 */
	fun write(target: CharacteristicRef, value: String, wtype: Number): UTSPromise<Unit>
	/**
	 * 请求 MTU。
	 */
	fun requestMtu(mtu: Number): UTSPromise<Number>
	/**
	 * 订阅特征 notify/indicate。
	 */
	fun observe(target: CharacteristicRef, options: BleObserveOptions)
	/** 取消订阅 */
	fun stopObserve(target: CharacteristicRef): UTSPromise<Unit>
	/** 取走（并清空）至目前为止收到的全部 notify。 */
	fun drainNotifications(): String
	/** 读 RSSI（dBm） */
	fun readRssi(): UTSPromise<Number>
	/** 请求连接参数优先级，返回是否被接受 */
	fun requestConnPriority(level: Number): UTSPromise<Boolean>
	/**
	 * 设置 PHY。
	 */
	fun setPhy(phy: Number): UTSPromise<Number>
	/**
	 * 发现全部服务并以文本形式返回。
	 */
	fun discoverServicesText(): UTSPromise<String>
}
