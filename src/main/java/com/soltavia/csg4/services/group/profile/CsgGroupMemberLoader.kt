/*
 * Loads a group's members as DTOs from the encrypted database. buildQuery produces SQL that
 * left-joins each member to its contact, profile card and picture, and computes a display name
 * into the column named by sortColumn. mapRow then turns each result row into a DTO. For the
 * signed-in user, the avatar path and key come from private storage rather than from the joined
 * picture row.
 */
package com.soltavia.csg4.services.group.profile

import androidx.transition.ViewGroupUtilsApi14
import com.soltavia.csg4.services.database.CsgAbstractLoader
import com.soltavia.csg4.services.user_details.CsgUserDetails
import com.soltavia.csg4.services.user_details.UserDetailsImpl
import com.soltavia.csg4.storage.CsgPrivateStorage
import com.soltavia.csg4.storage.PrivateKey
import com.soltavia.csg4.typed_query.TypedQuery
import com.prireto.sc3.modules.group_profile.service.CsgGroupMemberDTO
import com.prireto.sc3.storage.dao.DbContact
import com.prireto.sc3.storage.dao.DbContactProfileCard
import com.prireto.sc3.storage.dao.DbContactProfilePicture
import com.prireto.sc3.storage.dao.DbGroupMember
import com.prireto.sc3.utils.Utils
import net.sqlcipher.Cursor
import net.sqlcipher.database.SQLiteDatabase
import org.koin.core.KoinComponent
import org.koin.core.inject

class CsgGroupMemberLoader(
  database: SQLiteDatabase,
  private val groupUid: String,
  val filter: String?,
  private val filterByPermission: Boolean,
  val offset: Int?,
  val limit: Int?
) : CsgAbstractLoader<CsgGroupMemberDTO>(database), KoinComponent {

  /**
   * Resolved lazily through Koin on first access.
   */
  private val privateStorage: CsgPrivateStorage by inject()
  private val userDetails: CsgUserDetails by inject()

  override fun mapRow(cursor: Cursor): CsgGroupMemberDTO {
    val uid = ViewGroupUtilsApi14.d(cursor, DbGroupMember.Uid)!!
    // Compares against the signed-in user's uid. The cast throws if another CsgUserDetails
    // implementation is injected.
    val isAccountHolder = uid == (userDetails as UserDetailsImpl).uid

    // The account holder's avatar is read from private storage; every other member's avatar comes
    // from the joined picture columns.
    val avatarImagePath = if (isAccountHolder) {
      privateStorage.getString(PrivateKey.USER_AVATAR_PATH)
    } else {
      ViewGroupUtilsApi14.d(cursor, DbContactProfilePicture.ProfileImageUri)
    }

    val avatarKeyMaterial = if (isAccountHolder) {
      // The stored key is kept as a base64 string and must be decoded to bytes, the same form as
      // the contact column.
      Utils.base64Decode(privateStorage.getString(PrivateKey.USER_AVATAR_KEY_MATERIAL))
    } else {
      ViewGroupUtilsApi14.a(cursor, DbContactProfilePicture.ProfileImageKeyMaterial)
    }

    return CsgGroupMemberDTO(
      ViewGroupUtilsApi14.c(cursor, DbGroupMember.Id)!!,
      ViewGroupUtilsApi14.d(cursor, DbGroupMember.Alias)!!,
      uid,
      ViewGroupUtilsApi14.d(cursor, sortColumn)!!,
      avatarImagePath,
      avatarKeyMaterial,
      (ViewGroupUtilsApi14.b(cursor, DbGroupMember.Permission)!! and 8) > 0
    )
  }

  override fun buildQuery(): String {
    val query = TypedQuery {
      this.selectAll(
        DbGroupMember.Id,
        DbGroupMember.Alias,
        DbGroupMember.MemberStatus,
        DbGroupMember.Uid,
        DbGroupMember.Permission,
        DbContactProfilePicture.ProfileImageKeyMaterial,
        DbContactProfilePicture.ProfileImageUri
      )
      this.select(DbContact.uidProperty)
      this.setExtraSelect(buildDisplayNameSql())
      this.from(DbGroupMember::class)
      // Left joins keep members that have no contact, card or picture; those columns are then
      // null.
      this.leftJoin(DbContact::class).condition(
        this.createCondition(
          DbGroupMember.Uid.equalTo(
            DbContact.uidProperty
          )
        )
      )
      this.leftJoin(DbContactProfileCard::class).property =
        DbContact.profileCardIdProperty
      this.leftJoin(DbContactProfilePicture::class).property =
        DbContact.profilePictureIdProperty
      this.where(
        this.createCondition(
          DbGroupMember.GroupUid.equalTo(
            groupUid
          )
        )
      )

      // The filter matches a member uid exactly, not as a substring. Both null and empty disable
      // it.
      if (!filter.isNullOrEmpty()) { this.where(this.createCondition(DbGroupMember.Uid.equalTo(filter))) }
      // Keeps only members whose permission value is above zero.
      if (filterByPermission) { this.data.extraCondition = "${DbGroupMember.Permission.qualifiedName} > 0" }
      // Rows are sorted by the member's Name column, ignoring case, not by the computed display
      // name.
      val order = this.orderBy(DbGroupMember.Name)
      order.withCollateNoCase()
      order.setAscending()
      // Paging applies only when offset or limit is non-null.
      if (offset != null) this.offset(offset)
      if (limit != null) this.limit(limit)
    }
    return query.toString()
  }

  /**
   * Builds the SQL CASE for the display name. Priority: a non-empty nickname, then a non-empty
   * first name plus last name, then a non-empty member Name, else the member Alias. If the last
   * name is null, "' ' || null" is null, so ifnull drops the space: first name "Ana" with no last
   * name gives "Ana".
   */
  private fun buildDisplayNameSql(): String {
    val nickName = DbContactProfileCard.Nickname.qualifiedName
    val firstName = DbContactProfileCard.FirstName.qualifiedName
    val lastName = DbContactProfileCard.LastName.qualifiedName
    val alias = DbGroupMember.Name.qualifiedName
    val name = DbGroupMember.Alias.qualifiedName

    return StringBuilder(" case").append(" when $nickName is not null and $nickName != '' then $nickName")
      .append(" when $firstName is not null and $firstName != '' then $firstName || ifnull(' ' || $lastName, '')")
      .append(" when $alias is not null and $alias != '' then $alias")
      .append(" else $name")
      .append(" end $sortColumn")
      .toString()
  }

  /**
   * Column alias shared by the SQL builder and mapRow. Both must use the same name.
   */
  private val sortColumn = "name"
}
