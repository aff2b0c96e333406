package com.prireto.sc3.storage.repository;

/**
 * Marker interface that serves as the factory's lookup key for the encryption key repository.
 */
public interface EncryptionKeyRepository extends Repository {
}
