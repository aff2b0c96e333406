package com.prireto.sc3.storage.repository;

/**
 * Marker interface; ConversationRepositoryImpl casts it to ConversationItemRepositoryImpl.
 */
public interface ConversationItemRepository extends Repository{
}
