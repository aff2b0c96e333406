/*
 * Serializable record of one group member: the group uid, member uid, name, alias, permission, a
 * bit set of member status and a row id. The static SqlProperty constants name the DB_GROUP_MEMBER
 * columns 0 to 6 for typed queries, and the full constructor takes the values in that same order.
 * Permission and status are nullable Integers; their getters report 0 when nothing is stored.
 */
package com.prireto.sc3.storage.dao;

import com.soltavia.csg4.typed_query.SqlProperty;

import java.io.Serializable;

public class DbGroupMember implements Serializable {
	
	public String alias;

	/**
	 * Column metadata: the index matches the constructor's parameter order, with _id at 0 and
	 * MEMBER_STATUS at 6.
	 */
	public static final SqlProperty Id = new SqlProperty(0, Long.class, "id", true, "_id", "DB_GROUP_MEMBER");
	public static final SqlProperty GroupUid = new SqlProperty(1, String.class, "groupUid", false, "GROUP_UID", "DB_GROUP_MEMBER");
	public static final SqlProperty Uid = new SqlProperty(2, String.class, "uid", false, "UID", "DB_GROUP_MEMBER");
	public static final SqlProperty Name = new SqlProperty(3, String.class, "name", false, "NAME", "DB_GROUP_MEMBER");
	public static final SqlProperty Alias = new SqlProperty(4, String.class, "alias", false, "ALIAS", "DB_GROUP_MEMBER");
	public static final SqlProperty Permission = new SqlProperty(5, Integer.class, "permission", false, "PERMISSION", "DB_GROUP_MEMBER");
	public static final SqlProperty MemberStatus = new SqlProperty(6, Integer.class, "memberStatus", false, "MEMBER_STATUS", "DB_GROUP_MEMBER");

	public void setContact(DbContact contact) {
		
	}
	

	public boolean hasStatus(int status) {
		// Tests the given bits against the stored status and is true when any bit is shared. For
		// example, status 4 against a stored 6 (binary 110) gives 4 & 6 = 4, so the result is
		// true; status 1 gives 0, so it is false.
		return (status & memberStatus) != 0;

	}

	public String uid;

	public String name;

	

	/**
	 * Permission of this member
	 */
	public Integer permission;
	
	/**
	 * Member status
	 */
	public Integer memberStatus;
	
	public int flags;
	
	/**
	 * Group UID
	 */
	public String groupUid;

	public Long id;

	public DbGroupMember() {

	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getGroupUid() {
		return groupUid;
	}

	public void setGroupUid(String groupUid) {
		this.groupUid = groupUid;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** 0, not a member, when none is stored. */
	public int getPermission() {
		return permission == null ? 0 : permission;
	}

	public void setPermission(int permission) {
		// Boxes the value, so getPermission returns it from then on instead of the 0 default.
		this.permission = permission;
	}

	/** The status bits; none when none are stored. */
	public int getMemberStatus() {
		return memberStatus == null ? 0 : memberStatus;
	}

	public void setMemberStatus(int memberStatus) {
		// Replaces the whole bit set; hasStatus tests against this value.
		this.memberStatus = memberStatus;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/**
	 * The groupId parameter is stored as groupUid. The parameters follow the column order, so
	 * readers of DB_GROUP_MEMBER can pass columns 0 to 6 straight through.
	 */
	public DbGroupMember(Long id, String groupId, String uid, String name, String alias, Integer permission, Integer memberStatus) {
		this.id = id;
		this.groupUid = groupId;
		this.uid = uid;
		this.name = name;
		this.alias = alias;
		this.permission = permission;
		this.memberStatus = memberStatus;
	}
}
