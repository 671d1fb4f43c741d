// The host's part, played once by hand: the host runtime gives the stand-in (stubs/) its context and
// activity, registers both modules and calls their jobs through the bridge as JS would. Robolectric
// plays Android and its Bluetooth stack. Not part of the test suite; run it as the README says.
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.generated.module.UtsSdkModulesBinBluetoothAutoRegister
import io.dcloud.uts.generated.module.UtsSdkModulesZyrJpegAutoRegister
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.binBluetooth.Advertisement
import uts.sdk.modules.binBluetooth.BleFail

@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        val image = System.getProperty("image") ?: error("name an image file with -Dimage=path")
        val app = RuntimeEnvironment.getApplication()
        UTSAndroid.attach(app, Robolectric.buildActivity(Activity::class.java).setup().get())
        // The user's part: allow Bluetooth and turn it on.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf((app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(true)
        UtsSdkModulesBinBluetoothAutoRegister.registerMethods()
        UtsSdkModulesZyrJpegAutoRegister.registerMethods()

        val frames = UTSBridge.callUTSMethod("zyr-jpeg", 5, arrayOf(image, 240, 240, 80, 1, true)) as UTSArray<*>
        println("imageFileToJpegFrames: ${frames.size} frame(s), the first ${(frames[0] as String).length} base64 characters")
        println("crc32OfBase64: " + (UTSBridge.callUTSMethod("zyr-jpeg", 2, arrayOf(frames[0])) as Number).toLong())
        println("jpegSampling422: " + UTSBridge.callUTSMethod("zyr-jpeg", 3, arrayOf(frames[0])))

        UTSBridge.callUTSMethod("bin-bluetooth", 1, arrayOf({ res: Any?, err: Any? -> println("openAdapter: $res ${err ?: ""}") }))
        val scanner = UTSBridge.callUTSMethod("bin-bluetooth", 3, arrayOf())
        println("createScanner: $scanner")
        val options = UTSJSONObject(
            "services" to _uA<String>(),
            "onAdvertisement" to UTSCallback { println("onAdvertisement: " + (it[0] as Advertisement).deviceId) },
            "onError" to UTSCallback { println("onError: " + (it[0] as BleFail).errCode) },
            "timeout" to 1000,
            "onEnd" to UTSCallback { println("onEnd") },
        )
        UTSBridge.callUTSMethod("bin-bluetooth", 5, arrayOf(scanner, options))
        println("startScan: scanning for 1000 ms")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
    }
}
