/*
 * File entry with a title, size string, path, type and a mutable check flag.
 */
package com.gardetia.shadowplayer.fruit

class FruitFilesList(val title: String,val size: String,val path: String,val type :Int,var check: Boolean)
