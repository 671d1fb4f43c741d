package uts.sdk.modules.binBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * A single observed advertisement.
 */
open class Advertisement (
  /** Platform peripheral id. */
  @JsonNotNull
  var deviceId: String,
  /** Advertised name, if present. */
  var name: String? = null,
  /** Received signal strength (dBm). */
  @JsonNotNull
  var rssi: Number,
  /** Advertised service UUIDs. */
  @JsonNotNull
  var serviceUuids: UTSArray<String>,
  /** Raw advertisement data, if available. */
  var advertisData: String? = null,
) : UTSObject() {
}
