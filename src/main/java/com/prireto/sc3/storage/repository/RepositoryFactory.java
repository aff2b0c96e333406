/*
 * Declares the exception a factory throws when asked for a repository type it does not hold; its
 * message names that class.
 */
package com.prireto.sc3.storage.repository;

public interface RepositoryFactory {

    class RepositoryDoesNotExistException extends RuntimeException {
        public RepositoryDoesNotExistException(Class<?> tClass) {
            super(new StringBuilder("A repository of type: ")
                    .append(tClass.getName())
                    .append(" does not exist.")
                    .toString());
        }
    }
}
