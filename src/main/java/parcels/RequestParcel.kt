/*
 * Holds the string values that a remote request carries; Parcels.write marshals them.
 */
package parcels

class RequestParcel(val values: List<String>)
