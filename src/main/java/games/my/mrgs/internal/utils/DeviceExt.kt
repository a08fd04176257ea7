package games.my.mrgs.internal.utils

import games.my.mrgs.MRGSDevice
import games.my.mrgs.internal.DeviceImpl

/**
 * The OpenUDID kept on this device, null before one was made.
 */
fun MRGSDevice.getDeviceId(): String? = (this as? DeviceImpl)?.deviceId
