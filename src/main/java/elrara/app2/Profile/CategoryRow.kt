/*
 * Holds one category's display text, image, lock state and minimum level.
 */
package elrara.app2.Profile

class CategoryRow {
    var name: String? = null
    var desc: String? = null
    var image : Int? = null
    var available = false
    var active: Boolean = false
    var minLvl: Long = 0
}
