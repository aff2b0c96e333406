/*
 * Declares no methods of its own; RepositoryFactoryImpl uses it as the key for the PBX extension
 * repository.
 */
package com.prireto.sc3.storage.repository;

public interface PbxExtensionRepository extends Repository {
}
