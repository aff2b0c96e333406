package com.prireto.sc3.logging.records

/**
 * An event that is written to the app's log as its toString().
 */
interface Recordable
