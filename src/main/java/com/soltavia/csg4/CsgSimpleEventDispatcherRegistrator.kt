package com.soltavia.csg4

/**
 * Declares no members; it serves only as the dispatcher's public type.
 */
interface CsgSimpleEventDispatcherRegistrator<T>
