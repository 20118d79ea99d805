/*
 * Runs one Camera2 device behind a Flutter texture. open() creates the texture, a JPEG ImageReader
 * and the device, then a session whose repeating request feeds the preview. Zoom, flash, torch,
 * exposure and focus live in fields, and applyControls folds them into every request, so most
 * setters store a value and then rebuild the repeating preview request. takePhoto and startVideo
 * need the session that open() sets up; photo frames reach the reader's listener, which crops,
 * writes EXIF and GPS and reports to the single completion taken through takePhotoCompletion.
 * Camera and reader callbacks run on one HandlerThread, and close() releases everything.
 */
package app.fenrenix

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.ExifInterface
import android.media.ImageReader
import android.media.MediaRecorder
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.StatFs
import android.util.Log
import android.util.Size
import android.view.Surface

import io.flutter.view.TextureRegistry

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong

/**
 * Camera2 preview, photo, and video engine.
 *
 * Preview, photo, video, zoom, AE/AF, flash/torch, and crop all use Camera2.
 */
class BcamCamera2Bridge(
  private val context: Context,
  private val textures: TextureRegistry,
) {
  private val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
  /**
   * Camera callbacks, the reader listener, session callbacks and the photo timeout all run on this
   * thread; it is started here and stopped only in dispose().
   */
  private val thread = HandlerThread("bcam-camera2").also { it.start() }
  private val handler = Handler(thread.looper)

  private var camera: CameraDevice? = null
  private var session: CameraCaptureSession? = null
  private var reader: ImageReader? = null
  private var textureEntry: TextureRegistry.SurfaceTextureEntry? = null
  private var previewSurface: Surface? = null
  private var videoSurface: Surface? = null
  private var mediaRecorder: MediaRecorder? = null
  /**
   * Non-null while a capture is outstanding; takePhoto refuses a second photo until the reader
   * listener, the timeout or close() clears it.
   */
  private var pendingPhoto: String? = null
  /**
   * Set by takePhoto and read through takePhotoCompletion, so each completion fires at most once.
   */
  private var photoCompletion: ((Boolean) -> Unit)? = null
  private var photoTimeout: Runnable? = null

  private var currentCameraId: String? = null
  private var currentPhysicalCameraId: String? = null
  /**
   * Preview buffer size; startVideo also falls back to these two values, swapped, when no recorder
   * size qualifies.
   */
  private var outputWidth = 1080
  private var outputHeight = 1920
  /**
   * Zero in either dimension means open() picks the largest JPEG size instead of the closest
   * match.
   */
  private var requestedPhotoWidth = 0
  private var requestedPhotoHeight = 0
  /**
   * Aspect applied when a photo is written; zero in either value leaves the JPEG uncropped.
   */
  private var cropAspectW = 0
  private var cropAspectH = 0
  /**
   * Kept at or above 1 by setZoom; applyControls clamps it further to what the camera supports.
   */
  private var currentZoom = 1f
  /**
   * "auto", "always" and "torch" change the AE or flash settings; any other string behaves as off.
   */
  private var flashMode = "off"
  private var torch = false
  /**
   * Held in EV and turned into compensation steps by applyControls.
   */
  private var exposureEv = 0f
  private var exposureLocked = false
  /**
   * Focus point as fractions 0..1 of the current crop region; the default is its centre.
   */
  private var focusX = 0.5f
  private var focusY = 0.5f

  /**
   * Written on the camera thread and read by isReady() from the caller's thread.
   */
  @Volatile private var ready = false

  /**
   * Read when the next photo frame is written, so no request needs rebuilding.
   */
  fun setCropAspect(w: Int, h: Int) {
    cropAspectW = w; cropAspectH = h
  }
  /**
   * NaN means no location; GPS tags are written only when both values are set.
   */
  private var gpsLat: Double = Double.NaN
  private var gpsLon: Double = Double.NaN

  fun setLocation(lat: Double, lon: Double) {
    gpsLat = lat; gpsLon = lon
  }

  fun listCameras(): List<Map<String, Any?>> {
    // Probe the reported IDs plus 0..9 and expose only metadata Camera2 reports for
    // each candidate; a back camera may add its first ultra-wide physical lens.
    val candidates = (manager.cameraIdList.toList() + (0..9).map(Int::toString)).distinct()
    // Each candidate yields nothing when its characteristics or facing are missing, else the
    // logical entry and at most one physical ultra-wide; distinct() has already dropped probed IDs
    // that repeat reported ones.
    return candidates.flatMap { id ->
      val characteristics = runCatching { manager.getCameraCharacteristics(id) }.getOrNull()
        ?: return@flatMap emptyList()
      val facing = characteristics.get(CameraCharacteristics.LENS_FACING) ?: return@flatMap emptyList()
      val focal = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.firstOrNull() ?: 0f
      val sensor = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
      // 35 mm equivalent via 36 mm over the sensor width: 4.3 mm on a 6.4 mm wide sensor gives 4.3
      // × 5.625 ≈ 24.2; without a sensor size the raw focal length is used.
      val focal35 = if (sensor != null && sensor.width > 0f) focal * (36f / sensor.width) else focal
      val zoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        characteristics.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
      } else null
      // Marked ultra-wide when the equivalent focal length is under 24 or the minimum zoom ratio
      // is below 1.
      val logical = mapOf(
        "id" to id,
        "facing" to if (facing == CameraCharacteristics.LENS_FACING_FRONT) "front" else "back",
        "focal35" to focal35,
        "minZoom" to (zoom?.lower ?: 1f),
        "ultraWide" to (focal35 > 0f && focal35 < 24f || (zoom?.lower ?: 1f) < 1f),
        "flash" to (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
      )
      // Only on API 28+; keeps the first back-facing physical lens under 24 mm equivalent, and its
      // entry carries the logical id too because open() needs both.
      val physical = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        characteristics.physicalCameraIds.mapNotNull { physicalId ->
          val physicalCharacteristics = runCatching { manager.getCameraCharacteristics(physicalId) }.getOrNull()
            ?: return@mapNotNull null
          val physicalFocal = physicalCharacteristics.get(
            CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS,
          )?.firstOrNull() ?: 0f
          val physicalSensor = physicalCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
          val physicalFocal35 = if (physicalSensor != null && physicalSensor.width > 0f) {
            physicalFocal * (36f / physicalSensor.width)
          } else physicalFocal
          if (facing != CameraCharacteristics.LENS_FACING_BACK || physicalFocal35 <= 0f || physicalFocal35 >= 24f) {
            return@mapNotNull null
          }
          mapOf(
            "id" to id,
            "physicalId" to physicalId,
            "facing" to "back",
            "focal35" to physicalFocal35,
            "minZoom" to 1f,
            "ultraWide" to true,
            "flash" to (physicalCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true),
          )
        }.firstOrNull()
      } else null
      // listOfNotNull drops the physical entry when no lens qualified.
      listOfNotNull(logical, physical)
    }
  }



  /**
   * Largest area first; 4000x3000 reports 12.0 megapixels. Lookup errors for an unknown id are not
   * caught here.
   */
  fun photoSizes(cameraId: String): List<Map<String, Any>> {
    val chars = manager.getCameraCharacteristics(cameraId)
    val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return emptyList()
    return map.getOutputSizes(ImageFormat.JPEG)?.sortedByDescending { it.width.toLong() * it.height }
      ?.map { mapOf("width" to it.width, "height" to it.height, "megapixels" to it.width.toDouble() * it.height / 1_000_000.0) }
      ?: emptyList()
  }

  /**
   * Returns the texture id at once; the device opens asynchronously and ready turns true only when
   * the session is configured.
   */
  fun open(
    cameraId: String,
    physicalCameraId: String?,
    width: Int,
    height: Int,
    photoWidth: Int,
    photoHeight: Int,
  ): Long {
    if (context.checkSelfPermission(Manifest.permission.CAMERA) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      throw IllegalStateException("Camera permission is not granted")
    }
    // Releases any earlier device, session, reader and texture before new ones replace them.
    close()
    ready = false
    currentCameraId = cameraId
    currentPhysicalCameraId = physicalCameraId
    outputWidth = width; outputHeight = height
    requestedPhotoWidth = photoWidth; requestedPhotoHeight = photoHeight
    val entry = textures.createSurfaceTexture()
    val texture = entry.surfaceTexture().apply { setDefaultBufferSize(width, height) }
    textureEntry = entry

    // Pick the JPEG size closest in aspect and area to the requested photo size, else the largest.
    val chars = activeCharacteristics()
    val streamMap = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
    val sizes = streamMap?.getOutputSizes(ImageFormat.JPEG)
    val requestedJpeg = if (sizes.isNullOrEmpty()) Size(width, height) else {
      if (requestedPhotoWidth > 0 && requestedPhotoHeight > 0) {
        val ratio = requestedPhotoWidth.toDouble() / requestedPhotoHeight
        // The aspect difference is weighted by ten million so it outranks area: for a 4000x3000
        // request, 4000x2250 costs about 4.44M + 3.0M = 7.44M, while 3264x2448 (same 4:3) costs
        // about 4.0M and wins.
        sizes.minBy { size ->
          abs(size.width.toDouble() / size.height - ratio) * 10_000_000 +
            abs(size.width.toLong() * size.height - requestedPhotoWidth.toLong() * requestedPhotoHeight).toDouble()
        }
      } else sizes.maxBy { it.width.toLong() * it.height }
    }
    // Holds two images at most; each one is closed at the end of the listener.
    val jpegReader = ImageReader.newInstance(requestedJpeg.width, requestedJpeg.height, ImageFormat.JPEG, 2)
    reader = jpegReader
    // Runs on the handler; frames arriving with no pending path are only closed.
    jpegReader.setOnImageAvailableListener({ r ->
      r.acquireLatestImage()?.let { img ->
        val path = pendingPhoto; pendingPhoto = null
        if (path != null) {
          try {
            val buffer = img.planes[0].buffer
            val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
            val cw = cropAspectW; val ch = cropAspectH
            val finalBytes = if (cw > 0 && ch > 0) cropToAspect(bytes, cw, ch) else bytes
            FileOutputStream(File(path)).use { it.write(finalBytes) }
            // cropToAspect returns the same array when it did not re-encode, so the camera's tags
            // are copied only onto a JPEG rebuilt by Bitmap.compress, which writes none of them.
            if (finalBytes !== bytes) copyExif(bytes, path)
            if (!gpsLat.isNaN() && !gpsLon.isNaN()) writeGps(path, gpsLat, gpsLon)
            takePhotoCompletion()?.invoke(true)
          } catch (_: Exception) {
            takePhotoCompletion()?.invoke(false)
          }
        }
        // The frame came, so the pending timeout is cancelled.
        photoTimeout?.let(handler::removeCallbacks); photoTimeout = null
        photoCompletion = null
        img.close()
      }
    }, handler)

    // Opening is asynchronous; its callbacks arrive on the camera thread.
    manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
      override fun onOpened(device: CameraDevice) {
        // A later open() or close() has replaced this one, so its device is closed and not kept.
        if (textureEntry !== entry) { device.close(); return }
        camera = device
        val surface = Surface(texture).also { previewSurface = it }
        val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        request.addTarget(surface)
        // The session holds both the preview and JPEG reader surfaces, so takePhoto can capture
        // without reconfiguring it.
        createSession(device, listOf(surface, reader!!.surface),
          object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(s: CameraCaptureSession) {
              session = s
              // camera is already set, so applyControls can read the active characteristics.
              applyControls(request)
              val preview = request.build()
              previewRequest = preview
              s.setRepeatingRequest(preview, null, handler)
              // ready turns true only once the repeating preview request is running.
              ready = true
            }
            // On failure ready stays false, so isReady() keeps reporting false.
            override fun onConfigureFailed(s: CameraCaptureSession) {
              ready = false
            }
          })
      }
      // Marks the bridge not ready and closes the lost device.
      override fun onDisconnected(device: CameraDevice) {
        ready = false
        device.close()
      }
      override fun onError(device: CameraDevice, error: Int) {
        ready = false
        device.close()
      }
    }, handler)
    // The caller gets the texture id before the camera has finished opening.
    return entry.id()
  }

  /**
   * Crops the JPEG about its centre to w:h as the photo is shown; an EXIF rotation of 90 or 270
   * degrees means the stored pixels are cropped to h:w. A photo that already has that aspect comes
   * back as the very same array.
   */
  private fun cropToAspect(bytes: ByteArray, w: Int, h: Int): ByteArray {
    val orientation = ExifInterface(ByteArrayInputStream(bytes))
      .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
    val turned = orientation == ExifInterface.ORIENTATION_ROTATE_90 ||
      orientation == ExifInterface.ORIENTATION_ROTATE_270
    // Swapped for rotated photos: a 4:3 aspect on a 90-degree photo crops the stored pixels to
    // 3:4.
    val aw = if (turned) h else w
    val ah = if (turned) w else h
    // If the JPEG cannot be decoded, the original bytes come back unchanged.
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
    // The side that is too long for the aspect is cut; the other is kept whole.
    val tooWide = bitmap.width.toLong() * ah > bitmap.height.toLong() * aw
    // A 4000x3000 image cropped to 1:1 is too wide, so it becomes 3000x3000 with a left offset of
    // 500.
    val outW = if (tooWide) (bitmap.height.toLong() * aw / ah).toInt() else bitmap.width
    val outH = if (tooWide) bitmap.height else (bitmap.width.toLong() * ah / aw).toInt()
    if (outW == bitmap.width && outH == bitmap.height) return bytes
    val cropped = Bitmap.createBitmap(bitmap, (bitmap.width - outW) / 2, (bitmap.height - outH) / 2, outW, outH)
    // Re-encoded at quality 95.
    return ByteArrayOutputStream().also { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
  }

  /**
   * Copies the camera's EXIF tags from the original JPEG onto the file at path. The pixel
   * dimensions stay those of the new file.
   */
  private fun copyExif(rawBytes: ByteArray, path: String) {
    val source = ExifInterface(ByteArrayInputStream(rawBytes))
    val target = ExifInterface(path)
    listOf(
      ExifInterface.TAG_ORIENTATION, ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL,
      ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_EXPOSURE_TIME,
      ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH,
      ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE,
    ).forEach { tag -> source.getAttribute(tag)?.let { target.setAttribute(tag, it) } }
    // Rewrites the tags into the file at path in place.
    target.saveAttributes()
  }

  /** Writes the coordinates as degrees/minutes/seconds rationals with their N/S and E/W refs. */
  private fun writeGps(path: String, lat: Double, lon: Double) {
    // Turns the absolute value into whole degrees, whole minutes and seconds in ten-thousandths:
    // 12.3456 gives "12/1,20/1,441600/10000"; the sign goes only into the N/S or E/W ref.
    fun dms(value: Double): String {
      val a = abs(value)
      val degrees = a.toInt()
      val minutes = ((a - degrees) * 60).toInt()
      val seconds = ((a - degrees) * 3600 - minutes * 60) * 10_000
      return "$degrees/1,$minutes/1,${seconds.roundToLong()}/10000"
    }
    // Opens the JPEG just written, after any EXIF copy.
    val exif = ExifInterface(path)
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat))
    exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, if (lat >= 0) "N" else "S")
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lon))
    exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, if (lon >= 0) "E" else "W")
    exif.saveAttributes()
  }


  // Characteristics of the camera in use: the chosen physical camera, else the logical one.
  private fun activeCharacteristics(): CameraCharacteristics {
    // Throws after close(), which clears both ids, until open() sets them again.
    val id = currentPhysicalCameraId ?: currentCameraId
      ?: throw IllegalStateException("Camera is not open")
    return manager.getCameraCharacteristics(id)
  }

  // Public Camera2 API only supports routing outputs to a physical target on API 28+.
  private fun createSession(
    device: CameraDevice,
    surfaces: List<Surface>,
    callback: CameraCaptureSession.StateCallback,
  ) {
    val physicalId = currentPhysicalCameraId
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && physicalId != null) {
      // Routes every surface to the chosen physical camera.
      val configs = surfaces.map { surface -> OutputConfiguration(surface).apply { setPhysicalCameraId(physicalId) } }
      // Posting onto the handler keeps session callbacks on the same thread as the older overload.
      val executor = Executor { task -> handler.post(task) }
      device.createCaptureSession(SessionConfiguration(SessionConfiguration.SESSION_REGULAR, configs, executor, callback))
    } else {
      device.createCaptureSession(surfaces, callback, handler)
    }
  }

  /**
   * The pending photo is reported as failed first, and the recorder is stopped before its surface
   * and session are released.
   */
  fun close() {
    ready = false
    photoTimeout?.let(handler::removeCallbacks)
    photoTimeout = null
    takePhotoCompletion()?.invoke(false)
    mediaRecorder?.let { recorder ->
      try { recorder.stop() } catch (_: Exception) {}
      recorder.reset(); recorder.release()
    }
    mediaRecorder = null
    videoSurface?.release(); videoSurface = null
    session?.close(); session = null
    camera?.close(); camera = null
    reader?.close(); reader = null
    textureEntry?.release(); textureEntry = null
    previewSurface?.release(); previewSurface = null
    pendingPhoto = null
    // Clearing the ids makes activeCharacteristics() throw until the next open().
    currentCameraId = null
    currentPhysicalCameraId = null
  }

  /** Hands the photo's completion to one caller only: its frame, its timeout or close(). */
  @Synchronized private fun takePhotoCompletion() = photoCompletion.also { photoCompletion = null }

  /**
   * True only once the session is configured and neither the device nor the session has been
   * released.
   */
  fun isReady(): Boolean = ready && camera != null && session != null


  /**
   * Returns 0 for any failure, such as a path StatFs cannot read.
   */
  fun availableBytes(path: String): Long = try {
    StatFs(File(path).absolutePath).availableBytes
  } catch (_: Exception) {
    0L
  }

  /**
   * The value is stored even with no camera open, and open() uses it in its first request; with a
   * camera open, a fresh preview request is built from every current setting and replaces the
   * repeating one.
   */
  fun setZoom(value: Float) {
    currentZoom = value.coerceAtLeast(1f)
    val c = camera ?: return
    val request = c.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) ?: return
    previewSurface?.let(request::addTarget)
    applyControls(request)
    session?.setRepeatingRequest(request.build(), null, handler)
  }

  /**
   * Turning the torch off also sets flashMode to "off", whatever mode was set before.
   */
  fun setTorch(enabled: Boolean) { torch = enabled; flashMode = if (enabled) "torch" else "off"; setZoom(currentZoom) }

  fun setFlashMode(mode: String) {
    // Only "torch" turns the torch on; every other mode turns it off.
    flashMode = mode; torch = mode == "torch"; setZoom(currentZoom)
  }

  /**
   * Converts compensation steps to EV: a range of -12..12 with a 1/6 step gives -2..2. With no
   * range it reports 0 and 0, and a missing step counts as 1.
   */
  fun getExposureRange(cameraId: String): Map<String, Float> {
    val chars = manager.getCameraCharacteristics(cameraId)
    val range = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE) ?: return mapOf("min" to 0f, "max" to 0f)
    val step = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
    val factor = step?.let { it.numerator.toFloat() / it.denominator } ?: 1f
    return mapOf("min" to range.lower * factor, "max" to range.upper * factor)
  }

  fun setExposure(value: Float) { exposureEv = value; setZoom(currentZoom) }

  fun setExposureLock(locked: Boolean) { exposureLocked = locked; setZoom(currentZoom) }

  /**
   * Clamps the point to the frame, then rebuilds the preview request the same way setZoom does.
   */
  fun setFocus(x: Float, y: Float) {
    focusX = x.coerceIn(0f, 1f); focusY = y.coerceIn(0f, 1f)
    val c = camera ?: return
    val request = c.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW) ?: return
    previewSurface?.let(request::addTarget)
    applyControls(request)
    session?.setRepeatingRequest(request.build(), null, handler)
  }


  /**
   * Hands the file to the media scanner without waiting for a result.
   */
  fun scanMedia(path: String, mimeType: String) {
    MediaScannerConnection.scanFile(
      context, arrayOf(path), arrayOf(mimeType), null,
    )
  }

  /**
   * Fails at once when a photo is already pending or there is no camera or session.
   */
  fun takePhoto(path: String, completion: (Boolean) -> Unit) {
    if (pendingPhoto != null) { completion(false); return }
    val c = camera ?: return completion(false)
    val s = session ?: return completion(false)
    pendingPhoto = path
    photoCompletion = completion
    // After 10 s with no frame, the photo is reported as failed; a frame arriving later finds no
    // path and is only closed.
    photoTimeout = Runnable {
      if (pendingPhoto != null) {
        pendingPhoto = null
        takePhotoCompletion()?.invoke(false)
        photoTimeout = null
      }
    }
    handler.postDelayed(photoTimeout!!, 10_000L)
    val request = c.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
    request.addTarget(reader!!.surface)
    applyControls(request)
    // Sensor and display rotation decide the JPEG orientation, which cropToAspect reads back from
    // EXIF.
    request.set(CaptureRequest.JPEG_ORIENTATION, jpegOrientation(activeCharacteristics()))
    // The result comes through the reader listener, so no capture callback is passed.
    s.capture(request.build(), null, handler)
  }

  /**
   * Needs an open camera and session, with no recording already in progress.
   */
  fun startVideo(path: String, completion: (Boolean) -> Unit) {
    val c = camera ?: return completion(false)
    if (session == null || mediaRecorder != null) return completion(false)
    val recorder = MediaRecorder()
    try {
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
      recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
      recorder.setOutputFile(path)
      recorder.setVideoEncodingBitRate(12_000_000)
      recorder.setVideoFrameRate(30)
      val videoChars = activeCharacteristics()
      val videoMap = videoChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
      val supported = videoMap?.getOutputSizes(MediaRecorder::class.java)
      // Picks the supported size of at least 1280x720 whose area is closest to 1920x1080; if none
      // qualifies it uses the swapped output size, so a 1080x1920 preview records at 1920x1080.
      val size = supported?.filter { it.width >= 1280 && it.height >= 720 }
        ?.minByOrNull { abs(it.width * it.height - 1920 * 1080) }
        ?: Size(outputHeight, outputWidth)
      recorder.setVideoSize(size.width, size.height)
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
      recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
      recorder.setAudioEncodingBitRate(128_000)
      recorder.setAudioSamplingRate(44_100)
      // Uses the same rotation as photos, so playback is upright.
      recorder.setOrientationHint(jpegOrientation(activeCharacteristics()))
      // prepare() must come before the recorder's surface is read.
      recorder.prepare()
      val surface = recorder.surface
      // A camera has one active session, so the old one is closed first. The recording session
      // holds the preview, recorder and JPEG reader surfaces, so a photo can be taken while recording.
      session?.close()
      createSession(c, listOfNotNull(previewSurface, surface, reader?.surface),
        object : CameraCaptureSession.StateCallback() {
          override fun onConfigured(s: CameraCaptureSession) {
            // The fields are set only once the recording session exists, so a failed start leaves
            // mediaRecorder null.
            session = s; videoSurface = surface; mediaRecorder = recorder
            val request = c.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
            previewSurface?.let(request::addTarget)
            request.addTarget(surface)
            applyControls(request)
            s.setRepeatingRequest(request.build(), null, handler)
            // Recording starts after the repeating request is already sending frames to the
            // recorder surface.
            recorder.start()
            completion(true)
          }
          // The recorder is released; the previous session was already closed above.
          override fun onConfigureFailed(s: CameraCaptureSession) {
            recorder.release(); completion(false)
          }
        })
    } catch (e: Exception) {
      // Any setup failure releases the recorder and reports false.
      Log.e("BcamCamera2", "startVideo failed", e)
      recorder.release()
      completion(false)
    }
  }

  fun stopVideo(completion: (Boolean) -> Unit) {
    // Reports false when nothing is recording.
    val recorder = mediaRecorder ?: return completion(false)
    try {
      recorder.stop()
      recorder.reset()
      recorder.release()
      mediaRecorder = null
      videoSurface?.release(); videoSurface = null
      // Once the recording session is closed, session stays null until a new one is configured.
      session?.close(); session = null
      completion(true)
    } catch (_: Exception) {
      // Cleanup errors are ignored; the recorder field is cleared either way.
      try { recorder.reset(); recorder.release() } catch (_: Exception) {}
      mediaRecorder = null
      completion(false)
    }
  }

  private var previewRequest: CaptureRequest? = null

  /**
   * Applies every stored setting to a preview, still or record request; each request built here
   * also targets the preview surface when there is one.
   */
  private fun applyControls(builder: CaptureRequest.Builder) {
    previewSurface?.let(builder::addTarget)
    builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO)
    builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
    // "auto" and "always" choose the flash-firing AE modes; anything else, including "torch", uses
    // plain AE, with the torch driven through FLASH_MODE below.
    builder.set(CaptureRequest.CONTROL_AE_MODE, when (flashMode) {
      "auto" -> CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH
      "always" -> CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH
      else -> CaptureRequest.CONTROL_AE_MODE_ON
    })
    builder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO)
    // Characteristics are read only while a camera is open; without them AE lock, compensation,
    // zoom, crop and metering are all skipped.
    val chars = camera?.let { activeCharacteristics() }
    if (chars != null && chars.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true) {
      builder.set(CaptureRequest.CONTROL_AE_LOCK, exposureLocked)
    }
    builder.set(CaptureRequest.FLASH_MODE,
      if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
    val range = chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
    val step = chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
    val factor = step?.let { it.numerator.toFloat() / it.denominator } ?: 1f
    if (range != null) {
      // EV is converted to whole steps and clamped: 1.0 EV with a 1/3 step gives 3, kept inside
      // the camera's range.
      val unit = (exposureEv / factor).roundToInt()
      builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, unit.coerceIn(range.lower, range.upper))
    }
    val maxZoom = chars?.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f
    val ratioRange = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && chars != null)
      chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE) else null
    // On API 30+ the zoom ratio does the zooming, and the crop region stays the whole active array.
    if (ratioRange != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, currentZoom.coerceIn(ratioRange.lower, ratioRange.upper))
    }
    // With no active array size, no crop or metering region is set.
    val active = chars?.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return
    // Without a zoom ratio, the digital crop keeps the zoom between 1 and the sensor's max digital
    // zoom and centres it on the active array. For a 4000x3000 array at zoom 2 the crop is
    // 2000x1500 starting at (1000, 750).
    val ratio = if (ratioRange != null) 1f else currentZoom.coerceIn(1f, maxZoom)
    val cropW = (active.width() / ratio).toInt()
    val cropH = (active.height() / ratio).toInt()
    val left = (active.width() - cropW) / 2
    val top = (active.height() - cropH) / 2
    val crop = Rect(left, top, left + cropW, top + cropH)
    builder.set(CaptureRequest.SCALER_CROP_REGION, crop)
    // Focus centre in sensor coordinates inside the crop.
    val cx = crop.left + (crop.width() * focusX).toInt()
    val cy = crop.top + (crop.height() * focusY).toInt()
    // The metering box spans 24% of the crop each way, at least one pixel per half, and is clipped
    // to the crop: a 4000x3000 crop focused at the centre gives 1520..2480 by 1140..1860.
    val halfW = (crop.width() * 0.12f).toInt().coerceAtLeast(1)
    val halfH = (crop.height() * 0.12f).toInt().coerceAtLeast(1)
    val region = MeteringRectangle(
      Rect(
        (cx - halfW).coerceAtLeast(crop.left),
        (cy - halfH).coerceAtLeast(crop.top),
        (cx + halfW).coerceAtMost(crop.right),
        (cy + halfH).coerceAtMost(crop.bottom),
      ), MeteringRectangle.METERING_WEIGHT_MAX - 1)
    // The same region steers both autofocus and auto-exposure.
    builder.set(CaptureRequest.CONTROL_AF_REGIONS, arrayOf(region))
    builder.set(CaptureRequest.CONTROL_AE_REGIONS, arrayOf(region))
  }

  /**
   * Rotation for stored JPEGs and video: a back sensor at 90 with the display at 90 gives (90 − 90
   * + 360) % 360 = 0, and a front sensor at 270 with the display at 90 gives (270 + 90) % 360 = 0.
   */
  private fun jpegOrientation(chars: CameraCharacteristics): Int {
    val sensor = chars.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
    val facing = chars.get(CameraCharacteristics.LENS_FACING)
    val rotation = context.display?.rotation ?: 0
    val degrees = when (rotation) {
      Surface.ROTATION_90 -> 90
      Surface.ROTATION_180 -> 180
      Surface.ROTATION_270 -> 270
      else -> 0
    }
    return if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
      (sensor + degrees) % 360
    } else {
      (sensor - degrees + 360) % 360
    }
  }


  /**
   * quitSafely lets tasks already due on the camera thread finish before it stops.
   */
  fun dispose() {
    close()
    thread.quitSafely()
  }
}
