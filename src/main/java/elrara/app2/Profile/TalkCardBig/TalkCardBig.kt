/*
 * Holds one talk's title and per-player picture, level and star lists, index-aligned.
 */
package elrara.app2.Profile.TalkCardBig

import java.util.ArrayList

class TalkCardBig{
    var profile_pictures: ArrayList<String>? = null
    var levels: ArrayList<Long>? = null
    var stars_added: ArrayList<Long>? = null
    var talk_title: String = ""

    constructor()
}
