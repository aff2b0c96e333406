/*
 * Plain Exception subclass that carries only a message string.
 */
package com.soltavia.csg4.modules.base

class CsgPresenterInitializationFailedException(message: String) : Exception(message)
