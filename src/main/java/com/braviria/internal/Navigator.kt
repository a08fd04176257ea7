package com.braviria.internal

/**
 * A navigation the ad screen holds until it can run.
 */
internal interface Navigator
