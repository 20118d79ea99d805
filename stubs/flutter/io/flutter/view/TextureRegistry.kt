// Stand-in for Flutter's Android embedding (TextureRegistry): the textures that Dart shows.
package io.flutter.view

import android.graphics.SurfaceTexture

interface TextureRegistry {
  fun createSurfaceTexture(): SurfaceTextureEntry

  interface SurfaceTextureEntry {
    fun id(): Long
    fun surfaceTexture(): SurfaceTexture
    fun release()
  }
}
