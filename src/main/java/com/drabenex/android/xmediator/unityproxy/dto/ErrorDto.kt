package com.drabenex.android.xmediator.unityproxy.dto

import com.drabenex.xmediator.core.api.entities.LoadError
import com.drabenex.xmediator.core.api.entities.ShowError

/**
 * A load error for Unity: the error's kind (its class name, e.g. "NoFill") and its message.
 */
class ErrorDto(val type: String, val message: String)

/**
 * A show error for Unity, in the same form.
 */
class ShowErrorDto(val type: String, val message: String)

fun LoadError.toErrorDto() = ErrorDto(javaClass.simpleName, message)

fun ShowError.toDto() = ShowErrorDto(javaClass.simpleName, message)
