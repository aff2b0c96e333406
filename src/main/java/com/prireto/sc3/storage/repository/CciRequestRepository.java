/*
 * Marks the group request repository and adds nothing to Repository.
 */
package com.prireto.sc3.storage.repository;

public interface CciRequestRepository extends Repository {
}
