/*
 * Process-wide singleton holding the send and receive state ints, two entry lists and nullable
 * references to the send and receive activities.
 */
package com.gardetia.shadowplayer.utils

import com.gardetia.shadowplayer.activity.ReceiveActivity
import com.gardetia.shadowplayer.activity.SendActivity
import com.gardetia.shadowplayer.fruit.FruitAllList
import java.util.ArrayList

object AppHelps {
    var sendstate: Int = 0
    var receivestate: Int = 0


    //当前列表 和 所有列表
    var fruitList: ArrayList<FruitAllList> = ArrayList()
    /**
     * fruitAll is val, so this same list object is kept for the whole process, while fruitList can
     * be swapped for another list.
     */
    val fruitAll: ArrayList<FruitAllList> = ArrayList()

    var sendactivity: SendActivity?=null
    var receiveractivity: ReceiveActivity?=null


}
