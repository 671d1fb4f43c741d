/*
 * Auto-register entry that registers the binBluetooth module's UTS methods and registers no
 * components.
 */
package io.dcloud.uts.generated.module

object UtsSdkModulesBinBluetoothAutoRegister : io.dcloud.uts.autoregister.UTSAutoRegisterEntry {
    override fun registerMethods() {
        uts.sdk.modules.binBluetooth.UniUTSMethodRegister.registerUTSMethod()
    }

    override fun registerComponents() {}
}
