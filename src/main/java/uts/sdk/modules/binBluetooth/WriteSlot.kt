/*
 * Groups a BluetoothGatt, a BluetoothGattCharacteristic, an Int write type, a UTSArray of WriteReq
 * entries and two Number fields.
 */
package uts.sdk.modules.binBluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

open class WriteSlot: UTSObject {
  @JsonNotNull
  var g: BluetoothGatt
  @JsonNotNull
  var ch: BluetoothGattCharacteristic
  @JsonNotNull
  var writeType: Int = 0
  @JsonNotNull
  var reqs: UTSArray<WriteReq>
  @JsonNotNull
  var issueAt: Number
  @JsonNotNull
  var ackAt: Number
  /**
   * writeType has a default but comes before reqs, so a caller that leaves it out must pass every
   * later argument by name.
   */
  constructor(g: BluetoothGatt, ch: BluetoothGattCharacteristic, writeType: Int = 0, reqs: UTSArray<WriteReq>, issueAt: Number, ackAt: Number) {
    this.g = g
    this.ch = ch
    this.writeType = writeType
    this.reqs = reqs
    this.issueAt = issueAt
    this.ackAt = ackAt
  }
}
