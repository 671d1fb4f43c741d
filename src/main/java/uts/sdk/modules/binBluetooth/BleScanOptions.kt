package uts.sdk.modules.binBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

/**
 * Filtered scan options. `services` is required.
 */
open class BleScanOptions (
  /** Service UUIDs to filter on. */
  @JsonNotNull
  var services: UTSArray<String>,
  /** Optional name prefix filter. */
  var namePrefix: String? = null,
  /** Called once for each delivered advertisement. */
  var onAdvertisement: (advertisement: Advertisement) -> Unit,
  /** Optional callback for scan start and permission errors. */
  var onError: ((error: BleFail) -> Unit)? = null,
  /** Maximum scan duration in milliseconds. Defaults to 15000 (15 seconds). */
  var timeout: Number? = null,
  /** Optional callback invoked when the scan times out. */
  var onEnd: (() -> Unit)? = null,
  /**
   * Defaults to false; set true to receive repeated
   * advertisements from the same device.
   */
  var allowDuplicates: Boolean? = null,
) : UTSObject() {
}
