/*
 * An empty class with no state or behavior.
 */
package tracking

class StateTracker
