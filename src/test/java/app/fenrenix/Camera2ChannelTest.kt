/*
 * Drives the bcam/camera2 method channel end to end under Robolectric: each call is sent through
 * the launched MainActivity's Flutter messenger as Dart would send it, and the Reply is checked
 * for a value, an error code or not-implemented. Every test starts with camera 0 registered with
 * Host.camera's defaults (back facing, 5 mm lens on a 6.4 mm wide sensor, JPEG sizes 800x600,
 * 640x360 and 320x240, compensation -6..6 in thirds) and a freshly launched activity. Tests
 * register further cameras before they ask about them, and the camera permission is granted only
 * by Host.open or Host.grant.
 */
package app.fenrenix

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.impl.CameraDeviceImpl
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class Camera2ChannelTest {
  private lateinit var activity: MainActivity

  private fun camera2(method: String, args: Map<String, Any?> = emptyMap()) =
    Host.call(activity, "bcam/camera2", method, args)

  @Before fun launch() {
    Host.addCamera("0")
    activity = Host.launch()
  }

  @Test fun listCamerasGivesFacingFocal35AndUltraWidePhysicalLens() {
    Host.addCamera("1", Host.camera(facing = CameraCharacteristics.LENS_FACING_FRONT))
    // Camera 2 is a logical multi-camera whose physical id is 3, and camera 3 is registered with a
    // 2.4 mm lens.
    Host.addCamera("2", Host.camera(physicalIds = listOf("3")))
    Host.addCamera("3", Host.camera(focal = 2.4f))
    @Suppress("UNCHECKED_CAST")
    val cameras = camera2("listCameras").value as List<Map<String, Any?>>
    val back = cameras.single { it["id"] == "0" }
    assertEquals("back", back["facing"])
    // The 35 mm equivalent scales the focal length by 36 mm over the sensor width: 5 × 36 / 6.4 =
    // 28.125.
    assertEquals(28.125f, back["focal35"])
    assertEquals(false, back["ultraWide"])
    assertEquals("front", cameras.single { it["id"] == "1" }["facing"])
    // The physical lens is listed under its logical camera's id, and its focal35 comes from the
    // 2.4 mm lens: 2.4 × 36 / 6.4 = 13.5, which counts as ultra-wide while 28.125 does not.
    val lens = cameras.single { it["physicalId"] == "3" }
    assertEquals("2", lens["id"])
    assertEquals(true, lens["ultraWide"])
    assertEquals(13.5, (lens["focal35"] as Float).toDouble(), 1e-4)
  }

  @Test fun photoSizesLargestFirstAndExposureRangeInEv() {
    val sizes = camera2("getPhotoSizes", mapOf("cameraId" to "0")).value as List<*>
    // Sizes come largest area first, and megapixels is width × height / 1,000,000, e.g. 640 × 360
    // = 230400 gives 0.2304.
    assertEquals(listOf(
      mapOf("width" to 800, "height" to 600, "megapixels" to 0.48),
      mapOf("width" to 640, "height" to 360, "megapixels" to 0.2304),
      mapOf("width" to 320, "height" to 240, "megapixels" to 0.0768),
    ), sizes)
    // A compensation range of -6..6 steps of 1/3 EV becomes -2..2 EV; a camera without those keys
    // reports 0..0.
    assertEquals(mapOf("min" to -2f, "max" to 2f), camera2("getExposureRange", mapOf("cameraId" to "0")).value)
    Host.addCamera("1", Host.camera(exposure = false))
    assertEquals(mapOf("min" to 0f, "max" to 0f), camera2("getExposureRange", mapOf("cameraId" to "1")).value)
  }

  @Test fun openGivesTextureAndReadyUntilClose() {
    // Before Host.open grants the camera permission, open fails with CAMERA2; Host.open then
    // answers with a Long and waits until isReady is true.
    assertEquals("CAMERA2", camera2("open", mapOf("cameraId" to "0")).code)
    assertTrue(Host.open(activity).value is Long)
    assertEquals(true, camera2("isReady").value)
    camera2("close")
    assertEquals(false, camera2("isReady").value)
  }

  @Test fun reopenBeforeTheCameraOpensKeepsOnlyTheNewDevice() {
    // Pausing the bridge's camera looper holds back both opens' device callbacks, so the second
    // open is issued before the first device has opened; once the queue drains, exactly one device
    // created by the shadow camera service may be left unclosed.
    val cameraLooper = Host.cameraLooper(activity)
    Host.grant(Manifest.permission.CAMERA)
    cameraLooper.pause()
    camera2("open", mapOf("cameraId" to "0"))
    camera2("open", mapOf("cameraId" to "0"))
    cameraLooper.unPause()
    cameraLooper.idle()
    val devices = ReflectionHelpers.getStaticField<Set<CameraDeviceImpl>>(ShadowCameraManager::class.java, "createdCameras")
    assertEquals(1, devices.count { !ReflectionHelpers.callInstanceMethod<Boolean>(it, "isClosed") })
  }

  @Test fun videoStartsAndStops() {
    // With nothing recording, stopVideo fails with VIDEO.
    assertEquals("VIDEO", camera2("stopVideo").code)
    Host.open(activity)
    val path = activity.cacheDir.resolve("clip.mp4").path
    assertEquals("success null", camera2("startVideo", mapOf("path" to path)).toString())
    // A photo can be taken while recording; "success null" is a success with a null value.
    assertEquals("success null", camera2("takePhoto", mapOf("path" to activity.cacheDir.resolve("still.jpg").path)).toString())
    assertEquals("success null", camera2("stopVideo").toString())
  }

  @Test fun availableBytesAndScanMedia() {
    val dir = activity.cacheDir.path
    // Registers 100 blocks, 40 free and 25 available; the answer counts only the 25 available
    // blocks, times the shadow's block size.
    ShadowStatFs.registerStats(dir, 100, 40, 25)
    assertEquals(25L * ShadowStatFs.BLOCK_SIZE, camera2("availableBytes", mapOf("path" to dir)).value)
    camera2("scanMedia", mapOf("path" to "$dir/a.mp4", "mimeType" to "video/mp4"))
    assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains("$dir/a.mp4"))
    assertTrue(ShadowMediaScannerConnection.getSavedMimeTypes().contains("video/mp4"))
  }

  @Test fun volumeDownReachesDartOnceWhenEnabled() {
    val sent = mutableListOf<String>()
    // Records the name of each method the host sends to Dart on bcam/camera2.
    activity.flutterEngine!!.dartExecutor.binaryMessenger.setDartHandler("bcam/camera2") { sent += it.method }
    val press = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
    // Until the volume shutter is enabled the key is not consumed, so it is left to the system.
    assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press))
    camera2("setVolumeShutterEnabled", mapOf("enabled" to true))
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, press))
    // A repeat of the held key (repeat count 1) is still consumed but sends nothing more, so Dart
    // hears a single volumeDownPressed.
    assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.changeTimeRepeat(press, 1, 1)))
    assertEquals(listOf("volumeDownPressed"), sent)
  }

  @Test fun unknownMethodMissingArgumentAndDestroyedActivity() {
    assertTrue(camera2("nope").notImplemented)
    val missing = camera2("open")
    assertEquals("CAMERA2", missing.code)
    assertEquals("cameraId is required", missing.message)
    // A second activity is launched and destroyed, and the reassigned field sends later calls to
    // it; isReady then fails with CAMERA2 instead of answering.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    activity = controller.get()
    controller.destroy()
    assertEquals("CAMERA2", camera2("isReady").code)
  }
}
