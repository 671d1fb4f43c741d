/*
 * Pairs a hex string with a success callback and a failure callback; the class only stores them.
 */
package uts.sdk.modules.binBluetooth

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class WriteReq: UTSObject {
  @JsonNotNull
  var hex: String
  var resolve: (success: Boolean) -> Unit
  var reject: (error: Any) -> Unit
  constructor(hex: String, resolve: (success: Boolean) -> Unit, reject: (error: Any) -> Unit) {
    this.hex = hex
    this.resolve = resolve
    this.reject = reject
  }
}
