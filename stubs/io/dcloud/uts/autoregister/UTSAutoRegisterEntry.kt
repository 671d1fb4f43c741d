// Stand-in for the host runtime (no registry serves it): only what this project calls.
package io.dcloud.uts.autoregister

/** An entry the host calls at start to let a module register its methods and components. */
interface UTSAutoRegisterEntry {
    fun registerMethods()
    fun registerComponents()
}
