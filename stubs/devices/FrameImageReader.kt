// Stand-in for the camera device's frame output (with FrameCaptureSession): a Robolectric shadow of
// android.media.ImageReader that hands out the JPEG frames a capture delivers. Robolectric's own
// ImageReader shadows can't give a JPEG image. Compiled with the tests only.
package stubs.devices

import android.graphics.ImageFormat
import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(ImageReader::class)
class FrameImageReader {
  @RealObject lateinit var reader: ImageReader

  @Implementation
  protected fun nativeGetSurface(): Surface = Surface().also { readers[it] = reader }

  /** The frame last delivered to this reader, or null when none is waiting. */
  @Implementation
  protected fun acquireLatestImage(): Image? {
    val bytes = frames.remove(reader) ?: return null
    return JpegImage(bytes, reader.width, reader.height)
  }

  private class JpegImage(private val bytes: ByteArray, private val w: Int, private val h: Int) : Image() {
    override fun getFormat() = ImageFormat.JPEG
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
      override fun getRowStride() = 0
      override fun getPixelStride() = 0
      override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    })
    override fun close() {}
  }

  companion object {
    /** Every reader's surface, so that a capture finds the readers its request targets. */
    val readers = ConcurrentHashMap<Surface, ImageReader>()
    private val frames = ConcurrentHashMap<ImageReader, ByteArray>()

    /** Leaves [jpeg] waiting in [reader] and fires its listener, as a camera does. */
    fun deliver(reader: ImageReader, jpeg: ByteArray) {
      frames[reader] = jpeg
      val listener = ReflectionHelpers.getField<ImageReader.OnImageAvailableListener?>(reader, "mListener") ?: return
      val executor = ReflectionHelpers.getField<Executor>(reader, "mListenerExecutor")
      executor.execute { listener.onImageAvailable(reader) }
    }
  }
}
