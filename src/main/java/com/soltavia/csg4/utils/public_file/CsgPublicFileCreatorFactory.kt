/*
 * Picks the public-file strategy for the running OS: the MediaStore one on API 29 (Q) and later,
 * and the direct-path one below that.
 */
package com.soltavia.csg4.utils.public_file

import android.os.Build

class CsgPublicFileCreatorFactory {

    /**
     * Each call returns a new instance that holds its own created-file state.
     */
    fun create(directory: CsgPublicFileStrategy.PublicDirectory, fileName: String, mimeType: String): CsgPublicFileStrategy {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            CsgPublicFileApi29StrategyImpl(directory, fileName, mimeType)
        } else {
            CsgPublicFileApi28StrategyImpl(directory, fileName, mimeType)
        }
    }
}
