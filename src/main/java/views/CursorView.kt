/*
 * Lets a view take a pointer icon, including null; View's own setPointerIcon satisfies it.
 */
package views

import android.view.PointerIcon

interface CursorView {
    fun setPointerIcon(icon: PointerIcon?)
}
