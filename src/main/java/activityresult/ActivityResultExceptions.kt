package activityresult

/** The user cancelled the activity. */
class ActivityCancelledException(message: String) : Exception(message)

/** The activity returned a result other than OK or cancelled. */
class ActivityResultException(message: String) : Exception(message)
