/*
 * Checks that StringUriLoader turns each supported string form into a Uri and hands it to the
 * wrapped Uri loader. It also checks that Glide loads a drawable-resource string end to end into a
 * bitmap.
 */
package com.weibo.cd.base.glide

import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.weibo.cd.base.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StringUriLoaderTest {

    @Test
    fun theFourFormsBecomeUris() {
        val seen = mutableListOf<Uri>()
        // The stub records each Uri and returns null, so only the conversion is seen and nothing
        // is loaded.
        val uriLoader = object : ModelLoader<Uri, Any> {
            override fun buildLoadData(model: Uri, width: Int, height: Int, options: Options): ModelLoader.LoadData<Any>? {
                seen += model
                return null
            }
            override fun handles(model: Uri) = true
        }
        val loader = StringUriLoader(uriLoader)
        // The inputs are a bare path, a file uri, an asset uri and a wrapped drawable id, in that
        // order.
        for (model in listOf("/sdcard/a.png", "file:///sdcard/b.png", "file:///android_asset/c.png", GlideUri.DRAWABLE.wrap(R.drawable.icon_error))) {
            loader.buildLoadData(model, 10, 10, Options())
        }
        assertEquals("file:///sdcard/a.png", seen[0].toString())
        assertEquals("file:///sdcard/b.png", seen[1].toString())
        assertEquals("file:///android_asset/c.png", seen[2].toString())
        // The drawable form becomes an android.resource uri that names the package, the resource
        // type and the resource name.
        assertEquals("android.resource://com.weibo.ido/drawable/icon_error", seen[3].toString())
    }

    @Test
    fun glideLoadsADrawableStringThroughTheAppModule() {
        val app = RuntimeEnvironment.getApplication()
        val future = Glide.with(app).asBitmap().load(UriScheme.DRAWABLE.resourceUriFor(R.drawable.icon_error)).submit()
        val deadline = System.currentTimeMillis() + 10000
        // Glide delivers on the main looper, which Robolectric runs only when it is idled, so the
        // loop idles until the load is done or 10 seconds pass.
        while (!future.isDone && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(future.isDone)
        val bitmap: Bitmap = future.get()
        // A real width shows that the bitmap was decoded and not just requested.
        assertEquals(96, bitmap.width)
    }
}
