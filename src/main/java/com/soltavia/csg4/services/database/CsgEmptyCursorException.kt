package com.soltavia.csg4.services.database

/** A loader's query that must give a row gave none. */
class CsgEmptyCursorException : RuntimeException("The query returned no rows")
