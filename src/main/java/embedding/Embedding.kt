/*
 * IdMap is a HashMap keyed by nullable strings and tagged with a kind. RenderView is a plain
 * Android View that also serves as an event source and a cursor view.
 */
package embedding

import android.content.Context
import android.view.View
import events.EventSource
import views.CursorView

class IdMap(val kind: Int) : HashMap<String?, Any?>()

class RenderView(context: Context) : View(context), EventSource, CursorView
