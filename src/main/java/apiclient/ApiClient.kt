package apiclient

/** Connection callbacks of an API client: a type only. */
interface ConnectionCallbacks

/** Connection failure listener of an API client: a type only. */
interface OnConnectionFailedListener

/** An API client: a type only. */
interface ApiClient

/** A client listener: a type only. */
interface ClientListener

/** Client settings: a type only. */
interface ClientSettings
