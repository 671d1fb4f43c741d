/*
 * Runs an Android BLE scan for IScanner. startScan waits for the permission result, then
 * doStartScan checks the adapter, builds one service filter per requested UUID and starts a
 * low-latency scan whose results go to a ScanCallbackImpl, with errors sent to options.onError.
 * doStartScan and stopScan share the scanner, callback, timer handle and scanning flag. stopScan
 * cancels the timer, stops the native scan only while one is running and drops the callback. Both
 * methods bump a generation counter, so a timer acts only if its own scan is still the current
 * one.
 */
package uts.sdk.modules.binBluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanSettings
import android.os.ParcelUuid
import android.util.Log

import io.dcloud.uts.UTSArray
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.setTimeout
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.toString

open class AndroidScanner(): IScanner {
  private var scanner: BluetoothLeScanner? = null
  private var callback: ScanCallback? = null
  private var scanTimer: Number = -1
  private var scanning: Boolean = false

  override fun startScan(options: BleScanOptions): Unit {
    // The permission result arrives through a callback, and a denial reports 9020002 to onError
    // without starting anything.
    requestBlePermission(fun(granted: Boolean) {
      if (granted) {
        this@AndroidScanner.doStartScan(options);
      } else {
        val e = options.onError;
        if (e != null) {
          e(BleFailImpl(9020002));
        }
      }
    });
  }

  private fun doStartScan(options: BleScanOptions): Unit {
    // A scan that is still running is stopped first, timer included, so its native callback is
    // not lost. A timer is armed only while scanning, so none is left otherwise.
    if (scanning) {
      stopScan();
    }
    scanGeneration += 1;
    // This is read after any stopScan above has bumped the counter, so this scan's timer matches
    // only until the next start or stop.
    val generation: Number = scanGeneration;
    val bluetoothAdapter: BluetoothAdapter? = getAdapter();
    if (bluetoothAdapter == null || bluetoothAdapter.isEnabled == false) {
      val e = options.onError;
      if (e != null) {
        e(BleFailImpl(9020001));
      }
      return;
    }
    scanner = bluetoothAdapter.getBluetoothLeScanner();
    if (scanner == null) {
      val e = options.onError;
      if (e != null) {
        e(BleFailImpl(9020003));
      }
      return;
    }
    val namePrefix: String? = options.namePrefix;
    val allowDuplicates: Boolean = options.allowDuplicates ?: false;
    val callback = ScanCallbackImpl(options.onAdvertisement, namePrefix, allowDuplicates, fun(error: BleFailImpl) {
      val e = options.onError;
      if (e != null) {
        e(error);
      }
    });
    this@AndroidScanner.callback = callback;
    // One service-UUID filter per requested service.
    val filters = UTSArray<ScanFilter>();
    run {
      var i: Number = 0;
      while (i < options.services.length) {
        val uuid = ParcelUuid.fromString(normalizeUuid(options.services[i]));
        val filter = ScanFilter.Builder().setServiceUuid(uuid).build();
        filters.push(filter);
        i++;
      }
    }
    val settings: ScanSettings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
    // This is set before the native call so the catch can clear it and the check below can skip
    // arming a timer.
    scanning = true;
    Log.i("ZYR50BLE", "startScan mode=LOW_LATENCY filters=" + filters.length.toString(10));
    try {
      scanner!!.startScan(filters, settings, callback);
    } catch (e: Throwable) {
      // Native start failures are reported through onError instead of being thrown.
      scanning = false;
      val onError = options.onError;
      if (onError != null) {
        onError(BleFailImpl(9020002, "" + e));
      }
    }
    if (scanning == false) {
      return;
    }
    // Timeout defaults to 15000 ms; a non-positive value disables the timer.
    val duration: Number = options.timeout ?: 15000;
    if (duration > 0) {
      scanTimer = setTimeout(fun() {
        // Example: this scan captured 3 and a later stopScan makes the counter 4, so this timer
        // does nothing and onEnd is not called.
        if (numberEquals(generation, scanGeneration)) {
          stopScan();
          options.onEnd?.invoke();
        }
      }, duration);
    }
  }

  override fun stopScan(): Unit {
    scanGeneration += 1;
    // A value of -1 marks that no timer is armed.
    if (!numberEquals(scanTimer, -1)) {
      clearTimeout(scanTimer);
      scanTimer = -1;
    }
    val s = scanner;
    val c = callback;
    // A failed or never-started scan leaves scanning false, so the native stop is skipped, and
    // scanner is kept for the next start.
    if (scanning && s != null && c != null) {
      s.stopScan(c);
    }
    scanning = false;
    callback = null;
  }
}
