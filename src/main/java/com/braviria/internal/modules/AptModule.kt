/*
 * Module contract made of identity and version strings, plus init, which receives the Core.
 */
package com.braviria.internal.modules

import com.braviria.InternalAPI

@InternalAPI
interface AptModule {
    val name: String
    val versionName: String
    val versionCode: String
    fun init(core: Core)
}
