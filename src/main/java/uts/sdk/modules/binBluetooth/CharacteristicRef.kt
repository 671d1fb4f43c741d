package uts.sdk.modules.binBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Reference to one GATT characteristic.
 */
open class CharacteristicRef (
  @JsonNotNull
  var serviceUuid: String,
  @JsonNotNull
  var characteristicUuid: String,
) : UTSObject() {
}
