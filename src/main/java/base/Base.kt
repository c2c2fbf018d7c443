/*
 * Two tiny value types: Empty has a single instance that stands in as a result with no content,
 * and LazyValue only holds an initializer.
 */
package base

enum class Empty { INSTANCE }

class LazyValue(val initializer: Any)
