/*
 * Holds app details, including an icon Drawable and sourceDir, plus a mutable check flag.
 */
package com.gardetia.shadowplayer.fruit

import android.graphics.drawable.Drawable

class FruitAppsList (
    val title:String,
    val packagename: String,
    val icon: Drawable,
    val sourceDir:String,
    val size: String,
    val type :Int,
    var check :Boolean
)
