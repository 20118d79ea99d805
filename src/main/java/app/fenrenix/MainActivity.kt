/*
 * Hosts the Flutter UI and answers three method channels: bcam/camera2 forwards camera calls to a
 * BcamCamera2Bridge built when the engine is configured, bcam/native starts external camera
 * activities, and bcam/location turns a fresh location fix into a street address. Asynchronous
 * work such as captures, video, location fixes and permission prompts answers Dart later through a
 * saved MethodChannel.Result, on the main thread. The volumeShutterEnabled flag, set from Dart,
 * lets onKeyDown turn the volume-down key into a shutter event sent back over the camera channel.
 * The bridge lives from configureFlutterEngine until onDestroy disposes it.
 */
package app.fenrenix

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.Locale

class MainActivity : FlutterActivity() {

    /** Gdy włączone, klawisz ściszania wyzwala migawkę. */
    private var volumeShutterEnabled: Boolean = false
    /** Kanał metod do wysyłania zdarzeń migawki z klawisza ściszania. */
    private var cameraChannel: MethodChannel? = null

    // Native Camera2 bridge driven by the `bcam/camera2` MethodChannel.
    private var camera2Bridge: BcamCamera2Bridge? = null

    /**
     * Builds the bridge before any handler is registered, so each camera handler below can
     * dereference camera2Bridge with !!. After onDestroy nulls it, those !! calls throw, and the
     * catch at the end of the handler reports that as a CAMERA2 error.
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        // The bridge registers its preview textures with the Flutter renderer.
        camera2Bridge = BcamCamera2Bridge(this, flutterEngine.renderer)

        // `bcam/camera2` — primary native camera API.
        cameraChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bcam/camera2")
        // The channel is kept in a field rather than a local because onKeyDown reuses it to push
        // volumeDownPressed to Dart.
        cameraChannel!!.setMethodCallHandler { call, result ->
            try {
                when (call.method) {
                    "listCameras" -> result.success(camera2Bridge!!.listCameras())

                    "open" -> {
                        // A missing required argument throws, and the catch at the end of the
                        // handler reports it as CAMERA2 with the message, e.g. "cameraId is
                        // required". Every required argument below follows the same pattern.
                        val cameraId = call.argument<String>("cameraId")
                            ?: throw IllegalStateException("cameraId is required")
                        val physicalId = call.argument<String>("physicalId")
                        // Preview size defaults to 1080x1920 when Dart omits it. Photo size
                        // defaults to 0x0 and is passed to the bridge unchanged.
                        val width = call.argument<Int>("width") ?: 1080
                        val height = call.argument<Int>("height") ?: 1920
                        val photoW = call.argument<Int>("photoWidth") ?: 0
                        val photoH = call.argument<Int>("photoHeight") ?: 0
                        result.success(camera2Bridge!!.open(cameraId, physicalId, width, height, photoW, photoH))
                    }

                    "close" -> {
                        camera2Bridge!!.close()
                        result.success(null)
                    }

                    "takePhoto" -> {
                        val path = call.argument<String>("path")
                            ?: throw IllegalStateException("path is required")
                        // The capture finishes later through the callback, so the result is
                        // answered inside it rather than here. runOnUiThread makes the reply
                        // happen on the main thread, whatever thread the bridge calls back on. An
                        // exception thrown synchronously by takePhoto still reaches the CAMERA2
                        // catch, while a false callback gives CAPTURE.
                        camera2Bridge!!.takePhoto(path) { ok ->
                            runOnUiThread {
                                if (ok) result.success(null)
                                else result.error("CAPTURE", "Native photo capture failed", null)
                            }
                        }
                    }

                    "startVideo" -> {
                        val path = call.argument<String>("path")
                            ?: throw IllegalStateException("path is required")
                        // Uses the same deferred, main-thread reply as takePhoto. Start and stop
                        // failures both report under the VIDEO code.
                        camera2Bridge!!.startVideo(path) { ok ->
                            runOnUiThread {
                                if (ok) result.success(null)
                                else result.error("VIDEO", "Native video start failed", null)
                            }
                        }
                    }

                    "stopVideo" -> {
                        camera2Bridge!!.stopVideo { ok ->
                            runOnUiThread {
                                if (ok) result.success(null)
                                else result.error("VIDEO", "Native video stop failed", null)
                            }
                        }
                    }

                    "setZoom" -> {
                        // Dart doubles are read as Double and narrowed to Float, e.g. 2.5 becomes
                        // 2.5f, and a missing value means 1.0f. A value of another type fails the
                        // cast and is answered through the CAMERA2 catch.
                        val value = (call.argument<Double>("value")?.toFloat()) ?: 1.0f
                        camera2Bridge!!.setZoom(value)
                        result.success(null)
                    }

                    "setFocus" -> {
                        // Each coordinate defaults to 0.5 on its own, so sending only x keeps y at
                        // the centre.
                        val x = (call.argument<Double>("x")?.toFloat()) ?: 0.5f
                        val y = (call.argument<Double>("y")?.toFloat()) ?: 0.5f
                        camera2Bridge!!.setFocus(x, y)
                        result.success(null)
                    }

                    "setTorch" -> {
                        // Only a Boolean true enables. null, a missing key or any other value,
                        // such as the string "true", disables.
                        camera2Bridge!!.setTorch(call.argument<Any>("enabled") == true)
                        result.success(null)
                    }

                    "setFlashMode" -> {
                        // A missing mode becomes "off". The string is passed to the bridge without
                        // checking.
                        val mode = call.argument<String>("mode") ?: "off"
                        camera2Bridge!!.setFlashMode(mode)
                        result.success(null)
                    }

                    // Przekazuje proporcje kadrowania (w:h) do mostka.
                    "setCropAspect" -> {
                        // Missing sides become 0 and are forwarded as they are; w=4, h=3 asks for
                        // 4:3.
                        val w = call.argument<Int>("w") ?: 0
                        val h = call.argument<Int>("h") ?: 0
                        camera2Bridge!!.setCropAspect(w, h)
                        result.success(null)
                    }

                    "setExposureLock" -> {
                        camera2Bridge!!.setExposureLock(call.argument<Any>("locked") == true)
                        result.success(null)
                    }

                    "isReady" -> result.success(camera2Bridge!!.isReady())

                    "setExposure" -> {
                        // A missing exposure value means 0f. It is narrowed the same way as the
                        // zoom value.
                        val value = (call.argument<Double>("value")?.toFloat()) ?: 0f
                        camera2Bridge!!.setExposure(value)
                        result.success(null)
                    }

                    "getExposureRange" -> {
                        val cameraId = call.argument<String>("cameraId")
                            ?: throw IllegalStateException("cameraId is required")
                        result.success(camera2Bridge!!.getExposureRange(cameraId))
                    }

                    "getPhotoSizes" -> {
                        val cameraId = call.argument<String>("cameraId")
                            ?: throw IllegalStateException("cameraId is required")
                        result.success(camera2Bridge!!.photoSizes(cameraId))
                    }

                    "availableBytes" -> {
                        val path = call.argument<String>("path")
                            ?: throw IllegalStateException("path is required")
                        result.success(camera2Bridge!!.availableBytes(path))
                    }

                    "scanMedia" -> {
                        val path = call.argument<String>("path")
                            ?: throw IllegalStateException("path is required")
                        // Media is scanned as image/jpeg unless Dart names another MIME type.
                        val mimeType = call.argument<String>("mimeType") ?: "image/jpeg"
                        camera2Bridge!!.scanMedia(path, mimeType)
                        result.success(null)
                    }

                    "captureLocation" -> {
                        // captureLocation answers synchronously. When it has to ask for permission
                        // it returns null, so Dart receives null and must call again once
                        // permission is granted.
                        result.success(captureLocation())
                    }

                    "setVolumeShutterEnabled" -> {
                        // Uses the same strict Boolean test as setTorch: anything other than true
                        // turns the volume shutter off.
                        volumeShutterEnabled = call.argument<Any>("enabled") == true
                        result.success(null)
                    }

                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Catches every Exception thrown synchronously by the branches above, including
                // missing-argument errors and !! failures. Failures reported later through bridge
                // callbacks do not pass through here.
                result.error("CAMERA2", e.message, null)
            }
        }

        // This channel shares no state with the camera channel; each call stands alone.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "bcam/native").setMethodCallHandler { call, result ->
            when (call.method) {
                "openCamera" -> {
                    // Opens the system camera app.
                    try {
                        // If no activity handles the still-image action, startActivity throws and
                        // the catch answers NO_CAMERA. true means only that the activity was
                        // started.
                        val intent = Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA)
                        startActivity(intent)
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("NO_CAMERA", e.message, null)
                    }
                }
                "isLiteCameraInstalled" -> {
                    // Czy aplikacja bcam_lite jest zainstalowana na tym urządzeniu.
                    val launch = packageManager.getLaunchIntentForPackage("com.example.bcam_lite")
                    // getLaunchIntentForPackage returns null when the package offers no launch
                    // intent, so null is read as not installed.
                    result.success(launch != null)
                }
                "openLiteCamera" -> {
                    // Uruchamia aparat bcam_lite głębokim linkiem bcamlite://capture.
                    // Parametry: project + segments (łączone znakiem '/').
                    val launch = packageManager.getLaunchIntentForPackage("com.example.bcam_lite")
                    if (launch == null) {
                        result.success(false)
                    } else {
                        val project = call.argument<String>("project") ?: ""
                        val segments = call.argument<List<String>>("segments") ?: emptyList()
                        // With project "p1" and segments ["a","b"], this builds scheme bcamlite,
                        // authority capture, project=p1 and segments=a/b. Empty values still
                        // appear as empty parameters.
                        val uri = Uri.Builder()
                            .scheme("bcamlite")
                            .authority("capture")
                            .appendQueryParameter("project", project)
                            .appendQueryParameter("segments", segments.joinToString("/"))
                            .build()
                        // The package's own launch intent keeps its target component and only
                        // gains the deep-link data, so the link opens that app directly.
                        launch.data = uri
                        startActivity(launch)
                        result.success(true)
                    }
                }
                else -> result.notImplemented()
            }
        }

        // This channel only resolves addresses; any other method is answered as not implemented.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, LOCATION_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                "resolveAddress" -> resolveAddress(result)
                else -> result.notImplemented()
            }
        }
    }

    // Gdy migawka pod klawiszem jest włączona, klawisz ściszania jest połykany,
    // a zdarzenie trafia do Darta tylko przy pierwszym naciśnięciu (bez powtórzeń).
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeShutterEnabled) {
            if (event.repeatCount == 0) {
                cameraChannel?.invokeMethod("volumeDownPressed", null)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Holds the resolveAddress result while the permission dialog is open.
     * onRequestPermissionsResult takes it and clears it.
     */
    private var pendingLocationResult: MethodChannel.Result? = null
    private val locationRequestCode = 4101

    private fun resolveAddress(result: MethodChannel.Result) {
        // Either fine or coarse permission is enough; the call defers only when both are missing.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result is stored instead of answered, so Dart's call stays pending until the
            // dialog closes.
            pendingLocationResult = result
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ),
                locationRequestCode
            )
            return
        }

        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // GPS is preferred over the network provider. If neither is enabled, the call fails at
        // once with LOCATION_OFF.
        val provider = when {
            manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> LocationManager.GPS_PROVIDER
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) -> LocationManager.NETWORK_PROVIDER
            else -> {
                result.error("LOCATION_OFF", "Turn on location services and try again.", null)
                return
            }
        }

        val handler = Handler(Looper.getMainLooper())
        // lateinit lets the listener refer to the timeout before it is created. The listener is
        // registered only after timeout is assigned, so it is always initialised when read.
        lateinit var timeout: Runnable
        val listener = object : LocationListener {
            // The first fix cancels further updates and the pending timeout, so the result is
            // answered once.
            override fun onLocationChanged(location: Location) {
                manager.removeUpdates(this)
                handler.removeCallbacks(timeout)
                resolveAddressFromLocation(location, result)
            }
        }
        // Runs after 20 seconds without a fix. It unregisters the listener so a late fix cannot
        // answer the same result a second time.
        timeout = Runnable {
            manager.removeUpdates(listener)
            result.error("LOCATION_TIMEOUT", "Location could not be determined in time.", null)
        }

        try {
            // Both the listener and the timeout run on the main looper, so the result is answered
            // on the main thread. If requestSingleUpdate throws SecurityException, postDelayed is
            // skipped and no timeout is scheduled.
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper())
            handler.postDelayed(timeout, 20_000)
        } catch (e: SecurityException) {
            result.error("LOCATION_PERMISSION", "Location permission is required.", null)
        }
    }

    private fun resolveAddressFromLocation(location: Location, result: MethodChannel.Result) {
        // Accuracy is a radius in metres: a fix with 75 is rejected, one with exactly 60 passes.
        if (location.accuracy > 60f) {
            result.error(
                "LOW_ACCURACY",
                "Location is not accurate enough. Move to an open area and try again.",
                null
            )
            return
        }
        try {
            // Asks for at most one address. A null or empty list leaves address null, which ends
            // as NO_ADDRESS below.
            @Suppress("DEPRECATION")
            val address = Geocoder(this, Locale.getDefault())
                .getFromLocation(location.latitude, location.longitude, 1)
                ?.firstOrNull()
            val street = listOfNotNull(address?.subThoroughfare, address?.thoroughfare)
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // With subThoroughfare "12", thoroughfare "Main St", locality "Town", adminArea null
            // and postalCode "12345", street is "12 Main St" and formatted is "12 Main St, Town,
            // 12345". Blank parts are dropped, so a missing house number leaves just "Main St".
            val formatted = listOf(street, address?.locality, address?.adminArea, address?.postalCode)
                .filter { !it.isNullOrBlank() }
                .joinToString(", ")
            if (formatted.isBlank()) {
                result.error("NO_ADDRESS", "No address was found.", null)
            } else {
                // accuracy is sent as a Float and is already known to be at most 60.
                result.success(mapOf("address" to formatted, "accuracy" to location.accuracy))
            }
        } catch (e: Exception) {
            // Any geocoder failure maps to GEOCODER; the exception message is not passed on.
            result.error("GEOCODER", "Could not convert the location into an address.", null)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request made by resolveAddress is handled here. Other request codes end after
        // the super call.
        if (requestCode != locationRequestCode) return
        val result = pendingLocationResult
        // The field is cleared before resuming, so a later resolveAddress can store its own
        // result.
        pendingLocationResult = null
        // One granted entry, such as coarse only, is enough. resolveAddress then runs again with
        // the stored result and checks permission itself. An empty grantResults array, as when the
        // dialog is interrupted, counts as denied.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            result?.let(::resolveAddress)
        } else {
            result?.error("LOCATION_PERMISSION", "Location permission is required.", null)
        }
    }

    /**
     * Zwraca najnowszą ostatnią znaną lokalizację (z GPS lub sieci) i
     * przekazuje współrzędne do mostka aparatu.
     *
     * Zwraca `null`, jeśli nie ma uprawnienia (wtedy o nie prosi) albo
     * żaden provider nie zna lokalizacji.
     */
    private fun captureLocation(): Map<String, Any?>? {
        val fine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED &&
            coarse != PackageManager.PERMISSION_GRANTED
        ) {
            // Prosi o uprawnienie; to wywołanie zwraca null.
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
                REQ_LOCATION,
            )
            return null
        }
        // Only cached fixes are read, so the call never waits and the location may be old.
        return try {
            val lm = getSystemService(LOCATION_SERVICE) as LocationManager
            // Bierzemy najnowszą ostatnią znaną lokalizację z GPS i sieci.
            val providers = listOf(
                LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER,
            )
            // Each provider is read inside its own runCatching, so a provider that throws or has
            // no fix drops out without losing the other.
            val candidates = providers.mapNotNull { name ->
                runCatching { lm.getLastKnownLocation(name) }.getOrNull()
            }
            // The newest fix wins by timestamp, not by accuracy: a GPS fix at time 1000 loses to a
            // network fix at time 2000.
            val best = candidates.maxByOrNull { it.time }
            if (best != null) {
                // The bridge receives the coordinates before Dart gets the map. If the bridge is
                // null this step is skipped and the map is still returned.
                camera2Bridge?.setLocation(best.latitude, best.longitude)
                mapOf(
                    "lat" to best.latitude,
                    "lon" to best.longitude,
                    "accuracy" to best.accuracy.toDouble(),
                    "provider" to (best.provider ?: "unknown"),
                )
            } else null
        } catch (_: Throwable) {
            // Any Throwable, including a failed getSystemService, yields null, just as when no fix
            // exists.
            null
        }
    }

    override fun onDestroy() {
        // The bridge is disposed before super.onDestroy and the field is cleared. Later camera
        // calls then fail at !! inside the handler's catch instead of reaching a disposed bridge.
        camera2Bridge?.dispose()
        camera2Bridge = null
        super.onDestroy()
    }

    companion object {
        /**
         * Request code used by captureLocation. It differs from locationRequestCode, so its
         * permission result is not routed to resolveAddress.
         */
        private const val REQ_LOCATION = 7311
        private const val LOCATION_CHANNEL = "bcam/location"
    }
}
