/*
 * Mutable record pairing an id with a link string, with value-based equals and copy.
 */
package app.model2

data class SNLinks(
        var id: Int,
        var link: String
)
