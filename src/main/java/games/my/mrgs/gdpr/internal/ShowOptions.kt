/*
 * Everything the agreement screen needs, in parcelable form so it can be handed to the screen.
 * writeToParcel and CREATOR must keep the same field order. The first three strings are read back
 * with !!, which relies on the constructor's non-null values, while host and localization may be
 * null.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

/**
 * What the agreement screen shows: the asset file, filled with the localization and publisher, on the background
 * colour; links open in the in-app browser when allowed.
 */
internal class ShowOptions(
    val projectId: String,
    val fileName: String,
    val publisher: String,
    val backgroundColor: Int,
    val externalLinksInWebViewAllowed: Boolean,
    val host: String?,
    val localization: Localization?,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(projectId)
        parcel.writeString(fileName)
        parcel.writeString(publisher)
        parcel.writeInt(backgroundColor)
        // The flag is stored as an int, 1 for true, and any other value reads back as false.
        parcel.writeInt(if (externalLinksInWebViewAllowed) 1 else 0)
        parcel.writeString(host)
        // writeParcelable keeps a null localization. Reading it back needs Localization's class
        // loader.
        parcel.writeParcelable(localization, flags)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String =
        "ShowOptions(projectId=$projectId, fileName=$fileName, publisher=$publisher, backgroundColor=$backgroundColor, " +
            "externalLinksInWebViewAllowed=$externalLinksInWebViewAllowed, host=$host, localization=$localization)"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ShowOptions> {
            // This class-loader overload of readParcelable is deprecated on newer API levels but
            // still works on older ones.
            @Suppress("DEPRECATION")
            override fun createFromParcel(parcel: Parcel) = ShowOptions(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt() == 1,
                parcel.readString(),
                parcel.readParcelable(Localization::class.java.classLoader),
            )

            override fun newArray(size: Int): Array<ShowOptions?> = arrayOfNulls(size)
        }
    }
}
