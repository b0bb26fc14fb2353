/*
 * Shows a sticker picker whose first row is a close item and whose later rows are MaterialPack
 * entries, and it drives downloading, applying and cancelling the chosen pack. A click on a pack
 * row reports a sticker_click action and calls selectProp. selectProp has PropManager download and
 * unzip the pack, and on unzip success it passes the effect to PropBridge.useProp and moves the
 * selection to that row. A click on the close row, or on the row already selected, calls
 * cancelProp, which clears PropManager and the bridge and moves the selection back to 0. Every
 * bind reads mLastPosition and mCloseSticker. The loading, failed and download badges are worked
 * out again on each bind from PropManager and the pack's flags.
 */
package com.weibo.xvideo.camera.module.common.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.cd.base.util.ToastUtils
import com.weibo.cd.base.util.UIHelper
import com.weibo.cd.base.view.loading.MaterialProgressBar
import com.weibo.xvideo.base.data.entity.MaterialPack
import com.weibo.xvideo.base.manager.action.ActionParam
import com.weibo.xvideo.base.manager.action.ActionReporter
import com.weibo.xvideo.base.manager.action.ItemInfo
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.render.PropManager
import com.weibo.xvideo.camera.manager.render.effect.Effect
import com.weibo.xvideo.camera.module.common.protocol.bridge.PropBridge

class PropAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The adapter position of the selected row, where 0 stands for the close row. Pack rows start
     * at 1, so while this is 0 no pack row shows its select tag.
     */
    private var mLastPosition = 0

    private lateinit var mContext: Context

    private val mPropResponses = ArrayList<MaterialPack>()

    private lateinit var mPropBridge: PropBridge

    // 是否关闭了素材，true为关闭，false为未关闭
    private var mCloseSticker = true

    /**
     * This sets the context that the pack icon loads use with Glide, and the bridge that gets
     * useProp and cancelProp calls.
     */
    constructor(context: Context, protocol: PropBridge) : this() {
        mContext = context
        mPropBridge = protocol
    }

    override fun getItemCount(): Int {
        // The extra item is the close row at position 0, so 3 packs give 4 rows.
        return mPropResponses.size + 1
    }

    fun getDataCount(): Int {
        return mPropResponses.size
    }

    /**
     * The entries are copied into the adapter's own list. A null argument leaves only the close
     * row.
     */
    fun setData(propResponses: ArrayList<MaterialPack>?) {
        mPropResponses.clear()
        if (propResponses != null) {
            mPropResponses.addAll(propResponses)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == VIEW_TYPE_CLOSE_STICKER) {
            val closeView = UIHelper.inflate<View>(parent.context, R.layout.vw_item_dynamic_prop_close)
            return CloseViewHolder(closeView)
        }

        val contentView = UIHelper.inflate<View>(parent.context, R.layout.vw_item_dynamic_prop)
        return PropViewHolder(contentView)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val itemViewType = getItemViewType(position)

        if (itemViewType == VIEW_TYPE_CLOSE_STICKER) {
            val closeViewHolder = viewHolder as CloseViewHolder
            // A click on the close row cancels even when no pack is in use, and it rebinds row 0
            // and the last selected row.
            closeViewHolder.itemView.setOnClickListener {
                cancelProp()
            }
            closeViewHolder.icon.setImageResource(R.drawable.edit_sticker_close)
            // sticker close view
            if (mCloseSticker) {
                closeViewHolder.selectTag.visibility = View.VISIBLE
            } else {
                closeViewHolder.selectTag.visibility = View.GONE
            }
        } else {

            val propViewHolder = viewHolder as PropViewHolder
            // Pack rows are offset by the close row, so position 2 shows mPropResponses[1].
            val propResponse = mPropResponses[position - 1]
            Glide.with(mContext)
                    .load(propResponse.iconUrl)
                    .apply(RequestOptions.placeholderOf(R.drawable.camera_sticker_load_default_graph))
                    .into(propViewHolder.icon)

            // While a pack downloads, the download badge is hidden, the loading view shows and the
            // icon is dimmed to half alpha.
            if (PropManager.isDownloading(propResponse)) {
                propViewHolder.downTag.visibility = View.GONE
                propViewHolder.loading.visibility = View.VISIBLE
                propViewHolder.icon.alpha = 0.5f
            } else {
                propViewHolder.loading.visibility = View.GONE
                propViewHolder.icon.alpha = 1f
                // A cached zip needs no badge. Otherwise isDownloaded picks the fail icon over the
                // download icon, and downFailed sets that flag.
                if (propResponse.isZipCached) {
                    propViewHolder.downTag.visibility = View.GONE
                } else {
                    if (propResponse.isDownloaded) {
                        propViewHolder.downTag.setImageResource(R.drawable.edit_sticker_fail)
                        propViewHolder.downTag.visibility = View.VISIBLE
                    } else {
                        propViewHolder.downTag.setImageResource(R.drawable.edit_sticker_download)
                        propViewHolder.downTag.visibility = View.VISIBLE
                    }
                }
            }

            if (mLastPosition == position) {
                propViewHolder.selectTag.visibility = View.VISIBLE
            } else {
                propViewHolder.selectTag.visibility = View.GONE
            }

            // Type 3 gets the 3D badge and skips the music check. Other packs show the music badge
            // only when soundEffectMusicId is exactly 1, and null counts as no music.
            if (3 == propResponse.type) {
                propViewHolder.music.visibility = View.VISIBLE
                propViewHolder.music.setImageResource(R.drawable.props_stickers_icon_3d)
            } else {
                val isMusic = propResponse.soundEffectMusicId
                if (isMusic == null || 1 != isMusic) {
                    propViewHolder.music.visibility = View.GONE
                } else {
                    propViewHolder.music.visibility = View.VISIBLE
                    propViewHolder.music.setImageResource(R.drawable.props_stickers_icon_music)
                }
            }
            propViewHolder.itemView.setOnClickListener {
                // A click on the row already selected works like the close row and removes the
                // sticker.
                if (mLastPosition == position) {
                    cancelProp()
                } else {
                    val actionParam = ActionParam()
                    actionParam.type = "sticker_click"
                    // The reported param is "3D," or "2D," followed by the pack id, e.g. "3D,42"
                    // for a type 3 pack with id 42.
                    if (3 == propResponse.type) {
                        actionParam.param = "3D," + propResponse.id
                    } else {
                        actionParam.param = "2D," + propResponse.id
                    }
                    val itemInfo = ItemInfo()
                    ActionReporter.report(actionParam, itemInfo)
                    selectProp(propResponse, position)
                }
            }
        }
    }

    fun selectProp(prop: MaterialPack, pos: Int) {
        // 正在下载中的贴纸不能处理
        if (PropManager.isDownloading(prop)) {
            return
        }
        // Both the old row and the new row are rebound right away, before any download callback,
        // so the new row can show PropManager's download state at once.
        notifyItemChanged(mLastPosition)
        notifyItemChanged(pos)
        PropManager.downloadProp(prop, object : PropManager.IPropDownUnzipListener {
            override fun unZipSuccess(currentSticker: MaterialPack, stickerInfoPack: Effect) {
                // This flag is cleared on any unzip success, even when the pack is no longer
                // PropManager.currentProp.
                mCloseSticker = false
                // If the finished pack is no longer PropManager.currentProp, the effect is not
                // applied and the selection stays where it is. Its row is still rebound.
                if (currentSticker == PropManager.currentProp) {
                    // 下载成功后 设置效果
                    mPropBridge.useProp(stickerInfoPack, currentSticker)
                    notifyItemChanged(mLastPosition)
                    mLastPosition = pos
                }
                notifyItemChanged(pos)
            }

            override fun unZipFailed(currentSticker: MaterialPack) {
                notifyItemChanged(pos)
            }

            override fun downFailed(currentSticker: MaterialPack) {
                // Setting this flag makes the next bind show the fail icon on a pack whose zip is
                // not cached.
                currentSticker.isDownloaded = true
                notifyItemChanged(pos)

                // The toast is chosen by connectivity: with no network the network-error toast
                // with its icon shows, and otherwise the general download-failed message shows.
                val isNetConnected = NetworkUtils.isNetworkConnected(BaseApplication.instance)
                if (!isNetConnected) {
                    // 提示网络错误
                    ToastUtils.show(R.string.error_network, R.drawable.toast_network_error)
                } else {
                    ToastUtils.show(R.string.download_failed)
                }
            }

            override fun downFinish(currentSticker: MaterialPack) {

            }

            // Progress values are ignored, and while downloading the row shows only the loading
            // view.
            override fun downProcess(currentSticker: MaterialPack, progress: Int) {

            }
        })
    }

    fun cancelProp() {
        PropManager.clearCurrentProp()
        mPropBridge.cancelProp()
        mCloseSticker = true
        // Row 0 is rebound to show its select tag, and the old row to hide its own. The position
        // is reset last, so the old row is notified before it changes.
        notifyItemChanged(0)
        notifyItemChanged(mLastPosition)
        mLastPosition = 0
    }

    override fun getItemViewType(position: Int): Int {
        // Only position 0 is the close row, and every other position is a pack row.
        if (position == 0) {
            return VIEW_TYPE_CLOSE_STICKER
        }
        return VIEW_TYPE_STICKER
    }


    class CloseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_image)
        var selectTag: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_select)
    }


    class PropViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var icon: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_image)
        var downTag: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_down)
        var selectTag: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_select)
        var loading: MaterialProgressBar = itemView.findViewById<MaterialProgressBar>(R.id.item_sticker_loading)
        var music: ImageView = itemView.findViewById<ImageView>(R.id.item_sticker_muisc)
    }

    companion object {
        /**
         * 关闭贴纸
         */
        private val VIEW_TYPE_CLOSE_STICKER = 0

        /**
         * 显示贴纸
         */
        private val VIEW_TYPE_STICKER = 1
    }
}
