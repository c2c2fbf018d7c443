// Stand-in for the remote Play service, which can't be had here: a local Binder that checks the
// interface token on transaction 1, reads the request back and keeps it.
package standins

import android.os.Binder
import android.os.Parcel
import parcels.RequestParcel
import playservices.ServiceProxy

class RemoteService : Binder() {
    var request: RequestParcel? = null

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface(ServiceProxy.DESCRIPTOR)
        request = RequestParcel(data.createStringArrayList()!!)
        return true
    }
}
