/*
 * Inflates fm_pictures and returns it without attaching it, since the fragment manager adds the
 * returned view to the container; this fragment holds no state or listeners.
 */
package com.gardetia.shadowplayer.fruit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.gardetia.shadowplayer.R

/**
 * ChooseAllActivity的页面，视图由ChooseAllActivity查找并填充
 */
class PicturesFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fm_pictures, container, false)
    }
}
