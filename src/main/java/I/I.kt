package I

/** The user cancelled the activity. */
class g_2(message: String) : Exception(message)

/** The activity returned a result other than OK or cancelled. */
class l_2(message: String) : Exception(message)
