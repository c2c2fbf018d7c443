/*
 * A single-instance enum, usable as a marker value that is distinct from null.
 */
package lists

enum class NoItems { INSTANCE }
