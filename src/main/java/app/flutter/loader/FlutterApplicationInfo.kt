package app.flutter.loader

/** The Flutter settings read from the app's manifest meta-data. */
class FlutterApplicationInfo(
    val aotLib: String?,
    val assetsDir: String?,
    val networkPolicy: String?,
    val nativeLibraryDir: String?,
    val autoRegister: Boolean
)
