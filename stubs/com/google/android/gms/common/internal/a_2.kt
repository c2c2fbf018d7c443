// Stand-in for the Play services client base class: only the service interface getter q().
package com.google.android.gms.common.internal

abstract class a_2 {
    abstract fun q(): Any
}
