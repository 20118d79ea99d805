/*
 * Exercises the bcam/native channel, which hands the user on to other camera apps through intents.
 * Each test instance launches its own MainActivity, and the shadow package manager decides which
 * apps appear installed.
 */
package app.fenrenix

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeChannelTest {
  private val activity = Host.launch()

  private fun native(method: String, args: Map<String, Any?> = emptyMap()) =
    Host.call(activity, "bcam/native", method, args)

  @Test fun openCameraStartsTheSystemStillCamera() {
    // The call answers true and starts the system's still-image camera intent.
    assertEquals(true, native("openCamera").value)
    assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(activity).nextStartedActivity.action)
  }

  @Test fun liteCameraIsFoundAndOpenedWithItsDeepLink() {
    val args = mapOf("project" to "p1", "segments" to listOf("a", "b"))
    // Before the lite package has a launcher activity, both calls answer false.
    assertEquals(false, native("isLiteCameraInstalled").value)
    assertEquals(false, native("openLiteCamera", args).value)
    val lite = ComponentName("com.example.bcam_lite", "com.example.bcam_lite.MainActivity")
    val packages = shadowOf(activity.packageManager)
    packages.addActivityIfNotPresent(lite)
    packages.addIntentFilterForActivity(lite, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    assertEquals(true, native("isLiteCameraInstalled").value)
    assertEquals(true, native("openLiteCamera", args).value)
    val started = shadowOf(activity).nextStartedActivity
    assertEquals("com.example.bcam_lite", started.component?.packageName)
    // The deep link carries the project and the segments joined with '/', which is encoded as %2F
    // in the query.
    assertEquals("bcamlite://capture?project=p1&segments=a%2Fb", started.dataString)
  }
}
