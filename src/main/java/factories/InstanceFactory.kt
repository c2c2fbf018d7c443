/*
 * A marker subtype of ValueSource that adds nothing to its get().
 */
package factories

import providers.ValueSource

interface InstanceFactory : ValueSource
