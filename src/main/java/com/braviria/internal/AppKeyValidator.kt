/*
 * Checks the shape of an app key and throws MessageException on the first rule it breaks: empty,
 * too short, wrong three-character prefixes, or last two characters that don't parse as an
 * integer.
 */
package com.braviria.internal

import java.util.zip.CRC32

internal object AppKeyValidator {
    private const val versionLength = 3
    private const val platformLength = 3

    /**
     * @exception MessageException If app key isn't valid.
     */
    @Throws(MessageException::class)
    fun validateAppKey(appKey: String) {
        if (appKey.isEmpty()) {
            throw MessageException("App key cannot be empty.", null)
        }

        // The key needs at least nine characters: the two three-character prefixes plus three
        // more, so "v01p01abc" passes this check.
        if (appKey.length < versionLength + platformLength + 3) {
            throw MessageException("App key has invalid length", null)
        }

        val version = appKey.substring(0, versionLength)
        val platform = appKey.substring(versionLength,  versionLength + platformLength)

        if (version != "v01" || platform != "p01") {
            throw MessageException("Invalid version or platform in AppKey: $appKey")
        }

        try {
            // The key splits into everything before its last two characters and those two
            // characters, so "v01p01abc12" gives "v01p01abc" and "12".
            val idWithoutCheckSum = appKey.substring(0, appKey.length - 2)
            val checkSumWithPrefix = appKey.substring(appKey.length - 2, appKey.length)

            // the checksum is parsed and computed but not compared
            val checkSum = checkSumWithPrefix.toInt()
            val bytes = idWithoutCheckSum.toByteArray(Charsets.UTF_8)
            val crc = CRC32()
            crc.update(bytes)
            val checkIntWithOutSign = crc.value % 100
        }
        catch (e: NumberFormatException) {
            throw MessageException("Couldn't check sum for app key: $appKey", e)
        }
    }
}
