/*
 * Mutable holder for one liked card: text, numeric type, document id, level.
 */
package elrara.app2.Profile.FavCardBig

class FavCardBig {

    var content: String = ""
    var type: Long = 0
    var id: String =""
    var level: Long =0
}
