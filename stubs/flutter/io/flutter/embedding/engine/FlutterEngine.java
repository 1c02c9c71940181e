// Stand-in for the Flutter engine, which can't be had here: it runs no Dart code; its
// DartExecutor carries method calls between the native side and a Dart side played from Java.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
