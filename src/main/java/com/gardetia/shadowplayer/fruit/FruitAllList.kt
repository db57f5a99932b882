/*
 * Entry holding a title, path and type. Transfer is mutable and starts as null.
 */
package com.gardetia.shadowplayer.fruit

class FruitAllList (
    val title: String,
    val path: String,
    val type:Int,
    var transfer: Int? = null
)
