// Stand-in for the host runtime (no registry serves it): only what this project calls.
package io.dcloud.uts

/** The bridge between JS and the modules: each module registers one function taking (methodId, params). */
object UTSBridge {
    private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

    fun registerUTSMethod(module: String, fn: (methodId: Number, params: Array<Any?>) -> Any?) {
        modules[module] = fn
    }

    /** The handle JS keeps for a native object and passes back as params[0]; here the object itself. */
    fun registerJavaScriptClassInstance(instance: Any): Any = instance

    /** The host's side: calls a module's function as JS would. */
    fun callUTSMethod(module: String, methodId: Number, params: Array<Any?>): Any? =
        (modules[module] ?: throw UTSError("module $module not registered"))(methodId, params)
}
