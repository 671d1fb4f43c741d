/*
 * Turns images and videos into base64 JPEG frames, and reads or converts frames already in that
 * form, so binary data can travel as strings. All base64 input passes through decodeBase64 and all
 * image bytes through decodeImage, which turn bad input into a UTSError carrying the caller's
 * function name. encodeFrame is the one encoding path: it scales to the requested size and then
 * uses either the module's own 4:2:2 encoder or Bitmap.compress. Still images go through
 * imageBytesToJpegFrames, which first rotates by EXIF orientation; videos are sampled with
 * MediaMetadataRetriever. base64ToHex, crc32OfBase64 and jpegSampling422 only inspect or convert a
 * frame that already exists.
 */
package uts.sdk.modules.zyrJpeg

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.zip.CRC32

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.compareTo

// jpeg422FromBase64 没有质量参数，固定用这个质量
val JPEG422_QUALITY: Number = 90

// 图片一律以无 data-URL 前缀的 base64（NO_WRAP）传递
fun decodeBase64(fnName: String, base64: String): ByteArray {
	// fnName only feeds the error message, so each public function reports failures under its own
	// name.
	try {
		return Base64.decode(base64, Base64.NO_WRAP)
	} catch (e: IllegalArgumentException) {
		throw UTSError(fnName + ": invalid base64")
	}
}

fun decodeImage(fnName: String, bytes: ByteArray): Bitmap {
	val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
	// BitmapFactory.decodeByteArray returns null rather than throwing when the bytes are not a
	// decodable image.
	if (bitmap == null) {
		throw UTSError(fnName + ": data is not an image")
	}
	return bitmap
}

// 缩放到 width×height 后编码为 JPEG：4:2:2 用模块自带编码器，否则用 Bitmap.compress（4:2:0）
fun encodeFrame(bitmap: Bitmap, width: Number, height: Number, quality: Number, sampling422: Boolean): String {
	// Scales to exactly width×height without keeping the aspect ratio, so a 400×300 source asked
	// for 240×240 gets stretched.
	val scaled = Bitmap.createScaledBitmap(bitmap, width.toInt(), height.toInt(), true)
	val bytes: ByteArray
	if (sampling422) {
		val pixels = IntArray(scaled.width * scaled.height)
		// Fills pixels row by row with stride scaled.width, which is the row-major ARGB layout
		// encodeJpeg422 indexes as y * width + x.
		scaled.getPixels(pixels, 0, scaled.width, 0, 0, scaled.width, scaled.height)
		bytes = encodeJpeg422(pixels, scaled.width, scaled.height, quality.toInt())
	} else {
		val out = ByteArrayOutputStream()
		scaled.compress(Bitmap.CompressFormat.JPEG, quality.toInt(), out)
		bytes = out.toByteArray()
	}
	return Base64.encodeToString(bytes, Base64.NO_WRAP)
}

fun pngToJpeg(pngBase64: String, width: Number, height: Number, quality: Number): String {
	// Any format BitmapFactory can decode is accepted here, not only PNG; there is no EXIF
	// rotation and the 4:2:2 flag is false.
	return encodeFrame(decodeImage("pngToJpeg", decodeBase64("pngToJpeg", pngBase64)), width, height, quality, false)
}

// 小写十六进制，每字节两位：IPeripheral.write 所需的格式
fun base64ToHex(base64: String): String {
	val bytes = decodeBase64("base64ToHex", base64)
	val hex = StringBuilder()
	for (b in bytes) {
		// Masking with 0xff is needed because Byte is signed: byte -1 becomes 255 and prints "ff"
		// instead of a sign-extended Int; bytes [0x01, 0xff] give "01ff".
		hex.append(String.format("%02x", b.toInt() and 0xff))
	}
	return hex.toString()
}

fun crc32OfBase64(base64: String): Number {
	val crc = CRC32()
	crc.update(decodeBase64("crc32OfBase64", base64))
	// getValue is an unsigned 32-bit value in a Long, so converting to Double is exact (every
	// value is below 2^53).
	return crc.getValue().toDouble()
}

// 读帧头（SOF0/SOF1/SOF2）：三个分量且 Y 为 2×1、Cb/Cr 为 1×1 即 4:2:2
fun jpegSampling422(jpegBase64: String): Boolean {
	val bytes = decodeBase64("jpegSampling422", jpegBase64)
	// Starts past the two SOI bytes; each pass expects a marker at offset, and a non-0xFF byte
	// there ends the walk.
	var offset = 2
	while (offset + 4 <= bytes.size && (bytes[offset].toInt() and 0xff) == 0xff) {
		val marker = bytes[offset + 1].toInt() and 0xff
		// 扫描数据或文件结束之后不会再有帧头
		if (marker == 0xda || marker == 0xd9) {
			break
		}
		if (marker == 0xc0 || marker == 0xc1 || marker == 0xc2) {
			// The component count sits 9 bytes after the marker: marker (2), length (2), precision
			// (1), height (2), width (2).
			val components = bytes[offset + 9].toInt() and 0xff
			if (offset + 10 + components * 3 > bytes.size) {
				break
			}
			// 每个分量 3 字节：id、采样因子（高 4 位水平，低 4 位垂直）、量化表号
			val sampling = IntArray(components) { bytes[offset + 11 + it * 3].toInt() and 0xff }
			// Frames from encodeJpeg422 declare Y 0x21 and Cb/Cr 0x11 and so give true; a Y factor
			// of 0x22 or a one-component image gives false.
			return components == 3 && sampling[0] == 0x21 && sampling[1] == 0x11 && sampling[2] == 0x11
		}
		// The big-endian length counts its own two bytes but not the marker, so a segment at
		// offset 2 with length 16 moves offset to 20.
		offset = offset + 2 + (((bytes[offset + 2].toInt() and 0xff) shl 8) or (bytes[offset + 3].toInt() and 0xff))
	}
	// Reached when the walk hits SOS or EOI, runs past the end, or finds a byte that is not 0xFF
	// where a marker should be.
	throw UTSError("jpegSampling422: no JPEG frame header")
}

fun jpeg422FromBase64(base64: String, width: Number, height: Number): String {
	return encodeFrame(decodeImage("jpeg422FromBase64", decodeBase64("jpeg422FromBase64", base64)), width, height, JPEG422_QUALITY, true)
}

// 按 EXIF 方向摆正后编码；静态图只有一帧，maxFrames 小于 1 时为空
fun imageBytesToJpegFrames(fnName: String, bytes: ByteArray, width: Number, height: Number, quality: Number, maxFrames: Number, sampling422: Boolean): UTSArray<String> {
	// Decoding comes before the maxFrames check, so invalid data still throws even when no frame
	// is requested.
	var bitmap = decodeImage(fnName, bytes)
	// Only IOException falls back to normal orientation; any other exception from the EXIF reader
	// propagates.
	val orientation = try {
		ExifInterfaceApi.createExifInterface(ByteArrayInputStream(bytes)).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
	} catch (e: IOException) {
		ExifInterface.ORIENTATION_NORMAL
	}
	// Mirrored and transposed orientations fall into else and are left unrotated.
	val quarterTurns = when (orientation) {
		ExifInterface.ORIENTATION_ROTATE_90 -> 1
		ExifInterface.ORIENTATION_ROTATE_180 -> 2
		ExifInterface.ORIENTATION_ROTATE_270 -> 3
		else -> 0
	}
	// 逐像素顺时针转 90°：原 (x, y) 落到新图 (h - 1 - y, x)
	for (turn in 0 until quarterTurns) {
		val w = bitmap.width
		val h = bitmap.height
		val pixels = IntArray(w * h)
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
		val turned = IntArray(w * h)
		for (i in 0 until w * h) {
			// Source index i is (x = i % w, y = i / w); with w = 3, h = 2, pixel (1, 0) lands at
			// index 1 * 2 + 1 = 3, which is (1, 1) in the new 2-wide bitmap.
			turned[(i % w) * h + (h - 1 - i / w)] = pixels[i]
		}
		// Width and height swap on each turn; three turns of a 3×2 image end as 2×3.
		bitmap = Bitmap.createBitmap(turned, h, w, Bitmap.Config.ARGB_8888)
	}
	val frames = UTSArray<String>()
	if (maxFrames < 1) {
		return frames
	}
	// A still image gives at most one frame, whatever maxFrames is above 1.
	frames.push(encodeFrame(bitmap, width, height, quality, sampling422))
	return frames
}

fun imageFileToJpegFrames(path: String, width: Number, height: Number, quality: Number, maxFrames: Number, sampling422: Boolean): UTSArray<String> {
	val bytes: ByteArray
	try {
		bytes = File(path).readBytes()
	} catch (e: IOException) {
		// A missing file surfaces as FileNotFoundException, a subclass of IOException, and so
		// becomes this error.
		throw UTSError("imageFileToJpegFrames: cannot read " + path)
	}
	return imageBytesToJpegFrames("imageFileToJpegFrames", bytes, width, height, quality, maxFrames, sampling422)
}

fun imageBase64ToJpegFrames(base64: String, width: Number, height: Number, quality: Number, maxFrames: Number, sampling422: Boolean): UTSArray<String> {
	return imageBytesToJpegFrames("imageBase64ToJpegFrames", decodeBase64("imageBase64ToJpegFrames", base64), width, height, quality, maxFrames, sampling422)
}

// 在时长内均匀取 maxFrames 帧：第 i 帧在 i × duration / maxFrames 毫秒处，取不到的帧跳过
fun videoFileToJpegFrames(path: String, width: Number, height: Number, quality: Number, maxFrames: Number, sampling422: Boolean): UTSArray<String> {
	val retriever = MediaMetadataRetriever()
	try {
		retriever.setDataSource(path)
	} catch (e: RuntimeException) {
		// The retriever is released here because the finally block below only covers the code
		// after a successful open.
		retriever.release()
		throw UTSError("videoFileToJpegFrames: cannot open " + path)
	}
	val frames = UTSArray<String>()
	try {
		// When duration metadata is missing or not numeric, duration is 0 and every requested
		// frame is taken at time 0.
		val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
		// toInt truncates a fractional count; zero or negative gives an empty result, and the loop
		// never divides by count.
		val count = maxFrames.toInt()
		for (i in 0 until count) {
			// Times are in milliseconds and getFrameAtTime takes microseconds: duration 10000 with
			// count 4 asks for 0, 2.5e6, 5e6 and 7.5e6 µs.
			val frame = retriever.getFrameAtTime(i * duration / count * 1000, MediaMetadataRetriever.OPTION_CLOSEST) ?: continue
			frames.push(encodeFrame(frame, width, height, quality, sampling422))
		}
	} finally {
		// Released in finally so that an exception from encodeFrame does not leave the retriever
		// open.
		retriever.release()
	}
	return frames
}
