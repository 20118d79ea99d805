// Stand-in for Flutter's Android embedding (FlutterActivity), which no registry we reach serves.
// Only the members that the app calls: it makes the engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
  var flutterEngine: FlutterEngine? = null
    private set

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val engine = FlutterEngine()
    flutterEngine = engine
    configureFlutterEngine(engine)
  }

  open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
