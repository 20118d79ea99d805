/*
 * Takes photos through the bcam/camera2 channel and reads the files back, with the capture-session
 * and image-reader shadows producing a JPEG of each reader's size whose edges are red and centre
 * green. Each test registers camera 0 with Host.camera's defaults (JPEG sizes 800x600, 640x360,
 * 320x240; 4000x3000 active array; sensor orientation 90) and launches a fresh activity. Photos go
 * to photo.jpg in the current activity's cache dir, and each check decodes that file. The control
 * checks read the last repeating request the session shadow recorded, so each assertion sees the
 * request set by the call just before it.
 */
package app.fenrenix

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.location.Location
import android.location.LocationManager
import android.media.ExifInterface
import android.util.Range
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.devices.FrameCaptureSession

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
  private lateinit var activity: MainActivity
  /**
   * A getter, so the path follows whichever activity launch assigned.
   */
  private val path get() = activity.cacheDir.resolve("photo.jpg").path

  private fun camera2(method: String, args: Map<String, Any?> = emptyMap()) =
    Host.call(activity, "bcam/camera2", method, args)

  private fun size(): Pair<Int, Int> {
    // Decoding bounds only reads the JPEG's size without building its pixels.
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    val bytes = File(path).readBytes()
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
    return options.outWidth to options.outHeight
  }

  @Before fun launch() {
    Host.addCamera("0")
    activity = Host.launch()
  }

  @Test fun photoHasTheSizeThatOpenChose() {
    Host.open(activity)
    assertEquals("success null", camera2("takePhoto", mapOf("path" to path)).toString())
    // With no size requested, open takes the largest, 800x600.
    assertEquals(800 to 600, size())
    // Aspect first: 1280x720 is 16:9, and so is only 640x360.
    Host.open(activity, args = mapOf("photoWidth" to 1280, "photoHeight" to 720))
    camera2("takePhoto", mapOf("path" to path))
    assertEquals(640 to 360, size())
    // Then area: of the two 4:3 sizes, 320x240 is nearer to 400x300.
    Host.open(activity, args = mapOf("photoWidth" to 400, "photoHeight" to 300))
    camera2("takePhoto", mapOf("path" to path))
    // The target area is 120000: 320x240 (76800) is 43200 off, while 800x600 (480000) is 360000
    // off.
    assertEquals(320 to 240, size())
  }

  @Test fun cropIsTakenFromTheCentreAndKeepsTheCameraExif() {
    Host.open(activity)
    camera2("setCropAspect", mapOf("w" to 1, "h" to 1))
    assertEquals("success null", camera2("takePhoto", mapOf("path" to path)).toString())
    // A 1:1 crop of 800x600 keeps the shorter side, 600, in both directions.
    assertEquals(600 to 600, size())
    val bitmap = File(path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    // The frame is red in its outer eighth: a centred crop starts in the green.
    val left = bitmap.getPixel(5, 300)
    // The centred crop starts at x 100, exactly where the frame's green begins (800 / 8), so pixel
    // 5 is source pixel 105; a crop from the left edge would put it in the red. The colour bounds
    // leave room for JPEG error.
    assertTrue(Color.green(left) > 200 && Color.red(left) < 60)
    val exif = ExifInterface(path)
    // Orientation and make must survive the crop, although a bitmap that is compressed again
    // carries no EXIF of its own.
    assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
    assertEquals(FrameCaptureSession.MAKE, exif.getAttribute(ExifInterface.TAG_MAKE))
    // Shown turned by 90 degrees, 3:4 is the 800x600 frame itself: its bytes are kept as they are.
    camera2("setCropAspect", mapOf("w" to 3, "h" to 4))
    camera2("takePhoto", mapOf("path" to path))
    // Equal bytes mean the frame was written without decoding or encoding it again.
    assertArrayEquals(FrameCaptureSession.lastFrame, File(path).readBytes())
  }

  @Test fun captureLocationAnswersTheNewestFixAndTagsThePhoto() {
    // Without permission the answer is null, and fine location is the first permission requested.
    assertNull(camera2("captureLocation").value)
    assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
    val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
    fun fix(provider: String, time: Long, lat: Double) = Location(provider).apply {
      latitude = lat; longitude = -73.25; accuracy = 12f; this.time = time
    }
    locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1_000, 40.5))
    locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 2_000, -33.75))
    // The network fix, at time 2000, is newer than the GPS fix at 1000, so it is answered;
    // accuracy comes back as a Double.
    assertEquals(mapOf("lat" to -33.75, "lon" to -73.25, "accuracy" to 12.0, "provider" to "network"),
      camera2("captureLocation").value)
    Host.open(activity)
    camera2("takePhoto", mapOf("path" to path))
    val latLong = FloatArray(2)
    // A photo taken after the call carries that fix's coordinates in its EXIF; the tolerance
    // allows for EXIF's rational encoding of GPS values.
    assertTrue(ExifInterface(path).getLatLong(latLong))
    assertEquals(-33.75f, latLong[0], 1e-5f)
    assertEquals(-73.25f, latLong[1], 1e-5f)
  }

  @Test fun secondPhotoWhilePendingAndPhotoWithoutCameraFail() {
    // No camera is open yet, so takePhoto fails with CAPTURE.
    assertEquals("CAPTURE", camera2("takePhoto", mapOf("path" to path)).code)
    Host.open(activity)
    val cameraLooper = Host.cameraLooper(activity)
    cameraLooper.pause()
    // With the camera looper paused the first capture can't complete, so seconds = 0 returns its
    // reply unanswered; a second takePhoto meanwhile fails with CAPTURE.
    val first = Host.call(activity, "bcam/camera2", "takePhoto", mapOf("path" to path), seconds = 0)
    assertEquals("CAPTURE", camera2("takePhoto", mapOf("path" to path)).code)
    cameraLooper.unPause()
    // Once the looper runs again the first capture finishes with a success.
    Host.await(first)
    assertEquals("success null", first.toString())
  }

  @Test fun controlsReachTheRepeatingRequest() {
    Host.open(activity)
    fun <T> control(key: CaptureRequest.Key<T>): T? = FrameCaptureSession.lastRepeatingRequest!!.get(key)
    camera2("setZoom", mapOf("value" to 2.0))
    // Zoom 2 crops the 4000x3000 array to its centre half: 2000x1500 starting at (1000, 750).
    assertEquals(Rect(1000, 750, 3000, 2250), control(CaptureRequest.SCALER_CROP_REGION))
    camera2("setFocus", mapOf("x" to 0.0, "y" to 0.5))
    // For x 0 the rectangle starts at the zoomed crop's left edge, 1000, and for y 0.5 it is
    // centred at 1500, halfway down the 750..2250 crop; the same rectangle is set for focus and
    // for exposure metering.
    val region = MeteringRectangle(Rect(1000, 1320, 1240, 1680), MeteringRectangle.METERING_WEIGHT_MAX - 1)
    assertEquals(listOf(region), control(CaptureRequest.CONTROL_AF_REGIONS)!!.toList())
    assertEquals(listOf(region), control(CaptureRequest.CONTROL_AE_REGIONS)!!.toList())
    camera2("setFlashMode", mapOf("mode" to "auto"))
    assertEquals(CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH, control(CaptureRequest.CONTROL_AE_MODE))
    camera2("setTorch", mapOf("enabled" to true))
    assertEquals(CaptureRequest.FLASH_MODE_TORCH, control(CaptureRequest.FLASH_MODE))
    camera2("setExposure", mapOf("value" to 1.0))
    // One EV in steps of 1/3 is 3 steps; 5 EV would be 15, held at the range's top, 6.
    assertEquals(3, control(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
    camera2("setExposure", mapOf("value" to 5.0))
    assertEquals(6, control(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION))
    camera2("setExposureLock", mapOf("locked" to true))
    assertEquals(true, control(CaptureRequest.CONTROL_AE_LOCK))
    // A camera with a zoom ratio zooms by the ratio alone; the crop stays the whole array.
    Host.addCamera("1", Host.camera().also { shadowOf(it).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 8f)) })
    // Reopening on camera 1 makes its session's repeating request the one read.
    Host.open(activity, "1")
    camera2("setZoom", mapOf("value" to 2.0))
    assertEquals(2f, control(CaptureRequest.CONTROL_ZOOM_RATIO))
    assertEquals(Rect(0, 0, 4000, 3000), control(CaptureRequest.SCALER_CROP_REGION))
  }
}
