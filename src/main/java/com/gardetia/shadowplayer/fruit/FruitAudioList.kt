/*
 * Audio entry whose path, name, title and check flag can change while the other fields stay fixed.
 */
package com.gardetia.shadowplayer.fruit

class FruitAudioList(val id: Int, var path: String, val size: String, var name:String,var title: String, val time: String,
    val type: String, val length: String, val typethis: Int, var check:Boolean)
