/*
 * Declares a pair of show and hide calls for the record button.
 */
package com.weibo.xvideo.camera.module.common.protocol.layout

interface RecordLayoutProtocol {

    fun showRecordBtn()

    fun hideRecordBtn()
}
