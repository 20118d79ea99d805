// Stand-in for Flutter's Android embedding (DartExecutor): holds the messenger that joins Dart and native code.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
