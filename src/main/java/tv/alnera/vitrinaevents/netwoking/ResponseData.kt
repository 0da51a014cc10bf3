package tv.alnera.vitrinaevents.netwoking

/**
 * Bundles an error message, status code, class name and exception into one value.
 */
data class ResponseData(val errorMessage: String, val statusCode: Int, val className: String, val exception: Exception)
