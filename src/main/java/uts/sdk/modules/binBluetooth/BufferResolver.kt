/*
 * Pairs a resolve callback taking a string with a reject callback taking any error value.
 */
package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSObject

open class BufferResolver (
  var resolve: (data: String) -> Unit,
  var reject: (error: Any) -> Unit,
) : UTSObject() {
}
