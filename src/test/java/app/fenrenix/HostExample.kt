package app.fenrenix

import android.graphics.BitmapFactory
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, as the Flutter host and Dart do it: one back camera in Robolectric's camera service,
 * MainActivity launched, then Dart's calls on `bcam/camera2`, a square photo among them. Run it with
 * `mvn -q test -Dtest=HostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test fun run() {
    Host.addCamera("0")
    val activity = Host.launch()
    println("listCameras: " + Host.call(activity, "bcam/camera2", "listCameras"))
    println("open: " + Host.open(activity))
    println("isReady: " + Host.call(activity, "bcam/camera2", "isReady"))
    println("setCropAspect: " + Host.call(activity, "bcam/camera2", "setCropAspect", mapOf("w" to 1, "h" to 1)))
    val photo = activity.cacheDir.resolve("photo.jpg")
    println("takePhoto: " + Host.call(activity, "bcam/camera2", "takePhoto", mapOf("path" to photo.path)))
    val bitmap = photo.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    println("photo: ${bitmap.width}x${bitmap.height} pixels")
    println("close: " + Host.call(activity, "bcam/camera2", "close"))
  }
}
