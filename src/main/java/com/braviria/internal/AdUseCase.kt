/*
 * Empty class passed to the ad view model as its use case.
 */
package com.braviria.internal

internal class AdUseCase
