/*
 * Wraps one language's JSON texts, and get returns an empty string for a missing key. As a
 * Parcelable it writes the JSON as a string and rebuilds it on read, so the texts can travel
 * inside ShowOptions.
 */
package games.my.mrgs.gdpr.internal

import android.os.Parcel
import android.os.Parcelable

import org.json.JSONObject

/**
 * The texts of one language for the agreement screen, keyed as in mrgsgdpr_langs.json.
 */
internal class Localization(val json: JSONObject) : Parcelable {

    operator fun get(key: String): String = json.optString(key)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(json.toString())
    }

    override fun describeContents(): Int = 0

    override fun toString(): String = "Localization(language=${get("language")})"

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Localization> {
            // A null string becomes an empty object.
            override fun createFromParcel(parcel: Parcel) = Localization(JSONObject(parcel.readString() ?: "{}"))
            override fun newArray(size: Int): Array<Localization?> = arrayOfNulls(size)
        }
    }
}
