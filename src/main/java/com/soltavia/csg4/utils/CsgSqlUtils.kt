/*
 * Holds SQL CASE fragments that compute a contact's display name under the column alias name,
 * accessors that return them, a property for that column, and a millisecond-to-Date conversion.
 * Callers splice a fragment into a select list and must join every table it references.
 */
package com.soltavia.csg4.utils

import com.soltavia.csg4.typed_query.CustomSqlProperty
import java.sql.Timestamp
import java.util.Date

object CsgSqlUtils {
    /**
     * Uses the same column name, name, that both SQL fragments give their CASE result as its
     * alias.
     */
    val nameProperty: CustomSqlProperty = CustomSqlProperty("name")

    // Display name of a contact, taken from its profile card
    const val CONTACT_NAME_SQL = """
                case
                    when DB_CONTACT_PROFILE_CARD.nickname is not null and DB_CONTACT_PROFILE_CARD.nickname != '' 
                        then DB_CONTACT_PROFILE_CARD.nickname
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        and DB_CONTACT_PROFILE_CARD.last_name is not null and DB_CONTACT_PROFILE_CARD.last_name != ''
                        then DB_CONTACT_PROFILE_CARD.first_name || ' ' || DB_CONTACT_PROFILE_CARD.last_name
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        then DB_CONTACT_PROFILE_CARD.first_name
                    
                    when DB_CONTACT_PROFILE_CARD.last_alias is not null then DB_CONTACT_PROFILE_CARD.last_alias
                    
                    else ''
                END name
                """

    // Display name of a contact, falling back to the group member's name and alias
    const val CONTACT_OR_MEMBER_NAME_SQL = """
                case
                    when DB_CONTACT_PROFILE_CARD.nickname is not null and DB_CONTACT_PROFILE_CARD.nickname != '' 
                        then DB_CONTACT_PROFILE_CARD.nickname
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        and DB_CONTACT_PROFILE_CARD.last_name is not null and DB_CONTACT_PROFILE_CARD.last_name != ''
                        then DB_CONTACT_PROFILE_CARD.first_name || ' ' || DB_CONTACT_PROFILE_CARD.last_name
                    
                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' 
                        then DB_CONTACT_PROFILE_CARD.first_name
                    
                    when DB_CONTACT_PROFILE_CARD.last_alias is not null then DB_CONTACT_PROFILE_CARD.last_alias
                    
                    when DB_GROUP_MEMBER.name is not null and DB_GROUP_MEMBER.name != '' then DB_GROUP_MEMBER.name
                    
                    when DB_GROUP_MEMBER.alias is not null and DB_GROUP_MEMBER.alias != '' then DB_GROUP_MEMBER.alias
                    
                    else ''
                END name
                """

    /**
     * The round trip through Timestamp keeps the millisecond value unchanged, so 1_000L gives a
     * Date one second after the epoch.
     */
    fun timestampToDate(messageTimestamp: Long): Date =
        Timestamp(messageTimestamp).let { timestamp ->
            Date(timestamp.time)
        }

    /**
     * This variant also reads DB_GROUP_MEMBER, so that table must be joined. With nickname '',
     * first_name 'Ana' and last_name NULL, it returns 'Ana'. Because last_alias is checked only
     * for null, a last_alias of '' is returned and the member name and alias are never reached.
     */
    fun getContactNameSql(): String = CONTACT_OR_MEMBER_NAME_SQL


    /**
     * Reads only DB_CONTACT_PROFILE_CARD and falls back to '', so the computed name is never NULL.
     */
    fun getContactNameSqlAlt(): String = CONTACT_NAME_SQL
}
