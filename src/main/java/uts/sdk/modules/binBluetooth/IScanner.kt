package uts.sdk.modules.binBluetooth

/**
 * IScanner —— 通用 BLE 扫描接口。
 */
interface IScanner {
	/** 启动扫描。 */
	fun startScan(options: BleScanOptions)
	/** 停止扫描。 */
	fun stopScan()
}
