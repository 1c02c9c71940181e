package F2

/** The Flutter settings read from the app's manifest meta-data. */
class i_2(
    val aotLib: String?,
    val assetsDir: String?,
    val networkPolicy: String?,
    val nativeLibraryDir: String?,
    val autoRegister: Boolean
)
