package com.weibo.ido

import com.weibo.cd.base.BaseApplication
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppBootTest {

    @Test
    fun manifestBootsTheApplication() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(IdoApplication::class.java, app.javaClass)
        assertSame(app, BaseApplication.instance)
    }
}
