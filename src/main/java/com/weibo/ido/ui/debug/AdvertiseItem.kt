/*
 * Debug list row that shows one Advertise's fields as text. bindView must run before bindData,
 * because it fills the seven lateinit TextViews and reading them earlier throws. bindData simply
 * passes its arguments to bindAdvertise.
 */
package com.weibo.ido.ui.debug

import android.view.View
import android.widget.TextView

import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.NumberUtil
import com.weibo.ido.R
import com.weibo.xvideo.base.data.entity.Advertise

import java.text.MessageFormat
import java.util.Date

class AdvertiseItem : Item<Advertise> {

    private lateinit var advId: TextView
    private lateinit var advName: TextView
    private lateinit var advType: TextView
    private lateinit var advTargetType: TextView
    private lateinit var advData: TextView
    private lateinit var advStartTime: TextView
    private lateinit var advEndTime: TextView

    override fun bindData(data: Advertise?, position: Int) {
        bindAdvertise(data, position)
    }

    override fun bindView(root: View, adapter: IAdapter<Advertise>?) {
        advId = root.findViewById(R.id.adv_id)
        advName = root.findViewById(R.id.adv_name)
        advType = root.findViewById(R.id.adv_type)
        advTargetType = root.findViewById(R.id.adv_data_type)
        advData = root.findViewById(R.id.adv_data)
        advStartTime = root.findViewById(R.id.adv_start_time)
        advEndTime = root.findViewById(R.id.adv_end_time)
    }

    fun bindAdvertise(advertise: Advertise?, pos: Int) {
        // A null advertise leaves every view unchanged, so the row keeps whatever text it showed
        // before.
        advertise?.apply {
            advId.text = MessageFormat.format("ID:{0}", id)
            advName.text = name
            // Type codes other than 0, 1 and 2 match no branch and leave advType's earlier text in
            // place.
            when(type) {
                0 -> { advType.text = "图片" }
                1 -> { advType.text = "Gif" }
                2 -> { advType.text = "视频" }
            }
            // Target type 3 and values outside 0 to 4 are not mapped, so advTargetType keeps its
            // earlier text.
            when(targetType) {
                0 -> { advTargetType.text = "纯展示" }
                1 -> { advTargetType.text = "H5" }
                2 -> { advTargetType.text = "视频页" }
                4 -> { advTargetType.text = "挑战页" }
            }
            advData.text = targetData
            // Date reads the parsed number as epoch milliseconds, so 86400000 means one day after
            // the epoch, printed in the default time zone.
            advStartTime.text = MessageFormat.format("开始时间：{0}", Date(NumberUtil.parseLong(startTime)))
            advEndTime.text = MessageFormat.format("过期时间：{0}", Date(NumberUtil.parseLong(endTime)))
        }
    }

    override fun getLayoutResId(): Int {
        return R.layout.item_advertise
    }
}
