package app.fenrenix

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, as the Flutter host and Dart do it: one back camera in Robolectric's camera service,
 * MainActivity launched, then Dart's calls on `bcam/camera2`. Run it with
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
    println("close: " + Host.call(activity, "bcam/camera2", "close"))
  }
}
