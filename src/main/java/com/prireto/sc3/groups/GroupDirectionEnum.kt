package com.prireto.sc3.groups

/**
 * Who may write in a group: everyone (two way) or only its admins (one way). [mode] is the value a
 * group contact keeps in DB_CONTACT.CONTACT_DIRECTION.
 */
enum class GroupDirectionEnum(val mode: String) {
    ONE_WAY_GROUP("ONE_WAY"),
    TWO_WAY_GROUP("TWO_WAY")
}
