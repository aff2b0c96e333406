package com.soltavia.csg4.services

import java.io.File

/**
 * Removes content files the app stored, such as received attachments, by their path.
 */
class ContentManager {
    fun deleteContent(path: String?) {
        if (path != null) File(path).delete()
    }
}
