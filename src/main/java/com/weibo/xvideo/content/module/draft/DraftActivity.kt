/*
 * Lists saved drafts page by page for PagedListActivity. Each onLoadMore queries the next page on
 * the io scheduler and hands it to showPage on the main thread. page counts the pages already
 * loaded. A tap opens the draft on the edit screen, and the delete button in DraftItem asks for
 * confirmation before anything is removed.
 */
package com.weibo.xvideo.content.module.draft

import android.content.DialogInterface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.alibaba.android.arouter.launcher.ARouter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.view.dialog.MessageDialog
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.content.R
import com.weibo.xvideo.content.module.common.PagedListActivity
import io.reactivex.Flowable

/**
 * The drafts list (newest page first, [PAGE_SIZE] a page from the drafts database): a tap
 * continues a draft on the edit screen (`/camera/edit`, `key_draft`), the delete button removes it
 * after a confirmation.
 */
class DraftActivity : PagedListActivity<VideoDraft>() {

    /**
     * Advanced only after a page has arrived, so the next load asks for the following page.
     */
    private var page = 0

    override fun createRecyclerView(): RecyclerView = RecyclerViewEx(this).also {
        it.layoutManager = LinearLayoutManager(this)
        it.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
            override fun onItemClick(parent: RecyclerView, position: Int, v: android.view.View) {
                // The whole draft travels in the route's key_draft extra.
                ARouter.getInstance().build("/camera/edit").withSerializable("key_draft", adapter.getItem(position)).navigation(this@DraftActivity)
            }
        })
    }

    override fun createItem(): Item<VideoDraft> = DraftItem { _, position -> delete(adapter.getItem(position)) }

    override fun onLoadMore() {
        // More is expected only when a full page came back: 20 drafts means another page may
        // follow, while 7 ends the list.
        Flowable.fromCallable { VideoDraftManager.queryPage(page, PAGE_SIZE) }
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe { drafts ->
                    page++
                    showPage(drafts, true, drafts.size == PAGE_SIZE)
                }
    }

    private fun delete(draft: VideoDraft) {
        MessageDialog.builder(this)
                .setMessage(R.string.delete_draft_tips, 17)
                .setPositiveButton(R.string.cancel)
                .setNegativeButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    // The draft is removed from storage first and then from the shown list.
                    VideoDraftManager.deleteDraft(draft)
                    adapter.removeItem(draft)
                })
                .create()
                .show()
    }

    companion object {
        private const val PAGE_SIZE = 20
    }
}
