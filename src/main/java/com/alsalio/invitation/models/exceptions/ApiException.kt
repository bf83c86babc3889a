package com.alsalio.invitation.models.exceptions

import com.alsalio.lib.core.models.ApiError
import java.io.IOException

/**
 * Carries an ApiError as an IOException whose message is its description.
 */
class ApiException(val apiError: ApiError) : IOException(apiError.description)
