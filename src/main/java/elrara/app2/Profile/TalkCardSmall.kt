package elrara.app2.Profile

import java.util.ArrayList

/**
 * The lists stay null until assigned.
 */
class TalkCardSmall{
    //Talk stuff
    var talk_title = ""

    //Multiple Users
    var profile_pictures : ArrayList<String>? = null
    var levels : ArrayList<Long>? = null
    var stars_added : ArrayList<Long>? = null
}
