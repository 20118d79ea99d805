package app.fenrenix

import android.Manifest
import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Rational
import android.util.Size
import android.util.SizeF
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers
import io.flutter.plugin.common.MethodChannel

/** The answer that Dart gets to one method call. */
class Reply : MethodChannel.Result {
  var done = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  var notImplemented = false

  override fun success(result: Any?) { value = result; done = true }
  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    code = errorCode; message = errorMessage; done = true
  }
  override fun notImplemented() { notImplemented = true; done = true }
  override fun toString() = when {
    !done -> "no reply"
    notImplemented -> "notImplemented"
    code != null -> "error $code: $message"
    else -> "success $value"
  }
}

/** The host's part, for the tests and the example: cameras, the activity, and Dart's calls. */
object Host {
  /** Characteristics of a camera as Robolectric's camera service gives them. */
  fun camera(
    facing: Int = CameraCharacteristics.LENS_FACING_BACK,
    focal: Float = 5f,
    sensorWidth: Float = 6.4f,
    jpegSizes: List<Size> = listOf(Size(800, 600), Size(640, 360), Size(320, 240)),
    physicalIds: List<String> = emptyList(),
    exposure: Boolean = true,
  ): CameraCharacteristics {
    val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = shadowOf(chars)
    shadow.set(CameraCharacteristics.LENS_FACING, facing)
    shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
    shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(sensorWidth, 4.8f))
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
    shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
    if (exposure) {
      shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(-6, 6))
      shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, Rational(1, 3))
    }
    shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true)
    val capabilities = if (physicalIds.isEmpty()) intArrayOf() else
      intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA)
    shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, capabilities)
    if (physicalIds.isNotEmpty()) {
      shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS,
        physicalIds.joinToString("\u0000", postfix = "\u0000").toByteArray())
    }
    // 0x21 is the internal format that the framework maps to ImageFormat.JPEG.
    val map = StreamConfigurationMapBuilder.newBuilder()
    jpegSizes.forEach { map.addOutputSize(0x21, it) }
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
    return chars
  }

  fun addCamera(id: String, chars: CameraCharacteristics = camera()) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
    shadowOf(manager).addCamera(id, chars)
  }

  fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

  /** Starts MainActivity as the Flutter host does: onCreate makes the engine and configures it. */
  fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /** Calls [method] on [channel] as Dart does, and waits up to [seconds] for the answer. */
  fun call(activity: MainActivity, channel: String, method: String, args: Map<String, Any?> = emptyMap(), seconds: Int = 5): Reply {
    val reply = Reply()
    activity.flutterEngine!!.dartExecutor.binaryMessenger.send(channel, method, args, reply)
    return await(reply, seconds)
  }

  /** Runs the main looper until [reply] is answered, for up to [seconds]. */
  fun await(reply: Reply, seconds: Int = 5): Reply {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!reply.done && System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
    return reply
  }

  /** The looper of the bridge's camera thread, so that a test can hold its callbacks back. */
  fun cameraLooper(activity: MainActivity) =
    shadowOf(ReflectionHelpers.getField<Handler>(ReflectionHelpers.getField<Any>(activity, "camera2Bridge"), "handler").looper)

  /** Opens camera [id] and waits until its preview session runs. */
  fun open(activity: MainActivity, id: String = "0", args: Map<String, Any?> = emptyMap()): Reply {
    grant(Manifest.permission.CAMERA)
    val reply = call(activity, "bcam/camera2", "open", mapOf("cameraId" to id) + args)
    val end = System.currentTimeMillis() + 5000
    while (call(activity, "bcam/camera2", "isReady").value != true && System.currentTimeMillis() < end) Thread.sleep(5)
    return reply
  }
}
