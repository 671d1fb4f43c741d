/*
 * Bundles a resolve callback taking a Boolean with a reject callback taking any error; both stay
 * reassignable.
 */
package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSObject

open class VoidResolver : UTSObject {
	/**
	 * resolve
	 */
	var resolve: (value: Boolean) -> Unit
	/**
	 * reject
	 */
	var reject: (error: Any?) -> Unit

	constructor(resolve: (value: Boolean) -> Unit, reject: (error: Any?) -> Unit) : super() {
		this.resolve = resolve
		this.reject = reject
	}
}
