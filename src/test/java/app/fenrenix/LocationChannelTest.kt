/*
 * Exercises the bcam/location channel's resolveAddress call, which asks for location permission,
 * takes one fix and turns it into a street address or an error code. The geocoder stub knows a
 * single address at 40.0, -75.0, fixes are made near it, and the shadow location manager's
 * providers are switched on or off per test while fixes are pushed in by hand. Calls use seconds =
 * 0, so Host.await returns at once without running the main looper: a reply is complete only if it
 * was answered synchronously, and tests that wait for a fix run Host.await or the looper
 * themselves.
 */
package app.fenrenix

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLocationManager
import stubs.devices.KnownAddressGeocoder

@RunWith(RobolectricTestRunner::class)
class LocationChannelTest {
  private lateinit var activity: MainActivity
  private lateinit var locations: ShadowLocationManager

  private fun resolveAddress() = Host.call(activity, "bcam/location", "resolveAddress", seconds = 0)

  /**
   * 0.0003 degrees of latitude puts the fix about 33 m from the known address; the provider
   * defaults to GPS.
   */
  private fun fix(accuracy: Float, latitude: Double = 40.0003) = Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude; longitude = -75.0; this.accuracy = accuracy
  }

  @Before fun launch() {
    // The geocoder's address list is reached through the type, not an instance, so it is cleared
    // before the one known address is added.
    KnownAddressGeocoder.addresses.clear()
    KnownAddressGeocoder.addresses += Address(Locale.US).apply {
      latitude = 40.0; longitude = -75.0
      subThoroughfare = "12"; thoroughfare = "Main St"; locality = "Springfield"; postalCode = "12345"
    }
    activity = Host.launch()
    locations = shadowOf(activity.getSystemService(LocationManager::class.java))
  }

  /** Answers the activity's permission request as the system does, through its activity result. */
  private fun answerPermissions(vararg results: Int) {
    // Results are matched to the requested names in order and delivered as the activity result of
    // the request the activity started, with the extras a multiple-permission request returns.
    val request = shadowOf(activity).nextStartedActivityForResult
    val names = shadowOf(activity).lastRequestedPermission.requestedPermissions
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
  }

  @Test fun permissionIsAskedAndTheCallHeldUntilAnswered() {
    val denied = resolveAddress()
    // With no permission the call is held: it stays unanswered until the request comes back, and
    // two denials end it with LOCATION_PERMISSION.
    assertFalse(denied.done)
    answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED)
    assertEquals("LOCATION_PERMISSION", denied.code)
    val granted = resolveAddress()
    Host.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    // Granting only the second requested permission, with coarse location granted, gets past the
    // permission check; with both providers off the call then ends with LOCATION_OFF.
    answerPermissions(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)
    assertEquals("LOCATION_OFF", granted.code)
  }

  @Test fun gpsFixAtAKnownAddressAnswersItWithoutBlankParts() {
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    val reply = resolveAddress()
    // With GPS enabled no network request is made, even though that provider is on too.
    assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty())
    locations.simulateLocation(fix(40f))
    // Only the non-blank parts of the address are joined, and the fix's 40 m accuracy is passed
    // back unchanged.
    assertEquals(mapOf("address" to "12 Main St, Springfield, 12345", "accuracy" to 40f), Host.await(reply).value)
  }

  @Test fun inaccurateFixOrNoAddressNearIsRefused() {
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    val coarse = resolveAddress()
    locations.simulateLocation(fix(75f))
    // A 75 m fix is refused while a 40 m one is accepted; a precise fix at latitude 41.0, about
    // 111 km away, finds no address.
    assertEquals("LOW_ACCURACY", Host.await(coarse).code)
    val nowhere = resolveAddress()
    locations.simulateLocation(fix(10f, latitude = 41.0))
    assertEquals("NO_ADDRESS", Host.await(nowhere).code)
  }

  @Test fun noProviderOrNoFixInTimeFails() {
    Host.grant(Manifest.permission.ACCESS_FINE_LOCATION)
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
    // With every provider off the answer comes at once, without waiting for a fix.
    assertEquals("LOCATION_OFF", resolveAddress().code)
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    val late = resolveAddress()
    // Twenty seconds of main-looper time pass with no fix, which ends the call with
    // LOCATION_TIMEOUT.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
    assertEquals("LOCATION_TIMEOUT", late.code)
    locations.simulateLocation(fix(10f).apply { provider = LocationManager.NETWORK_PROVIDER })
    shadowOf(Looper.getMainLooper()).idle()
    // A fix that arrives after the timeout leaves the value null: it produces no success.
    assertNull(late.value)
  }
}
