package uts.sdk.modules.binBluetooth

import io.dcloud.uniapp.UniError

open class BleFailImpl : UniError, BleFail {
  override lateinit var errCode: Number

  constructor(errCode: Number, extraMsg: String? = null) : super() {
    errSubject = UniErrorSubject;
    this.errCode = errCode;
    // Codes missing from BleErrors get an empty description, and extraMsg is still appended after
    // ": ".
    val description = BleErrors.get(errCode) ?: "";
    // Append optional native context after the description.
    errMsg = if (extraMsg != null) "$description: " + extraMsg else description;
  }
}
