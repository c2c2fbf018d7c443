/*
 * ServiceClient returns a new ServiceProxy around its binder on every getService() call. Each
 * proxy carries the DESCRIPTOR string as its interface descriptor.
 */
package playservices

import android.os.IBinder
import com.google.android.gms.common.internal.BaseGmsClient
import support.BinderProxy

class ServiceClient(private val binder: IBinder) : BaseGmsClient() {
    override fun getService(): Any = ServiceProxy(binder)
}

class ServiceProxy(remote: IBinder) : BinderProxy(remote, DESCRIPTOR) {
    companion object {
        const val DESCRIPTOR = "playservices.IRemoteService"
    }
}
