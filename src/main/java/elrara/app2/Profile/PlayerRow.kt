/*
 * Holds one player entry's identity, level, stars and picture, plus flags for removal, invites,
 * invite errors and non-account players.
 */
package elrara.app2.Profile

class PlayerRow {
    var name: String? = null
    var uid: String? = null
    var level: Long = 0
    var level_name: String? = null
    var stars: Long = 0
    var profile_picture: String? = null
    var removable: Boolean = true
    var invitePending: Boolean = false
    var inviteID: String? = null
    var inviteError: Boolean = false
    var nonAccountPlayer: Boolean = false
}
