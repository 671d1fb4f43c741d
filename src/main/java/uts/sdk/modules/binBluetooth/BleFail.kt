package uts.sdk.modules.binBluetooth

import io.dcloud.uniapp.IUniError

/**
 * Error shape delivered to this module's error callbacks.
 */
interface BleFail : IUniError {
  /** Numeric error code from the `90200xx` range. */
  override var errCode: Number
}
