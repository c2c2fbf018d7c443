package playservices

import android.os.IBinder
import com.google.android.gms.common.internal.a_2
import support.BinderProxy

class ServiceClient(private val binder: IBinder) : a_2() {
    override fun q(): Any = ServiceProxy(binder)
}

class ServiceProxy(remote: IBinder) : BinderProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "playservices.IRemoteService"
    }
}
