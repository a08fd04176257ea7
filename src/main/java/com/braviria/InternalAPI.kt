package com.braviria

/**
 * Marks the SDK's internal surface that other layers (mediation, modules) call.
 */
@Retention(AnnotationRetention.BINARY)
annotation class InternalAPI
