/*
 * Holds a Context and parses a locale tag into a Locale. Underscores are turned into hyphens
 * before the tag is read as a language tag.
 */
package app.dispatch

import android.content.Context
import java.util.Locale

class Localizer(val context: Context) {
    companion object {
        // Takes "fr", "pt-BR" and "pt_BR" alike.
        fun localeFor(tag: String): Locale = Locale.forLanguageTag(tag.replace('_', '-'))
    }
}
