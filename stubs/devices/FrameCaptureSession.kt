// Stand-in for the camera device's frame output (with FrameImageReader): a Robolectric shadow of the
// capture session that encodes a JPEG frame for each ImageReader a still capture targets. The picture
// is red near its edges and green in its centre, so a crop shows where it was taken. As a camera
// does, a session refuses a capture for a reader that it was not configured with (FrameCameraDevice
// keeps each session's surfaces). Compiled with the tests only.
package stubs.devices

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraDeviceImpl
import android.media.ExifInterface
import android.os.Handler
import android.view.Surface
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraDeviceImpl

@Implements(CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class FrameCaptureSession : ShadowCameraCaptureSessionImpl() {
  @RealObject lateinit var session: CameraCaptureSessionImpl

  @Implementation
  override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    lastRepeatingRequest = request
    return super.setRepeatingRequest(request, callback, handler)
  }

  @Implementation
  override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    val configured = outputs[session]
    FrameImageReader.readers.forEach { (surface, reader) ->
      if (request.containsTarget(surface)) {
        require(configured == null || surface in configured) { "CaptureRequest contains unconfigured Input/Output Surface!" }
        val jpeg = frame(reader.width, reader.height, request.get(CaptureRequest.JPEG_ORIENTATION) ?: 0)
        lastFrame = jpeg
        FrameImageReader.deliver(reader, jpeg)
      }
    }
    return super.capture(request, callback, handler)
  }

  /** A JPEG of [width] x [height] with the EXIF a camera writes: orientation, make and model. */
  private fun frame(width: Int, height: Int, orientation: Int): ByteArray {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.RED)
    val paint = Paint().apply { color = Color.GREEN }
    canvas.drawRect(width / 8f, height / 8f, width * 7 / 8f, height * 7 / 8f, paint)
    val file = File.createTempFile("frame", ".jpg")
    try {
      file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
      val exif = ExifInterface(file)
      val tag = when (orientation) {
        90 -> ExifInterface.ORIENTATION_ROTATE_90
        180 -> ExifInterface.ORIENTATION_ROTATE_180
        270 -> ExifInterface.ORIENTATION_ROTATE_270
        else -> ExifInterface.ORIENTATION_NORMAL
      }
      exif.setAttribute(ExifInterface.TAG_ORIENTATION, tag.toString())
      exif.setAttribute(ExifInterface.TAG_MAKE, MAKE)
      exif.setAttribute(ExifInterface.TAG_MODEL, MODEL)
      exif.saveAttributes()
      return file.readBytes()
    } finally {
      file.delete()
    }
  }

  companion object {
    const val MAKE = "fenrenix"
    const val MODEL = "frame stand-in"

    /** What the camera's repeating request was set to last, so that tests can read the controls. */
    @Volatile var lastRepeatingRequest: CaptureRequest? = null
    /** The JPEG bytes of the frame last captured. */
    @Volatile var lastFrame: ByteArray? = null
    /** The surfaces each session was configured with. */
    val outputs = ConcurrentHashMap<CameraCaptureSession, List<Surface>>()
  }
}

/** Shadow of the camera device that records the surfaces of each session it configures. */
@Implements(CameraDeviceImpl::class, isInAndroidSdk = false)
class FrameCameraDevice : ShadowCameraDeviceImpl() {
  @Implementation
  override fun createCaptureSession(outputs: List<Surface>, callback: CameraCaptureSession.StateCallback, handler: Handler?) {
    super.createCaptureSession(outputs, object : CameraCaptureSession.StateCallback() {
      override fun onConfigured(session: CameraCaptureSession) {
        FrameCaptureSession.outputs[session] = outputs
        callback.onConfigured(session)
      }
      override fun onConfigureFailed(session: CameraCaptureSession) = callback.onConfigureFailed(session)
    }, handler)
  }
}
