package com.braviria.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * Window settings of the ad screen, passed in its extras as "activity_settings".
 */
internal class ActivitySettings(val flags: Int) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(this.flags)
    }

    companion object CREATOR : Parcelable.Creator<ActivitySettings> {
        override fun createFromParcel(source: Parcel) = ActivitySettings(source.readInt())
        override fun newArray(size: Int) = arrayOfNulls<ActivitySettings>(size)
    }
}
