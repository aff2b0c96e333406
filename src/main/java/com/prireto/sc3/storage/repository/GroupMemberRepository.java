/*
 * Marks the group member repository and adds nothing to Repository.
 */
package com.prireto.sc3.storage.repository;

public interface GroupMemberRepository  extends Repository {
}
