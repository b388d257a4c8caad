// Stand-in for the Flutter engine's application class (the Flutter engine can't be had here).
package io.flutter.app

import android.app.Application

/**
 * An empty subclass, whereas Flutter's starts its loader in onCreate.
 */
open class FlutterApplication : Application()
