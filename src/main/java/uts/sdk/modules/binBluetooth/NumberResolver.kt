/*
 * Bundles a resolve callback taking a Number with a reject callback taking any error; both stay
 * reassignable.
 */
package uts.sdk.modules.binBluetooth

import io.dcloud.uts.UTSObject

open class NumberResolver : UTSObject {
	/**
	 * resolve
	 */
	var resolve: (value: Number) -> Unit
	/**
	 * reject
	 */
	var reject: (error: Any?) -> Unit

	constructor(resolve: (value: Number) -> Unit, reject: (error: Any?) -> Unit) : super() {
		this.resolve = resolve
		this.reject = reject
	}
}
