/*
 * Registers one dispatcher for the module "zyr-jpeg" with UTSBridge. The dispatcher takes a
 * numeric methodId and an argument array, and picks one of eight top-level functions by id 0 to 7.
 * It then checks the argument count, casts each argument to its expected type and returns that
 * function's result unchanged. Any other id, and any count mismatch, ends in a UTSError.
 */
package uts.sdk.modules.zyrJpeg

import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
  companion object {
    fun registerUTSMethod() {
      // Each branch returns as soon as its id matches, so the first matching id wins and the later
      // checks are skipped.
      UTSBridge.registerUTSMethod("zyr-jpeg", object: ((Number, Array<Any?>) -> Any?){
          override fun invoke(methodId: Number, values: Array<Any?>): Any? {
              if (numberEquals(methodId, 0)) {
                  // The exact count is checked before any cast. A short or long array then throws
                  // a UTSError naming the function, instead of an index error or silently ignored
                  // extras.
                  if (values.size != 4) {
                          throw UTSError("pngToJpeg parameters length error, got ${values.size} parameters");
                      }
                  // Casts follow parameter position, so a value of another type, or null, throws
                  // at the cast before pngToJpeg runs.
                  return pngToJpeg(values[0] as String, values[1] as Number, values[2] as Number, values[3] as Number)
              }


              if (numberEquals(methodId, 1)) {
                  if (values.size != 1) {
                          throw UTSError("base64ToHex parameters length error, got ${values.size} parameters");
                      }
                  return base64ToHex(values[0] as String)
              }


              if (numberEquals(methodId, 2)) {
                  if (values.size != 1) {
                          throw UTSError("crc32OfBase64 parameters length error, got ${values.size} parameters");
                      }
                  return crc32OfBase64(values[0] as String)
              }


              if (numberEquals(methodId, 3)) {
                  if (values.size != 1) {
                          throw UTSError("jpegSampling422 parameters length error, got ${values.size} parameters");
                      }
                  return jpegSampling422(values[0] as String)
              }


              if (numberEquals(methodId, 4)) {
                  if (values.size != 3) {
                          throw UTSError("jpeg422FromBase64 parameters length error, got ${values.size} parameters");
                      }
                  return jpeg422FromBase64(values[0] as String, values[1] as Number, values[2] as Number)
              }


              if (numberEquals(methodId, 5)) {
                  if (values.size != 6) {
                          throw UTSError("imageFileToJpegFrames parameters length error, got ${values.size} parameters");
                      }
                  // The sixth argument must be a Boolean, the first a String and the rest Numbers;
                  // ids 6 and 7 take the same shape.
                  return imageFileToJpegFrames(values[0] as String, values[1] as Number, values[2] as Number, values[3] as Number, values[4] as Number, values[5] as Boolean)
              }


              if (numberEquals(methodId, 6)) {
                  if (values.size != 6) {
                          throw UTSError("imageBase64ToJpegFrames parameters length error, got ${values.size} parameters");
                      }
                  return imageBase64ToJpegFrames(values[0] as String, values[1] as Number, values[2] as Number, values[3] as Number, values[4] as Number, values[5] as Boolean)
              }


              if (numberEquals(methodId, 7)) {
                  if (values.size != 6) {
                          throw UTSError("videoFileToJpegFrames parameters length error, got ${values.size} parameters");
                      }
                  return videoFileToJpegFrames(values[0] as String, values[1] as Number, values[2] as Number, values[3] as Number, values[4] as Number, values[5] as Boolean)
              }

              // Reached for any id outside 0 to 7, such as 8 or -1, which is shown in base 10.
              throw UTSError("methodId ${methodId.toString(10)} not found in module zyr-jpeg");
          }
      })
    }
  }
}
