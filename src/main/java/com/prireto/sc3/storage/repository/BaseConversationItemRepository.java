/*
 * Marks the base conversation item repository and adds nothing to Repository.
 */
package com.prireto.sc3.storage.repository;

public interface BaseConversationItemRepository extends Repository {
}
