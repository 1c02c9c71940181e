package X2

/**
 * Flutter's manifest meta-data keys: each value's [b] is the key. A class with a companion, as an
 * enum can't have an entry and a property both named b.
 */
class f_2 private constructor(val b: String) {
    companion object {
        val a = f_2("io.flutter.embedding.engine.loader.FlutterLoader.aot-shared-library-name")
        val b = f_2("aot-shared-library-name")
        val c = f_2("io.flutter.embedding.engine.loader.FlutterLoader.flutter-assets-dir")
        val d = f_2("flutter-assets-dir")
        val f = f_2("io.flutter.embedding.engine.loader.FlutterLoader.vm-snapshot-data")
        val g = f_2("io.flutter.embedding.engine.loader.FlutterLoader.isolate-snapshot-data")
    }
}
