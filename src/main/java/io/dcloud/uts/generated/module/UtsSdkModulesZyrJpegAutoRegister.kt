/*
 * Auto-register entry that registers the zyrJpeg module's UTS methods and registers no components.
 */
package io.dcloud.uts.generated.module

object UtsSdkModulesZyrJpegAutoRegister : io.dcloud.uts.autoregister.UTSAutoRegisterEntry {
    override fun registerMethods() {
        uts.sdk.modules.zyrJpeg.UniUTSMethodRegister.registerUTSMethod()
    }

    override fun registerComponents() {}
}
