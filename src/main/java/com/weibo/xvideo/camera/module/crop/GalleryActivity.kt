/*
 * Reads the device's videos from MediaStore and shows them in a four-column grid, one folder at a
 * time, with a folder list that opens from the folder name. onCreate builds both lists and their
 * click handlers and then calls load, which rebuilds folders and shows the all-videos folder.
 * showFolder swaps the grid contents and closes the folder list. Picking a video opens the edit
 * screen on its path, along with maxDuration read from the intent.
 */
package com.weibo.xvideo.camera.module.crop

import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.cd.base.view.recycler.RecyclerViewEx
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.data.entity.VideoInfo
import com.weibo.xvideo.camera.module.edit.VideoEditActivity
import java.io.File

/**
 * The local videos (MediaStore) by folder, newest first; a video picked goes to the edit screen as
 * a local import (source 3), whose music is cut there to key_duration seconds (15 or 60).
 */
@Route(path = "/camera/gallery")
class GalleryActivity : BaseActivity() {

    val folders = ArrayList<GalleryFolder>()
    lateinit var videoAdapter: BaseRecyclerCommonAdapter<GalleryVideo>
    lateinit var folderAdapter: BaseRecyclerCommonAdapter<GalleryFolder>
    private lateinit var folderList: RecyclerViewEx
    private lateinit var folderName: TextView
    /**
     * The limit in seconds that is forwarded to the edit screen. The default of 15 applies when
     * the intent has no key_duration.
     */
    var maxDuration = 15

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery)
        maxDuration = intent.getIntExtra("key_duration", 15)
        findViewById<View>(R.id.back).setOnClickListener { finish() }
        folderName = findViewById(R.id.folder_name)
        folderList = findViewById(R.id.folder_list)
        val videoGrid = findViewById<RecyclerViewEx>(R.id.video_grid)
        videoGrid.layoutManager = GridLayoutManager(this, 4)
        videoAdapter = object : BaseRecyclerCommonAdapter<GalleryVideo>(videoGrid) {
            override fun createItem(type: Any?): Item<GalleryVideo> = GalleryVideoItem()
        }
        videoGrid.adapter = videoAdapter
        videoGrid.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, i: Int, view: View) {
                pick(videoAdapter.getItem(i))
            }
        })
        folderList.layoutManager = LinearLayoutManager(this)
        folderAdapter = object : BaseRecyclerCommonAdapter<GalleryFolder>(folderList) {
            override fun createItem(type: Any?): Item<GalleryFolder> = GalleryFolderItem()
        }
        folderList.adapter = folderAdapter
        folderList.setOnItemClickListener(object : RecyclerViewClickSupport.OnItemClickListener {
            override fun onItemClick(recyclerView: RecyclerView, i: Int, view: View) {
                showFolder(folderAdapter.getItem(i))
            }
        })
        folderName.setOnClickListener {
            // The folder name acts as a toggle for the drop-down; choosing a folder hides it again
            // in showFolder.
            folderList.visibility = if (folderList.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
        // This must run after both adapters exist, because load fills folderAdapter and showFolder
        // fills videoAdapter. The MediaStore query runs synchronously on the main thread.
        load()
    }

    /** Reads the videos of the device, grouped by folder; the first folder holds them all. */
    fun load() {
        folders.clear()
        // A synthetic first folder whose path is the all_videos label rather than a directory. It
        // stays at index 0 because the real folders are appended after it.
        val all = GalleryFolder()
        all.path = getString(R.string.all_videos)
        folders.add(all)
        // A LinkedHashMap keeps the directory folders in the order their first video comes out of
        // the cursor.
        val byPath = LinkedHashMap<String, GalleryFolder>()
        // The column order fixes the cursor indexes read below: 0 is the path, 1 the modification
        // date, 2 the duration, 3 the width and 4 the height.
        val columns = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT)
        contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, null, null, null)?.use {
            while (it.moveToNext()) {
                // A row without a file path is skipped entirely. A path without a parent directory
                // is still added to the all folder, but to no other.
                val path = it.getString(0) ?: continue
                val video = GalleryVideo(path, it.getLong(1), it.getLong(2), it.getInt(3), it.getInt(4))
                all.videos.add(video)
                val dir = File(path).parent ?: continue
                byPath.getOrPut(dir) { GalleryFolder().apply { this.path = dir } }.videos.add(video)
            }
        }
        folders.addAll(byPath.values)
        // Each list is sorted in place by GalleryVideo's own ordering. The all folder and a
        // directory folder share the same video objects.
        folders.forEach { it.videos.sort() }
        folderAdapter.setList(folders)
        // The all folder is shown first, so the grid opens on every video found.
        showFolder(all)
    }

    private fun showFolder(folder: GalleryFolder) {
        folderName.text = folder.name
        folderList.visibility = View.GONE
        videoAdapter.setList(folder.videos)
    }

    private fun pick(video: GalleryVideo) {
        val info = VideoInfo()
        // Only the file path is carried over; the duration and size read from MediaStore are not
        // passed on.
        info.videoPath = video.getFilePath()
        // Source 3 marks the clip as a gallery pick, and maxDuration passes the caller's limit
        // through.
        VideoEditActivity.start(this, info, source = 3, maxDuration = maxDuration)
    }
}
