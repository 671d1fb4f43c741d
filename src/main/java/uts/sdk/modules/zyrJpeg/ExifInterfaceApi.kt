package uts.sdk.modules.zyrJpeg

import android.media.ExifInterface

import java.io.IOException
import java.io.InputStream

object ExifInterfaceApi {
    @JvmStatic
    @Throws(IOException::class)
    fun createExifInterface(
        inputStream: InputStream,
    ): ExifInterface {
        // The constructor reads the EXIF data from the stream right away, so read errors raise the
        // declared IOException.
        return ExifInterface(inputStream)
    }

    @JvmStatic
    fun noOp() {
    }
}
