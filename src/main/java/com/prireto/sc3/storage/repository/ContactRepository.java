/*
 * Marks the contact repository and adds nothing to Repository.
 */
package com.prireto.sc3.storage.repository;

public interface ContactRepository extends Repository  {
}
