/*
 * Writes a request's string values into a Parcel as one string list, so the reader must read a
 * string list back at the same position.
 */
package marshal

import android.os.Parcel
import parcels.RequestParcel

object Parcels {
    fun write(parcel: Parcel, request: RequestParcel) = parcel.writeStringList(request.values)
}
