/*
 * Holds one liked card's text, type code, level and document id.
 */
package elrara.app2.Profile

class FavCard {
    var content = ""
    var type: Long = 0
    var level: Long = 0
    var id = ""
}
