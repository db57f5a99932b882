/*
 * A closed set of states; only Success and Failed carry data, a File and a Throwable.
 */
package com.gardetia.shadowplayer.utils

import java.io.File

sealed class ViewState {
    object Idle : ViewState()
    object Connecting : ViewState()
    object Receiving : ViewState()
    class Success(val file: File) : ViewState()
    class Failed(val throwable: Throwable) : ViewState()
}
