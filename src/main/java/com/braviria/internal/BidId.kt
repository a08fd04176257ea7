/*
 * Wraps a bid's id; the ad screen builds it from its "bid_id" argument.
 */
package com.braviria.internal

internal class BidId(val id: String)
