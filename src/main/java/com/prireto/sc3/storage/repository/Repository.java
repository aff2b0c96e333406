package com.prireto.sc3.storage.repository;

/**
 * Marker type of every repository: RepositoryFactoryImpl keeps them by their interface type.
 */
public interface Repository {
}
