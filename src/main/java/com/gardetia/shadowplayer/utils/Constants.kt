/*
 * Shares FILEPORT as a compile-time constant, so each use is inlined where it appears.
 */
package com.gardetia.shadowplayer.utils

object Constants {
    const val FILEPORT = 2002

}
