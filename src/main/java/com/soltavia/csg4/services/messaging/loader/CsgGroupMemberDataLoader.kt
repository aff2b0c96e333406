/*
 * For the one group given by groupUid, this resolves each member's uid together with a display
 * name and profile picture data. buildQuery starts from the member rows and left-joins the contact
 * that shares the member's uid. Through that contact it joins the profile card and the picture,
 * then computes the name in SQL. mapRow pairs the member uid with a CsgGroupMemberData built from
 * the same row. All joins are left joins, so a member with no contact still yields a row, with
 * null picture fields.
 */
package com.soltavia.csg4.services.messaging.loader

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.messaging.dto.CsgGroupMemberData
import com.soltavia.csg4.typed_query.TypedQuery
import com.soltavia.csg4.utils.CsgSqlUtils
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbGroupMember
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase

class CsgGroupMemberDataLoader(database: SQLiteDatabase, val groupUid: String): CsgAbstractLoader<Pair<String, CsgGroupMemberData>>(database) {
    /**
     * Only the member uid is forced non-null. The name, picture uri and key material stay
     * nullable. The display name is the computed column, read through CsgSqlUtils.nameProperty.
     */
    override fun mapRow(cursor: Cursor): Pair<String, CsgGroupMemberData> {
        return Pair<String, CsgGroupMemberData>(
            ViewGroupUtilsApi14.d(cursor, DbGroupMember.Uid)!!,
            CsgGroupMemberData(
                displayName = ViewGroupUtilsApi14.d(cursor, CsgSqlUtils.nameProperty),
                profilePictureUri = ViewGroupUtilsApi14.d(cursor, DbContactProfilePicture.ProfileImageUri),
                profilePictureKeyMaterial = ViewGroupUtilsApi14.a(cursor, DbContactProfilePicture.ProfileImageKeyMaterial)
            )
        )
    }

    override fun buildQuery(): String {
        return TypedQuery {
            selectAll(DbGroupMember.Uid, DbContactProfilePicture.ProfileImageUri, DbContactProfilePicture.ProfileImageKeyMaterial)
            // Contacts are matched on uid, not on an id column. If no contact matches, the contact
            // side is null. If several contacts share a uid, the member appears once per contact.
            leftJoin(DbContact::class).condition(createCondition(DbGroupMember.Uid.equalTo(DbContact.uidProperty)))
            // The card and the picture are reached through ids held on the contact. They are
            // therefore null whenever the contact join found nothing.
            leftJoin(DbContactProfileCard::class).property = DbContact.profileCardIdProperty
            leftJoin(DbContactProfilePicture::class).property = DbContact.profilePictureIdProperty
            CsgSqlUtils.getContactNameSql()
            // The CASE takes the first source that is set, in this order: the card nickname, then
            // first and last name joined by a space when both are non-empty, then the first name
            // alone, then the last alias (used even when empty), then the member's own name, then
            // its alias, otherwise an empty value. Example: a card with only a first name yields
            // that first name. A member with no contact falls through to its member name or alias.
            setExtraSelect("\n                case\n                    when DB_CONTACT_PROFILE_CARD.nickname is not null and DB_CONTACT_PROFILE_CARD.nickname != '' \n                        then DB_CONTACT_PROFILE_CARD.nickname\n                    \n                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' \n                        and DB_CONTACT_PROFILE_CARD.last_name is not null and DB_CONTACT_PROFILE_CARD.last_name != ''\n                        then DB_CONTACT_PROFILE_CARD.first_name || ' ' || DB_CONTACT_PROFILE_CARD.last_name\n                    \n                    when DB_CONTACT_PROFILE_CARD.first_name is not null and DB_CONTACT_PROFILE_CARD.first_name != '' \n                        then DB_CONTACT_PROFILE_CARD.first_name\n                    \n                    when DB_CONTACT_PROFILE_CARD.last_alias is not null then DB_CONTACT_PROFILE_CARD.last_alias\n                    \n                    when DB_GROUP_MEMBER.name is not null and DB_GROUP_MEMBER.name != '' then DB_GROUP_MEMBER.name\n                    \n                    when DB_GROUP_MEMBER.alias is not null and DB_GROUP_MEMBER.alias != '' then DB_GROUP_MEMBER.alias\n                    \n                    else ''\n                END name\n                ")
            from(DbGroupMember::class)
            where(createCondition(DbGroupMember.GroupUid.equalTo(groupUid)))
        }.toString()
    }
}
