package com.weibo.xvideo.camera.view

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Gallery
import android.widget.TextView
import com.weibo.cd.base.util.DensityUtils
import com.weibo.xvideo.camera.R

/**
 * The shot types of [CameraTypeGallery], one label each from `R.array.camera_types`:
 * position 0 takes a part per tap, 1 while the shutter is held.
 */
@Suppress("DEPRECATION")
class CameraTypeAdapter(private val context: Context) : BaseAdapter() {

    private val types: Array<String> = context.resources.getStringArray(R.array.camera_types)

    override fun getCount() = types.size

    override fun getItem(position: Int) = types[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled TextView keeps its style; only new ones are styled.
        val view = convertView as? TextView ?: TextView(context).apply {
            setTextColor(Color.WHITE)
            // The black shadow keeps the white word readable over a light preview.
            setShadowLayer(3f, 0f, 0f, Color.BLACK)
            gravity = Gravity.CENTER
            // Each label is a fixed 72dp wide, so the strip's steps are even.
            layoutParams = Gallery.LayoutParams(DensityUtils.dpToPx(72f), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // The position picks the label; 0 is tap, 1 is hold.
        view.text = types[position]
        return view
    }
}
