/*
 * An empty options class with no fields or methods.
 */
package setup

class SetupOptions
