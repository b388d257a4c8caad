// Stand-in for the Flutter engine (it can't be had here): it holds the messenger between native
// code and the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/**
 * context is unused here, whereas Flutter's engine starts its native code with it.
 */
class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
}
