/*
 * Checks the base library's dialogs on a plain Activity built per test: SimpleAlertDialog's
 * buttons and auto-dismiss, DialogUtil's "GlobalDialog" fragment across a recreated screen, and
 * MessageDialog, ListBottomSheetDialog, LoadingDialog and ToastUtils' custom view.
 */
package com.weibo.cd.base.view.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.weibo.cd.base.BaseScreenTest
import com.weibo.cd.base.R
import com.weibo.cd.base.util.ToastUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * JUnit makes a new test class instance for each test, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun alertButtonsRunTheirListenerAndDismissOnlyWithAutoDismiss() {
        // -1 stays if the listener never runs, since button indexes are 0 or 1.
        var clicked = -1
        // With auto-dismiss off, a button with a listener leaves the dialog showing; the left
        // button reports 0.
        val dialog = SimpleAlertDialog.createBuilder(activity).setAutoDismiss(false)
                .setTitle("Delete?")
                .setMessage("It can't be undone")
                .setLeftButton("Cancel") { _, which -> clicked = which }
                .setRightButton("Delete", null)
                .create()
        dialog.showDialog()
        assertEquals("It can't be undone", dialog.findViewById<TextView>(R.id.dialog_text).text.toString())
        dialog.findViewById<View>(R.id.dialog_left_button).performClick()
        assertEquals(0, clicked)
        assertTrue(dialog.isShowing)
        // A button without a listener dismisses.
        dialog.findViewById<View>(R.id.dialog_right_button).performClick()
        assertFalse(dialog.isShowing)

        // The default builder dismisses after running the listener; the right button reports 1.
        val auto = SimpleAlertDialog.createBuilder(activity).setRightButton("OK") { _, which -> clicked = which }.create()
        auto.show()
        auto.findViewById<View>(R.id.dialog_right_button).performClick()
        assertEquals(1, clicked)
        assertFalse(auto.isShowing)
    }

    @Test
    fun aDialogShownOnTheTopScreenIsGoneOnceThatScreenIsMadeAgain() {
        val screen = Robolectric.buildActivity(BaseScreenTest.ScreenActivity::class.java).setup()
        assertTrue(DialogUtil.show(Dialog(screen.get())))
        // The fragment transaction behind DialogUtil.show only completes once the main looper runs
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(screen.get().fragmentManager.findFragmentByTag("GlobalDialog"))
        // the dialog can't be restored with the screen: its fragment goes without one
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreate, the new activity's fragment manager must hold no "GlobalDialog".
        assertNull(screen.get().fragmentManager.findFragmentByTag("GlobalDialog"))
    }

    @Test
    fun messageListSheetLoadingDialogsAndToast() {
        val message = MessageDialog.Builder(activity).setTitle("Title").setMessage("Body").create()
        message.show()
        assertEquals("Body", message.findViewById<TextView>(R.id.dialog_text).text.toString())

        // Two items from setItems plus one from addItem make the 3 rows counted below.
        val sheet = ListBottomSheetDialog(activity).setItems("Share", "Report").addItem("Delete", 0xffff0000.toInt())
        sheet.show()
        val rows = sheet.findViewById<ListView>(R.id.dialog_list)
        assertEquals(3, rows.adapter.count)
        var picked = -1
        sheet.setOnItemClickListener { _, _, position, _ -> picked = position }
        // Position 2 is the row added last, "Delete".
        rows.performItemClick(null, 2, 2)
        assertEquals(2, picked)
        // The sheet slides out before it goes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(sheet.isShowing)

        val loading = LoadingDialog(activity)
        loading.setTip("42%")
        loading.show()
        assertEquals("42%", loading.findViewById<TextView>(R.id.loading_tip).text.toString())
        loading.dismiss()
        assertFalse(loading.isShowing)

        ToastUtils.showToast("Saved")
        // Work posted to the main looper runs before the latest toast is read.
        shadowOf(Looper.getMainLooper()).idle()
        val toastView = ShadowToast.getLatestToast().view
        // ToastUtils shows its text in its own view, so the text is read from toast_text and not
        // from the toast's message.
        assertEquals("Saved", toastView.findViewById<TextView>(R.id.toast_text).text.toString())
    }
}
