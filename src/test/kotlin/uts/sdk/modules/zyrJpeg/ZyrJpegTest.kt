/*
 * Exercises the zyr-jpeg module under Robolectric by calling its methods only by numeric id
 * through UTSBridge.callUTSMethod. That works only after the @Before step has run the
 * auto-register entry. Each test builds its input as Base64 of a generated two-colour image, or as
 * a file in the rule's temporary folder. It then decodes what comes back and samples pixels with a
 * per-channel tolerance. Id 3 serves as a probe on results, so a test can tell which encoder
 * produced a JPEG, and failures are checked by the text of the UTSError message.
 */
package uts.sdk.modules.zyrJpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.util.Base64
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.generated.module.UtsSdkModulesZyrJpegAutoRegister
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class ZyrJpegTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Before
    fun register() {
        // Without this, callUTSMethod throws "module zyr-jpeg not registered", because the bridge
        // looks modules up in a map filled only by registration.
        UtsSdkModulesZyrJpegAutoRegister.registerMethods()
    }

    /**
     * The varargs are spread into a fresh Array<Any?>, so a call such as call(0, a, b, c, d)
     * reaches the module as four params.
     */
    private fun call(methodId: Number, vararg params: Any?): Any? = UTSBridge.callUTSMethod("zyr-jpeg", methodId, arrayOf(*params))

    /**
     * NO_WRAP keeps the text on one line, and decode reads with the same flag.
     */
    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    /** A 40×20 image: left half red, right half blue. */
    private fun twoBlocks(format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): ByteArray {
        val bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        // Columns 0 to 19 are red and 20 to 39 blue, so the colour boundary sits at half the
        // width.
        for (y in 0 until 20) for (x in 0 until 40) bitmap.setPixel(x, y, if (x < 20) Color.RED else Color.BLUE)
        val out = ByteArrayOutputStream()
        // Quality 100 matters only for JPEG, whose lossy output is why colours are later compared
        // with a tolerance.
        bitmap.compress(format, 100, out)
        return out.toByteArray()
    }

    private fun solid(color: Int): Bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }

    private fun decode(base64: String): Bitmap = Base64.decode(base64, Base64.NO_WRAP).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    private fun assertColor(expected: Int, bitmap: Bitmap, x: Int, y: Int) {
        val actual = bitmap.getPixel(x, y)
        // The shifts 16, 8 and 0 pick red, green and blue, and alpha is ignored. For example,
        // 0xFFF01008 against red 0xFFFF0000 differs by 15, 16 and 8, which all pass the limit of
        // 24.
        val close = listOf(16, 8, 0).all { Math.abs(((expected shr it) and 0xff) - ((actual shr it) and 0xff)) <= 24 }
        assertTrue("pixel ($x,$y) is ${Integer.toHexString(actual)}, expected ${Integer.toHexString(expected)}", close)
    }

    /** The frame has the given size, red on its first half and blue on its second, across or down. */
    private fun assertRedThenBlue(base64: String, width: Int, height: Int, down: Boolean = false) {
        val bitmap = decode(base64)
        assertEquals(width, bitmap.width)
        assertEquals(height, bitmap.height)
        // Samples lie on the middle row or column, 2 pixels from the red edge and 3 from the blue
        // edge, away from the blurred boundary. For a 20×10 frame across, that is red at (2,5) and
        // blue at (17,5).
        assertColor(Color.RED, bitmap, if (down) width / 2 else 2, if (down) 2 else height / 2)
        assertColor(Color.BLUE, bitmap, if (down) width / 2 else width - 3, if (down) height - 3 else height / 2)
    }

    private fun assertThrowsNaming(text: String, block: () -> Unit) {
        try {
            block()
            fail("expected UTSError naming $text")
        } catch (e: UTSError) {
            assertTrue(e.message, e.message!!.contains(text))
        }
    }

    @Test
    fun pngToJpegScalesAndEncodes() {
        val jpeg = call(0, encode(twoBlocks()), 20, 10, 90) as String
        assertRedThenBlue(jpeg, 20, 10)
        // False here, against true for id 4 results, separates this encoder's output from the
        // 4:2:2 one.
        assertFalse(call(3, jpeg) as Boolean)
    }

    @Test
    fun base64ToHexIsLowercaseTwoDigitsPerByte() {
        assertEquals("000aff7f", call(1, encode(byteArrayOf(0, 10, -1, 127))))
    }

    @Test
    fun crc32OfBase64MatchesTheCheckValue() {
        assertEquals(0xCBF43926L.toDouble(), (call(2, encode("123456789".toByteArray())) as Number).toDouble(), 0.0)
    }

    @Test
    fun jpegSampling422ReadsTheFrameHeader() {
        val png = encode(twoBlocks())
        // A PNG is not a JPEG, so id 3 rejects it with an error naming itself, while id 4 output
        // passes the probe.
        assertTrue(call(3, call(4, png, 40, 20)) as Boolean)
        assertFalse(call(3, encode(twoBlocks(Bitmap.CompressFormat.JPEG))) as Boolean)
        assertThrowsNaming("jpegSampling422") { call(3, png) }
    }

    @Test
    fun jpeg422FromBase64EncodesAReadableJpeg() {
        // 30 is not a multiple of the 16-pixel MCU, so the edge is padded.
        assertRedThenBlue(call(4, encode(twoBlocks()), 30, 16) as String, 30, 16)
    }

    @Test
    fun imageFileToJpegFramesGivesOneFrameOrNone() {
        val file = folder.newFile("blocks.png").apply { writeBytes(twoBlocks()) }
        val frames = call(5, file.path, 32, 16, 80, 3, true) as UTSArray<*>
        assertEquals(1, frames.size)
        assertRedThenBlue(frames[0] as String, 32, 16)
        assertTrue(call(3, frames[0]) as Boolean)
        // A frame count of 0 yields an empty array rather than an error.
        assertEquals(0, (call(5, file.path, 32, 16, 80, 0, true) as UTSArray<*>).size)
    }

    @Test
    fun imageFileToJpegFramesAppliesExifOrientation() {
        val file = folder.newFile("blocks.jpg").apply { writeBytes(twoBlocks(Bitmap.CompressFormat.JPEG)) }
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // Turned 90° clockwise, the red left half comes on top.
        val frames = call(5, file.path, 20, 40, 90, 1, false) as UTSArray<*>
        assertRedThenBlue(frames[0] as String, 20, 40, down = true)
    }

    @Test
    fun imageBase64ToJpegFramesEncodesWithBitmapCompress() {
        val frames = call(6, encode(twoBlocks()), 40, 20, 90, 1, false) as UTSArray<*>
        assertEquals(1, frames.size)
        assertRedThenBlue(frames[0] as String, 40, 20)
        assertFalse(call(3, frames[0]) as Boolean)
    }

    @Test
    fun videoFileToJpegFramesSpreadsFramesOverTheDuration() {
        val path = "/video/clip.mp4"
        // Duration is given in milliseconds as text, while addFrame below takes microseconds, so
        // 1_000_000 is the 1000 ms frame.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
        ShadowMediaMetadataRetriever.addFrame(path, 0, solid(Color.RED))
        ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, solid(Color.BLUE))
        // Four frames asked for: 0, 500, 1000 and 1500 ms; only 0 and 1000 exist.
        val frames = call(7, path, 16, 8, 90, 4, true) as UTSArray<*>
        assertEquals(2, frames.size)
        assertColor(Color.RED, decode(frames[0] as String), 4, 4)
        assertColor(Color.BLUE, decode(frames[1] as String), 4, 4)
    }

    @Test
    fun undecodableInputThrowsNamingTheFunction() {
        assertThrowsNaming("crc32OfBase64") { call(2, "not*base64") }
        assertThrowsNaming("imageFileToJpegFrames") { call(5, File(folder.root, "missing.png").path, 8, 8, 90, 1, false) }
    }

    @Test
    fun registerRejectsWrongCountsAndUnknownIds() {
        assertThrowsNaming("pngToJpeg parameters length error, got 1 parameters") { call(0, "x") }
        // Ids 0 to 7 are the ones used in these tests, so 8 exercises the register function's
        // fallback for an unknown id.
        assertThrowsNaming("methodId 8 not found in module zyr-jpeg") { call(8) }
    }
}
