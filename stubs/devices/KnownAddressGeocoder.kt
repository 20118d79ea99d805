// Stand-in for the geocoder's server, which can't be had here: a Robolectric shadow of
// android.location.Geocoder that answers from a list of known addresses, shared by every Geocoder.
// The host's part (tests, the example) adds the addresses. Compiled with the tests only.
package stubs.devices

import android.location.Address
import android.location.Geocoder
import android.location.Location
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class KnownAddressGeocoder {

  /** The known addresses within [NEAR_METRES] of the point, nearest first, at most [maxResults]. */
  @Implementation
  protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
    val distance = FloatArray(1)
    return addresses
      .map { address ->
        Location.distanceBetween(latitude, longitude, address.latitude, address.longitude, distance)
        address to distance[0]
      }
      .filter { it.second <= NEAR_METRES }
      .sortedBy { it.second }
      .take(maxResults)
      .map { it.first }
  }

  companion object {
    const val NEAR_METRES = 100f

    /** Each with its own latitude and longitude. */
    val addresses = CopyOnWriteArrayList<Address>()
  }
}
