/*
 * Drives VideoDraftManager against the app's Room database under Robolectric. It saves three
 * drafts and pages them newest first, then checks that a reopened draft keeps its nested challenge
 * and music. It also saves one new draft twice through saveOrUpdate and deletes one draft. Manager
 * calls run off the test thread through background(), and settle() waits for queued writes before
 * a count is read.
 */
package com.weibo.xvideo.base

import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.data.entity.Music
import com.weibo.xvideo.base.manager.db.AppDatabaseHolder
import com.weibo.xvideo.base.module.draft.VideoDraft
import com.weibo.xvideo.base.module.draft.VideoDraftManager
import com.weibo.xvideo.base.module.draft.VideoDraftSound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class DraftTest {

    /** Room keeps its queries off the main thread, as the app's callers do. */
    private fun <T> background(task: () -> T): T = Executors.newSingleThreadExecutor().submit(task).get()

    /** Waits for the writes queued on the database's executor. */
    private fun settle() {
        // The Callable's 0 is thrown away, because only the wait matters.
        AppDatabaseHolder.getDatabase(RuntimeEnvironment.getApplication()).execute(Callable { 0 }).get()
    }

    /**
     * The message is built from the path, so a reopened draft can be matched to its file, and
     * updateTime sets its place in the newest-first order.
     */
    private fun draft(path: String, time: Long) = VideoDraft().apply {
        uid = "1"
        updateTime = time
        videoPath = path
        message = "caption of $path"
        maxDuration = 15
        challenge = Challenge().apply { title = "jump" }
        cameraMusic = VideoDraftSound().apply { music = Music().apply { id = 9; finalPath = "/music/9.aac" } }
    }

    @Test
    fun saveListReopenUpdateAndDeleteDrafts() {
        // Clearing first makes the counts below exact, whatever earlier tests left in the
        // database.
        background { VideoDraftManager.clearAll() }
        val first = draft("/v/1.mp4", 1000)
        val id = background { VideoDraftManager.save(first) }
        assertTrue(id > 0)
        // save returns the new row id and also writes it into the draft's draftId.
        assertEquals(id, first.draftId)
        background { VideoDraftManager.save(draft("/v/2.mp4", 2000)) }
        background { VideoDraftManager.save(draft("/v/3.mp4", 3000)) }
        assertEquals(3, background { VideoDraftManager.count() })

        // pages of two, newest first; page 1 holds the oldest
        val page0 = background { VideoDraftManager.queryPage(0, 2) }
        assertEquals(listOf("/v/3.mp4", "/v/2.mp4"), page0.map { it.videoPath })
        // Three drafts in pages of two leave only the draft with time 1000 on page 1, so single()
        // fails if the paging is off.
        val reopened = background { VideoDraftManager.queryPage(1, 2) }.single()
        assertEquals(id, reopened.draftId)
        assertEquals("caption of /v/1.mp4", reopened.message)
        assertEquals(15, reopened.maxDuration)
        assertEquals("jump", reopened.challenge!!.title)
        assertEquals("/music/9.aac", reopened.cameraMusic!!.music!!.finalPath)

        // a new draft saved twice through saveOrUpdate is one row
        val fourth = draft("/v/4.mp4", 4000)
        background { VideoDraftManager.saveOrUpdate(fourth) }
        settle()
        background { VideoDraftManager.saveOrUpdate(fourth.apply { message = "edited" }) }
        settle()
        // The three earlier drafts plus fourth make 4, and a fifth row would mean the second
        // saveOrUpdate inserted again.
        assertEquals(4, background { VideoDraftManager.count() })
        // With updateTime 4000, fourth is the newest draft, so page 0 of size 1 holds it alone.
        assertEquals("edited", background { VideoDraftManager.queryPage(0, 1) }.single().message)

        // Unlike the other manager calls this one runs on the test thread, and settle waits for
        // its delete before counting.
        VideoDraftManager.deleteDraft(reopened)
        settle()
        assertEquals(3, background { VideoDraftManager.count() })
    }
}
