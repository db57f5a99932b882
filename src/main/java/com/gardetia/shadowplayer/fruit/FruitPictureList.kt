/*
 * Picture entry with a title, path, filetype and a mutable check flag.
 */
package com.gardetia.shadowplayer.fruit

class FruitPictureList(val title: String,val path: String,val filetype: Int,var check: Boolean)
