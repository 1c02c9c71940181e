/*
 * Lists Flutter's manifest meta-data keys, each in its full FlutterLoader-prefixed form, with two
 * of them also in a short form.
 */
package app.flutter.loader

/** Flutter's manifest meta-data keys: each value's [key] is the key. */
enum class FlutterMetaDataKey(val key: String) {
    AOT_SHARED_LIBRARY_NAME("io.flutter.embedding.engine.loader.FlutterLoader.aot-shared-library-name"),
    /**
     * Short form of the library name key above.
     */
    AOT_SHARED_LIBRARY_NAME_SHORT("aot-shared-library-name"),
    FLUTTER_ASSETS_DIR("io.flutter.embedding.engine.loader.FlutterLoader.flutter-assets-dir"),
    /**
     * Short form of the assets dir key above.
     */
    FLUTTER_ASSETS_DIR_SHORT("flutter-assets-dir"),
    VM_SNAPSHOT_DATA("io.flutter.embedding.engine.loader.FlutterLoader.vm-snapshot-data"),
    ISOLATE_SNAPSHOT_DATA("io.flutter.embedding.engine.loader.FlutterLoader.isolate-snapshot-data")
}
