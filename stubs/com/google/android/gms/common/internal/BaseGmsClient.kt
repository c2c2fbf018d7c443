// Stand-in for the Play services client base class: only getService(), the service interface.
package com.google.android.gms.common.internal

abstract class BaseGmsClient {
    abstract fun getService(): Any
}
