package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSObject

/**
 * Options for observing a stream of values.
 */
open class BleObserveOptions (
  /** Called for each observed value. */
  var onValue: (peripheralUuid: String) -> Unit,
  /** Optional listener setup callback. */
  var onSuccess: (() -> Unit)? = null,
  /** Optional setup/configuration error callback. */
  var onError: ((error: BleFail) -> Unit)? = null,
) : UTSObject() {
}
