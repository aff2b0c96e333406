/*
 * Reports whether DBManager holds an open database, read fresh on each access.
 */
package com.soltavia.csg4.services.database

class CsgDbManager
{
    val isDatabaseOpen : Boolean
        get() = DBManager.isOpened
}
