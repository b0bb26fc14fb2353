package com.weibo.xvideo.camera.module.crop

/**
 * 同一文件夹下媒体文件的集合
 */
class GalleryFolder {

    var path: String? = null

    /**
     * 文件夹名字
     * @return 文件夹名字
     */
    fun getPathName(): String? {
        if (path == null) {
            return null
        }
        var pathName: String = path!!
        // Everything up to and including the last "/" is dropped; with no "/", lastIndexOf gives -1
        // and the whole path is kept.
        pathName = pathName.substring(pathName.lastIndexOf("/") + 1)
        return pathName
    }

    /**
     * 文件夹下的媒体文件
     */
    val models = ArrayList<GalleryModel>()

    /**
     * 文件夹下媒体文件数量
     * @return 媒体文件数量
     */
    fun getModelCount() = models.size

    /** The videos of the folder, newest first, for the gallery screen. */
    val videos = ArrayList<GalleryVideo>()

    val name: String?
        get() = getPathName()

    val count: Int
        get() = videos.size

}
