/*
 * Entry holding a path, an integer type and a title, none of them changeable.
 */
package com.gardetia.shadowplayer.fruit

class FruitShareList(val path:String ,val type: Int, val title:String)
