/*
 * A named sentinel compared by identity, because Symbol does not override equals; name is only a
 * label.
 */
package symbols

class Symbol(val name: String)
