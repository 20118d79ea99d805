// Stand-in for Flutter's Android embedding (FlutterEngine): its renderer and its Dart executor.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.renderer.FlutterRenderer

class FlutterEngine {
  val renderer = FlutterRenderer()
  val dartExecutor = DartExecutor()
}
