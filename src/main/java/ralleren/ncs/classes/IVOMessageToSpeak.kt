/*
 * Holds a mutable langauge and translation text pair, with value-based equality.
 */
package ralleren.ncs.classes

data class IVOMessageToSpeak (
        var langauge: String,
        var translation: String
)
