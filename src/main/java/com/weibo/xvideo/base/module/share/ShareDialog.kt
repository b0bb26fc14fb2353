/*
 * Shows a bottom sheet with a grid of share channels, five per row, built from the list that
 * menuProvider returns when the dialog is created. Tapping a cell dismisses the sheet, asks
 * contentProvider for a ShareModel keyed by that cell's type code, and passes it to the matching
 * channel callback. The delete and cancel buttons also dismiss before calling their callbacks. The
 * views are looked up in createContentView and must already be assigned when the second init block
 * runs, and each show replays a bottom-up layout animation over the grid.
 */
package com.weibo.xvideo.base.module.share

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.util.DensityUtils
import com.weibo.cd.base.util.ScreenUtil
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.dialog.BottomSheetDialog
import com.weibo.cd.base.view.recycler.GridAnimRecyclerView
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.xvideo.base.R

class ShareDialog(
        val activity: BaseActivity,
        private val menuProvider:() -> List<ShareMenu>,
        private val contentProvider:(Int) -> ShareModel,
        private val onWeiboClick: (BaseActivity, ShareModel) -> Unit = { _, _ -> },
        private val onWechatClick: (BaseActivity, ShareModel) -> Unit = ShareDispatcher.wechatAction,
        private val onPyqClick: (BaseActivity, ShareModel) -> Unit = ShareDispatcher.momentsAction,
        private val onQqClick: (BaseActivity, ShareModel) -> Unit = ShareDispatcher.qqAction,
        private val onQzoneClick: (BaseActivity, ShareModel) -> Unit = ShareDispatcher.qzoneAction,
        private val onOtherClick:(Int, ShareModel) -> Unit = { _, _ -> },
        val onCancelClick: () -> Unit = {},
        val onDeleteClick:() -> Unit = {},
        private val showDeleteButton:Boolean = false
) : BottomSheetDialog(activity), RecyclerViewClickSupport.OnItemClickListener {
    init {
        animDuration = 200
    }

    private lateinit var recyclerView: GridAnimRecyclerView
    private lateinit var shareDeleteView: TextView
    private lateinit var shareCancelView: TextView
    private lateinit var adapter: BaseRecyclerCommonAdapter<ShareMenu>

    // Relies on createContentView having already filled the lateinit views, since reading them
    // earlier throws UninitializedPropertyAccessException. menuProvider is called only once, here,
    // so later changes to its result never reach the grid.
    init {
        val list = menuProvider()
        val itemSize = list.size
        recyclerView.layoutManager = GridLayoutManager(context, 5)
        recyclerView.setHasFixedSize(true)
        // Spreads the 5-column grid evenly across the screen width
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            val itemW = DensityUtils.dpToPx(activity, 60f)
            val spaceV = DensityUtils.dpToPx(activity, 10f)
            // Splits the space left after five cells into six equal gaps, for example (1080 - 5 *
            // 180) / 6 = 30 px. Outer columns get the full gap on their screen edge and half gaps
            // inside, so two neighbouring cells add up to one full gap.
            val spaceH = (ScreenUtil.getScreenWidth() - itemW * 5) / (5 + 1)
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // Column index within the row: 0 is the leftmost cell and 4 is the rightmost.
                val i = position % 5
                when (i) {
                    0 -> {
                        outRect.right = spaceH / 2
                        outRect.left = spaceH
                    }
                    4 -> {
                        outRect.left = spaceH / 2
                        outRect.right = spaceH
                    }
                    else -> {
                        outRect.right = spaceH / 2
                        outRect.left = spaceH / 2
                    }
                }
                // The last row starts at ((itemSize - 1) / 5) * 5, so 7 items give 5 and positions
                // 5 and 6 form that row. With five items or fewer, every cell falls into the first
                // branch, so the bottom edge gets spaceV / 2 instead of spaceH.
                if (position < 5) {
                    // 第一行
                    outRect.top = spaceH
                    outRect.bottom = spaceV / 2
                } else if (position >= ((itemSize - 1) / 5) * 5) {
                    // 最后一行
                    outRect.top = spaceV / 2
                    outRect.bottom = spaceH
                } else {
                    // 中间行
                    outRect.top = spaceV / 2
                    outRect.bottom = spaceV / 2
                }
            }
        })
        // Every cell uses the same holder, whatever its type.
        adapter = object : BaseRecyclerCommonAdapter<ShareMenu>(recyclerView, false) {
            override fun createItem(type: Any): Item<ShareMenu> {
                return ShareItemHolder()
            }
        }
        recyclerView.adapter = adapter
        recyclerView.setOnItemClickListener(this)
        adapter.setList(list)
        shareDeleteView.visibility = if (showDeleteButton) View.VISIBLE else View.GONE
        // Dismisses the sheet before calling the callback, and the cancel button below does the
        // same.
        shareDeleteView.setOnClickListener {
            dismiss()
            onDeleteClick()
        }
        shareCancelView.setOnClickListener {
            dismiss()
            onCancelClick()
        }
    }

    override fun createContentView(context: Context): View {
        val view = UIHelper.inflate<View>(context, R.layout.dialog_share)
        recyclerView = view.findViewById(R.id.share_recycler_view)
        shareDeleteView = view.findViewById(R.id.share_delete)
        shareCancelView = view.findViewById(R.id.share_cancel)
        return view
    }

    // Attaches the layout animation after super.show and then notifies a data change, so the cells
    // lay out again and the animation plays on every show, not only the first.
    override fun show() {
        super.show()
        val controller = AnimationUtils.loadLayoutAnimation(context, com.weibo.cd.base.R.anim.grid_layout_animation_from_bottom)
        recyclerView.layoutAnimation = controller
        recyclerView.adapter?.notifyDataSetChanged()
        recyclerView.scheduleLayoutAnimation()
    }

    // Dismisses first, then dispatches on the menu's type code. contentProvider runs only after a
    // channel is chosen and receives that same code, so the content can differ per channel. A
    // position with no item only dismisses.
    override fun onItemClick(recyclerView: RecyclerView, position: Int, view: View) {
        dismiss()
        val item = adapter.getItem(position)
        item?.apply {
            // Share channel type codes
            when (type) {
                1000 -> onWeiboClick(activity, contentProvider(type))
                1001 -> onWechatClick(activity, contentProvider(type))
                1002 -> onPyqClick(activity, contentProvider(type))
                1003 -> onQqClick(activity, contentProvider(type))
                1004 -> onQzoneClick(activity, contentProvider(type))
                else -> onOtherClick(type, contentProvider(type))
            }
        }
    }
}
