package games.my.mrgs.internal.identifier

/**
 * This app lacks its own `<package>.permission.OPEN_UDID`, so other apps' services are not asked.
 */
class OpenUDIDServicesPermissionException : Exception("The OPEN_UDID permission is not granted")

/**
 * No other app on the device offers an OpenUDID service.
 */
class OpenUDIDServicesNotAvailableException : Exception("No OpenUDID service found on this device")
