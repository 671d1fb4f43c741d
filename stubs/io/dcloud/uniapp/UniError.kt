// Stand-in for the host runtime (no registry serves it): only what this project calls.
package io.dcloud.uniapp

/** The error shape the host hands to JS. */
interface IUniError {
    var errSubject: String
    var errMsg: String
    var errCode: Number
}

/** A throwable IUniError, so a module can throw or reject with it. */
open class UniError() : Exception(), IUniError {
    override var errSubject: String = ""
    override var errMsg: String = ""
    override var errCode: Number = 0
}
