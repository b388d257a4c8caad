// Stand-in for Flutter's method call (the Flutter engine can't be had here).
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?)
