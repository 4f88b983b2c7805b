/*
 * Mutable record of an id, a name and an address, with value-based equals, hashCode and copy.
 */
package app.model2

data class SNData(
        var id: Int,
        var name: String,
        var address: String
)
