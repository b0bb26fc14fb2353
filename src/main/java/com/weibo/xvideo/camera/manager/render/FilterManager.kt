/*
 * Keeps the server's list of filter descriptions, restored from CacheManager when the object first
 * initializes and replaced by setFilterResponses, and turns filter ids into MediaClip list
 * entries. Built-in ids map to fixed filter classes; any other id that is in the server list
 * becomes a ResponseFilter wrapping a ShaderFilter. A ShaderFilter loads its package lazily
 * through the shared DownloadManager, unzips it into the cache directory and reads shader.json,
 * using the superclass shaders until that data and its textures are ready. copyFilter builds a new
 * instance of a render's concrete type, carrying over its adjust progress.
 */
package com.weibo.xvideo.camera.manager.render

import android.content.Context
import android.graphics.Color
import android.opengl.GLES20
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.DownloadManager
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.NetworkUtils
import com.weibo.lib.glcore.GlFilter
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiTextureFilter
import com.weibo.xvideo.base.util.ZipUtils
import com.weibo.xvideo.camera.model.MediaClip
import com.weibo.xvideo.camera.data.response.FilterResponse
import com.weibo.xvideo.camera.manager.render.preset.AbaoseTextureFilter
import com.weibo.xvideo.camera.manager.render.preset.ArtFilter
import com.weibo.xvideo.camera.manager.render.preset.BarbecueFilter
import com.weibo.xvideo.camera.manager.render.preset.BlackWhiteFilmFilter
import com.weibo.xvideo.camera.manager.render.preset.BlackWhiteFilter
import com.weibo.xvideo.camera.manager.render.preset.BlackWhiteMovieFilter
import com.weibo.xvideo.camera.manager.render.preset.ClassicJapaneseFilter
import com.weibo.xvideo.camera.manager.render.preset.ClassicLomoFilter
import com.weibo.xvideo.camera.manager.render.preset.ColdToneFilter
import com.weibo.xvideo.camera.manager.render.item.CoolFilter
import com.weibo.xvideo.camera.manager.render.preset.DeliciousFilter
import com.weibo.xvideo.camera.manager.render.preset.DocumentaryFilter
import com.weibo.xvideo.camera.manager.render.preset.DramaFilter
import com.weibo.xvideo.camera.manager.render.preset.FashionFilter
import com.weibo.xvideo.camera.manager.render.item.FilmFilter
import com.weibo.xvideo.camera.manager.render.item.FoodFilter
import com.weibo.xvideo.camera.manager.render.preset.FragranceFilter
import com.weibo.xvideo.camera.manager.render.preset.FreshFilter
import com.weibo.xvideo.camera.manager.render.preset.FreshnessFilter
import com.weibo.xvideo.camera.manager.render.preset.JapaneseFilter
import com.weibo.xvideo.camera.manager.render.preset.LightWhiteFilter
import com.weibo.xvideo.camera.manager.render.preset.LiteraryFilter
import com.weibo.xvideo.camera.manager.render.item.LomoFilter
import com.weibo.xvideo.camera.manager.render.item.MintFilter
import com.weibo.xvideo.camera.manager.render.preset.MoonlightFilter
import com.weibo.xvideo.camera.manager.render.preset.NaturalFilter
import com.weibo.xvideo.camera.manager.render.item.NoirFilter
import com.weibo.xvideo.camera.manager.render.item.OriginalFilter
import com.weibo.xvideo.camera.manager.render.item.PastelFilter
import com.weibo.xvideo.camera.manager.render.preset.RefreshingFilter
import com.weibo.xvideo.camera.manager.render.item.SepiaFilter
import com.weibo.xvideo.camera.manager.render.preset.SexyFilter
import com.weibo.xvideo.camera.manager.render.item.SoftFilter
import com.weibo.xvideo.camera.manager.render.item.SpringFilter
import com.weibo.xvideo.camera.manager.render.item.SunsetFilter
import com.weibo.xvideo.camera.manager.render.preset.SweetFilter
import com.weibo.xvideo.camera.manager.render.preset.SweetScentFilter
import com.weibo.xvideo.camera.manager.render.preset.TextureFilter
import com.weibo.xvideo.camera.manager.render.item.VintageFilter
import com.weibo.xvideo.camera.manager.render.preset.WarmFilter
import com.weibo.xvideo.camera.manager.render.preset.WinterFilter
import com.weibo.xvideo.camera.manager.render.item.base.NoneBaseFilter
import com.weibo.xvideo.camera.manager.render.item.base.GrainBaseFilter
import com.weibo.xvideo.camera.manager.render.item.base.BlurBaseFilter
import com.weibo.xvideo.camera.manager.render.item.base.ToneBaseFilter
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.manager.render.beautify.FaceSlimFilter
import com.weibo.xvideo.camera.manager.render.beautify.BrightnessFilter
import com.weibo.xvideo.camera.manager.render.beautify.EyeEnlargeFilter
import com.weibo.xvideo.camera.manager.render.filter.AmberFilter
import com.weibo.xvideo.camera.manager.render.filter.BlackWhiteGlFilter
import com.weibo.xvideo.camera.manager.render.filter.BlackWhiteMovieGlFilter
import com.weibo.xvideo.camera.manager.render.filter.ClassicLomoGlFilter
import com.weibo.xvideo.camera.manager.render.filter.ClutF2Filter
import com.weibo.xvideo.camera.manager.render.filter.FadingFilter
import com.weibo.xvideo.camera.manager.render.filter.FoodGlFilter
import com.weibo.xvideo.camera.manager.render.filter.JapaneseGlFilter
import com.weibo.xvideo.camera.manager.render.filter.LightWhiteGlFilter
import com.weibo.xvideo.camera.manager.render.filter.MoonlightGlFilter
import com.weibo.xvideo.camera.manager.render.filter.TransitionFilter
import com.weibo.xvideo.camera.manager.render.filter.lut.LutFilter
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

/**
 * Function:滤镜管理工具
 *
 */

object FilterManager {

    /**
     * MultiTextureFilter whose shaders and extra textures come from the package described by
     * mFilterResponse. Construction starts the load, and each onTextureAcceptable call retries it
     * until loadState reaches 2. The adjust progress is sent to the "u_mix" uniform on every draw.
     */
    class ShaderFilter(context: Context, val mFilterResponse: FilterResponse) : MultiTextureFilter(), IAdjustable {
        /**
         * Location of "u_mix", looked up in onInit once the program exists; it stays 0 before
         * that.
         */
        private var mixLocation: Int = 0
        /**
         * Sources read from shader.json; while null or empty, the getters return the superclass
         * shaders.
         */
        private var vertexShader: String? = null
        private var fragmentShader: String? = null
        /**
         * Strength set by adjust and uploaded as u_mix; 1f by default, and no range is enforced
         * here.
         */
        private var progress: Float = 1f
        // -1 idle, 0 unpacking, 1 downloading, 2 loaded, 3 failed
        private var loadState = -1

        init {
            // context must be set before loadShader, which uses it for the network check and for
            // setAssetNames.
            this.context = context
            loadShader()
        }

        /**
         * A texture id of zero or below means that texture has not been uploaded yet, so the
         * custom shaders must not be used. A package without textures has none to wait for.
         */
        private fun areTexturesReady() : Boolean {
            for (id in textureIds ?: return true) {
                if (id <= 0) {
                    return false
                }
            }
            return true
        }

        /**
         * Removes the temporary download, the cached zip and the unpacked directory after a failed
         * load, so the broken package is not reused; missing files are simply skipped.
         */
        private fun deleteCacheFiles() {
            File(mFilterResponse.tmpPath).delete()
            File(mFilterResponse.cachePath).delete()
            File(mFilterResponse.cacheUnzipDirPath).deleteRecursively()
        }

        /**
         * Small state machine driven by loadState. Once loaded (2) it returns at once. With a
         * cached package it unpacks and parses it, and a failed state (3) is retried on the next
         * call. Without a cache, and if no download of this response is running, it starts one
         * when the network is up and otherwise marks the load failed.
         */
        private fun loadShader() {
            if (loadState == 2) {
                return
            }
            // A cached package is unpacked into cacheUnzipDirPath on first use. If shader.json is
            // already there, the zip is not extracted again.
            if (mFilterResponse.haveCache()) {
                // State 0 means unpacking has already begun, so a reentrant call returns instead
                // of unpacking a second time.
                if (loadState == 0) {
                    return
                }
                loadState = 0
                val cacheDir = File(mFilterResponse.cacheUnzipDirPath)
                val shaderFile = File(cacheDir, "shader.json")
                if (cacheDir.exists() && cacheDir.isDirectory && shaderFile.exists() && shaderFile.isFile) {
                    loadShaderFromFile(cacheDir)
                } else {
                    try {
                        ZipUtils.unzip(mFilterResponse.cachePath, mFilterResponse.cacheUnzipDirPath)
                        loadShaderFromFile(cacheDir)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        loadState = 3
                        deleteCacheFiles()
                    }

                }
            } else if (!FilterManager.downloader!!.isDownloading(mFilterResponse)) {
                if (NetworkUtils.isNetworkAvailable(context)) {
                    // State 1 means this instance already started a download, so a second one is
                    // not queued.
                    if (loadState == 1) {
                        return
                    }
                    loadState = 1
                    // The listener retries loadShader on result code 2; any other result marks the
                    // load failed, so a later call downloads again.
                    FilterManager.downloader!!.download(mFilterResponse, object : DownObjectJob.IDownObjectFinishListener {
                        override fun onDownObjectFinished(downloadable: IDownloadable?, i: Int) {
                            if (i == 2) {
                                loadShader()
                            } else {
                                loadState = 3
                            }
                        }
                    })
                } else {
                    // haveCache() was false on this path, so the deletion clears whatever partial
                    // files remain before the load is marked failed.
                    loadState = 3
                    deleteCacheFiles()
                }
            }
        }

        /**
         * Retries the load before passing the texture to the superclass, so a package that was
         * missing at construction is picked up on later calls.
         */
        override fun onTextureAcceptable(index: Int, source: GLRender) {
            loadShader()
            super.onTextureAcceptable(index, source)
        }

        /**
         * Parses shader.json from the unpacked directory. Any missing file or JSON error sets
         * state 3 and deletes the cache so the package is fetched again. Success sets state 2.
         */
        private fun loadShaderFromFile(cacheDir: File) {
            val shaderFile = File(cacheDir, "shader.json")
            if (shaderFile.exists() && shaderFile.isFile) {
                // The bytes are decoded with the platform default charset.
                val content = String(FileUtil.readFile2Bytes(shaderFile.absolutePath))
                try {
                    val jsonObject = JSONObject(content)
                    // A package without "textures" uses no extra texture.
                    val textureArray = jsonObject.optJSONArray("textures")
                    if (textureArray != null) {
                        val textures = Array(textureArray.length()) { "" }
                        for (i in 0 until textureArray.length()) {
                            val texName = textureArray.optString(i)
                            textures[i] = "file:///" + mFilterResponse.cacheUnzipDirPath + "/" + texName
                        }
                        setAssetNames(context, textures)
                    }
                    // optString returns "" for a missing key, which the getters treat as no custom
                    // shader.
                    vertexShader = jsonObject.optString("avsh")
                    fragmentShader = jsonObject.optString("afsh")
                    loadState = 2
                } catch (e: JSONException) {
                    e.printStackTrace()
                    loadState = 3
                    deleteCacheFiles()
                }
            } else {
                loadState = 3
                deleteCacheFiles()
            }
        }

        /**
         * The package shader is used only when it is non-empty and every texture id is positive.
         * Otherwise the superclass shader is used, so the program does not depend on samplers that
         * are not uploaded yet.
         */
        override fun getVertexShader(): String? {
            return if (TextUtils.isEmpty(vertexShader) || !areTexturesReady()) {
                super.getVertexShader()
            } else vertexShader
        }

        override fun getFragmentShader(): String? {
            return if (TextUtils.isEmpty(fragmentShader) || !areTexturesReady()) {
                super.getFragmentShader()
            } else fragmentShader
        }

        /**
         * If the shader has no u_mix uniform, the location is -1, and GLES ignores glUniform1f
         * calls at -1.
         */
        override fun onInit() {
            super.onInit()
            mixLocation = GLES20.glGetUniformLocation(programId, "u_mix")
        }

        /**
         * The uniform is set after super.onDraw(), on every frame, so a new adjust value shows on
         * the next draw.
         */
        override fun onDraw() {
            super.onDraw()
            GLES20.glUniform1f(mixLocation, progress)
        }

        /**
         * Only stores the value; it takes effect at the next onDraw.
         */
        override fun adjust(progress: Float) {
            this.progress = progress
        }

        override fun getProgress() = progress

        companion object

    }

    /**
     * List entry built from a server FilterResponse, with the response's id. The optional color
     * string is parsed into color; a malformed or empty one leaves color at 0.
     */
    class ResponseFilter(context: Context, private val response: FilterResponse?) : MediaClip() {

        /**
         * With a null response every field keeps its MediaClip default. Each instance makes its
         * own ShaderFilter, so building one starts that package's load.
         */
        init {
            if (response != null) {
                if (response.color != null) {
                    try {
                        color = Color.parseColor(response.color)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    } catch (e: StringIndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
                id = response.id
                path = response.icon3x
                name = response.name
                renderer = ShaderFilter(context, response)
            }
        }
    }

    /**
     * Replaces the list contents in place, and null clears it. The result, even when empty, is
     * saved under "cache_filters_key", which init reads back on the next start.
     */
    fun setFilterResponses(filterResponses: ArrayList<FilterResponse>?) {
        FilterManager.filterResponses.clear()
        if (filterResponses != null) {
            FilterManager.filterResponses.addAll(filterResponses)
        }
        val cacheManager = CacheManager.getInstance()
        cacheManager.put("cache_filters_key", FilterManager.filterResponses)
    }

    /**
     * Linear search; if two responses share an id, the first one wins, and an unknown id gives
     * null.
     */
    fun findFilterResponse(id: Int): FilterResponse? {
        for (response in filterResponses) {
            if (response.id == id) {
                return response
            }
        }
        return null
    }

    /**
     * Returns a new instance of the render's concrete type with its progress copied. The `is`
     * checks run in order and the first match wins, so a class placed after a branch for one of
     * its supertypes would be copied as that supertype. LutFilter also keeps its resourceId. A
     * ShaderFilter copy shares the same FilterResponse and starts its own load, reusing an already
     * cached zip.
     */
    fun copyFilter(render: GlFilter): GlFilter? {
        return when (render) {
            is FaceBuffingRender -> {
                val filter = FaceBuffingRender()
                filter.adjust(render.progress)
                filter
            }

            is FaceSlimFilter -> {
                val filter = FaceSlimFilter()
                filter.adjust(render.progress)
                filter
            }

            is BrightnessFilter -> {
                val filter = BrightnessFilter()
                filter.adjust(render.progress)
                filter
            }

            is EyeEnlargeFilter -> {
                val filter = EyeEnlargeFilter()
                filter.adjust(render.progress)
                filter
            }

            is AmberFilter -> {
                val filter = AmberFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is BlackWhiteGlFilter -> {
                val filter = BlackWhiteGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is FadingFilter -> {
                val filter = FadingFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is com.weibo.xvideo.camera.manager.render.filter.FoodFilter -> {
                val filter = com.weibo.xvideo.camera.manager.render.filter.FoodFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is com.weibo.xvideo.camera.manager.render.filter.FilmFilter -> {
                val filter = com.weibo.xvideo.camera.manager.render.filter.FilmFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is ClutF2Filter -> {
                val filter = ClutF2Filter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is JapaneseGlFilter -> {
                val filter = JapaneseGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is com.weibo.xvideo.camera.manager.render.filter.LomoFilter -> {
                val filter = com.weibo.xvideo.camera.manager.render.filter.LomoFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is com.weibo.xvideo.camera.manager.render.filter.MintFilter -> {
                val filter = com.weibo.xvideo.camera.manager.render.filter.MintFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is MoonlightGlFilter -> {
                val filter = MoonlightGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is LightWhiteGlFilter -> {
                val filter = LightWhiteGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is LutFilter -> {
                val filter = LutFilter(BaseApplication.gContext, render.resourceId)
                filter.adjust(render.progress)
                filter
            }

            is BlackWhiteMovieGlFilter -> {
                val filter = BlackWhiteMovieGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is ClassicLomoGlFilter -> {
                val filter = ClassicLomoGlFilter(BaseApplication.gContext)
                filter.adjust(render.progress)
                filter
            }

            is FoodGlFilter -> {
                val filter = FoodGlFilter()
                filter.adjust(render.progress)
                filter
            }

            is ShaderFilter -> {
                val shd = ShaderFilter(BaseApplication.gContext, render.mFilterResponse)
                shd.adjust(render.progress)
                shd
            }

            is TransitionFilter -> {
                // A transition is not copied itself: the result is a copy of its sourceFilter, and
                // a null sourceFilter throws here.
                val copy = copyFilter(render.sourceFilter!!)
                // Applies the source's progress again, on top of whatever the branch that made the
                // copy set.
                if (copy is IAdjustable && render.sourceFilter!! is IAdjustable) {
                    (copy as IAdjustable).adjust((render.sourceFilter!! as IAdjustable).progress)
                }
                copy
            }

            // The built-in list entries carry FiltersFactory's renders (preset.PresetFilter).
            else -> FiltersFactory.copyRender(render)
        }
    }

    /**
     * Builds new instances on every read. With no server list it returns the 41 built-in ids of
     * filterOrder, each of which createFilter maps to a non-null clip, so the cast holds. With a
     * server list it returns Original first, then one entry per response. A response whose id
     * matches a built-in yields that built-in class, so server id 0 puts Original in the list
     * twice.
     */
    @Suppress("UNCHECKED_CAST")
    val filters: List<MediaClip>
        get() = if (filterResponses.isEmpty()) {
            filterOrder.map { order -> createFilter(order) } as List<MediaClip>
        } else {
            val result = ArrayList<MediaClip>()
            val original = createFilter(0)
            if (original != null) {
                result.add(original)
            }
            filterResponses.map { response -> createFilter(response.id) }.filterNotNullTo(result)
            result
        }

    /**
     * Ids 0 to 3 map to the four base filters; any other id gives null.
     */
    fun createBaseFilter(type: Int): MediaClip? {
        return when (type) {
            0 -> NoneBaseFilter()
            1 -> GrainBaseFilter()
            2 -> BlurBaseFilter()
            3 -> ToneBaseFilter()
            else -> null
        }
    }

    /**
     * Ids 8 and 212 both give WarmFilter, and 205 and 211 both give FilmFilter. Any other id is
     * looked up in the server list, giving a ResponseFilter, or null when absent. Most entries
     * take the application context.
     */
    fun createFilter(type: Int): MediaClip? {
        return when (type) {
            0 -> OriginalFilter()
            1 -> LiteraryFilter(BaseApplication.gContext)
            2 -> ClassicJapaneseFilter(BaseApplication.gContext)
            3 -> FashionFilter(BaseApplication.gContext)
            4 -> SepiaFilter(BaseApplication.gContext)
            5 -> CoolFilter(BaseApplication.gContext)
            6 -> WinterFilter(BaseApplication.gContext)
            7 -> TextureFilter(BaseApplication.gContext)
            8, 212 -> WarmFilter(BaseApplication.gContext)
            9 -> SoftFilter(BaseApplication.gContext)
            10 -> FoodFilter()
            11 -> ClassicLomoFilter(BaseApplication.gContext)
            12 -> JapaneseFilter(BaseApplication.gContext)
            13 -> PastelFilter(BaseApplication.gContext)
            14 -> ArtFilter(BaseApplication.gContext)
            15 -> BlackWhiteMovieFilter(BaseApplication.gContext)
            16 -> BlackWhiteFilmFilter(BaseApplication.gContext)
            17 -> RefreshingFilter(BaseApplication.gContext)
            18 -> AbaoseTextureFilter(BaseApplication.gContext)
            19 -> ColdToneFilter(BaseApplication.gContext)
            20 -> SunsetFilter(BaseApplication.gContext)
            21 -> VintageFilter(BaseApplication.gContext)
            22 -> SpringFilter(BaseApplication.gContext)
            23 -> NaturalFilter(BaseApplication.gContext)
            24 -> SweetFilter(BaseApplication.gContext)
            25 -> SweetScentFilter(BaseApplication.gContext)
            26 -> DramaFilter(BaseApplication.gContext)
            27 -> DocumentaryFilter(BaseApplication.gContext)
            28 -> BarbecueFilter(BaseApplication.gContext)
            29 -> BlackWhiteFilter(BaseApplication.gContext)
            102 -> FragranceFilter(BaseApplication.gContext)
            106 -> NoirFilter(BaseApplication.gContext)
            107 -> LomoFilter(BaseApplication.gContext)
            112 -> MoonlightFilter(BaseApplication.gContext)
            131 -> LightWhiteFilter(BaseApplication.gContext)
            189 -> FreshnessFilter(BaseApplication.gContext)
            201 -> DeliciousFilter(BaseApplication.gContext)
            202 -> FreshFilter(BaseApplication.gContext)
            203 -> MintFilter(BaseApplication.gContext)
            204 -> SexyFilter(BaseApplication.gContext)
            205, 211 -> FilmFilter(BaseApplication.gContext)
            else -> {
                val filterResponse = findFilterResponse(type)
                if (filterResponse != null) ResponseFilter(BaseApplication.gContext, filterResponse) else null
            }
        }
    }

    /**
     * Display order of the built-in list when no server list is present: 41 ids, all handled by
     * createFilter.
     */
    private val filterOrder = intArrayOf(0, 3, 14, 17, 18, 19, 20, 2, 21,
            22, 23, 24, 25, 4, 5, 6, 8, 15, 16, 9, 11, 12, 13, 7, 10, 1, 26, 27, 28,
            29, 201, 202, 203, 131, 204, 205, 112, 107, 102, 106, 189)
    /**
     * Server filter descriptions; only their contents change, through setFilterResponses or init.
     */
    private var filterResponses = ArrayList<FilterResponse>()
    /**
     * Shared by every ShaderFilter for downloading packages; assigned in init, so it is non-null
     * afterwards.
     */
    private var downloader: DownloadManager?

    init {
        // Runs on the first access to FilterManager and restores the last saved server list, so
        // server entries can be listed before any network response. BaseApplication.gContext must
        // be set by then.
        val cacheData = CacheManager.getInstance().get("cache_filters_key") as ArrayList<FilterResponse>?
        if (cacheData != null) {
            filterResponses.addAll(cacheData)
        }
        downloader = DownloadManager(BaseApplication.gContext)
    }
}
