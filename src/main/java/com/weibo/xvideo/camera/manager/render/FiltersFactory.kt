/*
 * Builds camera filters and their GL renders from numeric ids, mixing a fixed table of built-in
 * filters with server-described filters held in cachedResponses. That list is loaded from
 * CacheManager under cacheKey when the object is first used, replaced by updateFilterCache, and
 * read by getFilters, createFilter and findResponseById. An id with no built-in branch resolves
 * only when a cached response carries it, and then yields a ServerFilter. copyRender makes a fresh
 * render of the same concrete type with the same progress. ServerRender fetches or unpacks a
 * filter archive, reads shader.json for shaders and texture paths, and retries on every accepted
 * texture until loading succeeds.
 */
package com.weibo.xvideo.camera.manager.render

import android.content.Context
import android.graphics.Color
import android.opengl.GLES20
import android.text.TextUtils
import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.BaseApplication.gContext
import com.weibo.cd.base.network.cache.CacheManager
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.download.ObjectDownloader
import com.weibo.cd.base.util.FileUtil
import com.weibo.cd.base.util.NetworkUtil
import com.weibo.lib.glcore.FBORender
import com.weibo.lib.glcore.FilterRender
import com.weibo.lib.glcore.GLRender
import com.weibo.lib.render.extra.IAdjustable
import com.weibo.lib.render.extra.MultiBitmapInputRender
import com.weibo.xvideo.base.util.ZipUtil
import com.weibo.xvideo.camera.data.entity.Filter
import com.weibo.xvideo.camera.data.response.FilterResponse
import com.weibo.xvideo.camera.manager.render.filters.Art
import com.weibo.xvideo.camera.manager.render.filters.Barbecue
import com.weibo.xvideo.camera.manager.render.filters.Beautiful
import com.weibo.xvideo.camera.manager.render.filters.BrightRed
import com.weibo.xvideo.camera.manager.render.filters.Cartridge
import com.weibo.xvideo.camera.manager.render.filters.Documentary
import com.weibo.xvideo.camera.manager.render.filters.Drama
import com.weibo.xvideo.camera.manager.render.filters.Fashion
import com.weibo.xvideo.camera.manager.render.filters.Film
import com.weibo.xvideo.camera.manager.render.filters.Food
import com.weibo.xvideo.camera.manager.render.filters.Fragrant
import com.weibo.xvideo.camera.manager.render.filters.Fresh
import com.weibo.xvideo.camera.manager.render.filters.Japan
import com.weibo.xvideo.camera.manager.render.filters.Literature
import com.weibo.xvideo.camera.manager.render.filters.Lomo
import com.weibo.xvideo.camera.manager.render.filters.Moonlight
import com.weibo.xvideo.camera.manager.render.filters.Natural
import com.weibo.xvideo.camera.manager.render.filters.Nostalgia
import com.weibo.xvideo.camera.manager.render.filters.Original
import com.weibo.xvideo.camera.manager.render.filters.Pink
import com.weibo.xvideo.camera.manager.render.filters.Portrait
import com.weibo.xvideo.camera.manager.render.filters.Retro
import com.weibo.xvideo.camera.manager.render.filters.Romantic
import com.weibo.xvideo.camera.manager.render.filters.SoftLight
import com.weibo.xvideo.camera.manager.render.filters.Summer
import com.weibo.xvideo.camera.manager.render.filters.Sweet
import com.weibo.xvideo.camera.manager.render.filters.Texture
import com.weibo.xvideo.camera.manager.render.filters.Treasure
import com.weibo.xvideo.camera.manager.render.filters.Warm
import com.weibo.xvideo.camera.manager.render.filters.WeiboAmber
import com.weibo.xvideo.camera.manager.render.filters.WeiboBW
import com.weibo.xvideo.camera.manager.render.filters.WeiboDelicious
import com.weibo.xvideo.camera.manager.render.filters.WeiboFading
import com.weibo.xvideo.camera.manager.render.filters.WeiboFilm
import com.weibo.xvideo.camera.manager.render.filters.WeiboGrace
import com.weibo.xvideo.camera.manager.render.filters.WeiboJapan
import com.weibo.xvideo.camera.manager.render.filters.WeiboLomo
import com.weibo.xvideo.camera.manager.render.filters.WeiboMint
import com.weibo.xvideo.camera.manager.render.filters.WeiboMoon
import com.weibo.xvideo.camera.manager.render.filters.WeiboWhite
import com.weibo.xvideo.camera.manager.render.filters.Winter
import com.weibo.xvideo.camera.manager.render.filters.facebeauty.FaceBuffing
import com.weibo.xvideo.camera.manager.render.filters.facebeauty.FaceEnlargeEye
import com.weibo.xvideo.camera.manager.render.filters.facebeauty.FaceSlimFace
import com.weibo.xvideo.camera.manager.render.filters.facebeauty.FaceWhitening
import com.weibo.xvideo.camera.manager.render.renders.FilmRender
import com.weibo.xvideo.camera.manager.render.renders.FoodRender
import com.weibo.xvideo.camera.manager.render.renders.LomoRender
import com.weibo.xvideo.camera.manager.render.renders.SwitchRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboAmberRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboBWRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboDeliciousRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboFadingRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboFilmRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboGraceRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboJapanRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboLomoRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboMintRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboMoonRender
import com.weibo.xvideo.camera.manager.render.renders.WeiboWhiteRender
import com.weibo.xvideo.camera.manager.render.renders.common.LookupRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceBuffingRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceEnlargeEyeRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceSlimFaceRender
import com.weibo.xvideo.camera.manager.render.renders.facebeauty.FaceWhiteningRender
import org.json.JSONObject
import java.io.File

object FiltersFactory {

    /**
     * Replaces the whole in-memory list and stores it under cacheKey; a null argument empties the
     * list and stores the empty list. Once the list is empty, getFilters falls back to the
     * built-in filterIds order.
     */
    fun updateFilterCache(filterResponses: ArrayList<FilterResponse>?) {
        cachedResponses.clear()
        if (filterResponses != null) {
            cachedResponses.addAll(filterResponses)
        }
        CacheManager.getInstance().put(cacheKey, cachedResponses)
    }

    /**
     * Linear search over the cached responses. With duplicate ids the first one wins; an unknown
     * id returns null.
     */
    fun findResponseById(id: Int): FilterResponse? {
        return cachedResponses.firstOrNull {
            it.id == id
        }
    }

    /**
     * Returns a new render of the same concrete class as the argument, with the argument's
     * progress copied across, so the copy is a separate instance. The is-checks run top to bottom,
     * so if one listed class extends another, the earlier branch decides the copy's type. Render
     * types not listed here give null.
     */
    fun copyRender(render: FBORender): FilterRender? {
        if (render is FaceBuffingRender) {
            val faceBuffingRender = FaceBuffingRender()
            faceBuffingRender.adjust(render.progress)
            return faceBuffingRender
        }
        if (render is FaceSlimFaceRender) {
            val faceSlimFaceRender = FaceSlimFaceRender()
            faceSlimFaceRender.adjust(render.progress)
            return faceSlimFaceRender
        }
        if (render is FaceWhiteningRender) {
            val faceWhiteningFilter = FaceWhiteningRender()
            faceWhiteningFilter.adjust(render.progress)
            return faceWhiteningFilter
        }
        if (render is FaceEnlargeEyeRender) {
            val faceEnlargeRender = FaceEnlargeEyeRender()
            faceEnlargeRender.adjust(render.progress)
            return faceEnlargeRender
        }
        if (render is WeiboAmberRender) {
            val weiboFilm = WeiboAmberRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboBWRender) {
            val weiboFilm = WeiboBWRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboDeliciousRender) {
            val weiboFilm = WeiboDeliciousRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboFadingRender) {
            val weiboFilm = WeiboFadingRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboFilmRender) {
            val weiboFilm = WeiboFilmRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboGraceRender) {
            val weiboFilm = WeiboGraceRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboJapanRender) {
            val weiboFilm = WeiboJapanRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboLomoRender) {
            val weiboFilm = WeiboLomoRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboMintRender) {
            val weiboFilm = WeiboMintRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboMoonRender) {
            val weiboFilm = WeiboMoonRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is WeiboWhiteRender) {
            val weiboFilm = WeiboWhiteRender(gContext)
            weiboFilm.adjust(render.progress)
            return weiboFilm
        }
        if (render is LookupRender) {
            // Lookup renders also differ by their resource, so resourceId is passed along with the
            // progress.
            val lookupFilter = LookupRender(gContext, render.resourceId)
            lookupFilter.adjust(render.progress)
            return lookupFilter
        }
        if (render is FilmRender) {
            val filmRender = FilmRender(gContext)
            filmRender.adjust(render.progress)
            return filmRender
        }
        if (render is LomoRender) {
            val lomoRender = LomoRender(gContext)
            lomoRender.adjust(render.progress)
            return lomoRender
        }
        if (render is FoodRender) {
            val foodRender = FoodRender()
            foodRender.adjust(render.progress)
            return foodRender
        }
        if (render is ServerRender) {
            // The copy shares the same FilterResponse, so it reads the same cache paths, and its
            // init starts its own loadShader pass.
            val serverRender = ServerRender(gContext, render.mFilterResponse)
            serverRender.adjust(render.getProgress())
            return serverRender
        }
        if (render is SwitchRender) {
            // A switch is not copied as a switch: the result is a copy of its current inner
            // render, or null if that type is unsupported. A null currentRender throws here.
            // Progress is then applied again from the inner render when both sides are
            // IAdjustable.
            val render1 = copyRender(render.currentRender!!)
            if (render1 is IAdjustable) {
                val r2 = render.currentRender!!
                if (r2 is IAdjustable) {
                    render1.adjust(r2.progress)
                }
            }
            return render1
        }
        return null
    }

    /**
     * Maps 0 to 3 to the four face-beauty filters; any other value gives null.
     */
    fun createFaceBeautyFilter(i: Int): Filter? {
        when (i) {
            0 -> return FaceBuffing()
            1 -> return FaceWhitening()
            2 -> return FaceEnlargeEye()
            3 -> return FaceSlimFace()
        }
        return null
    }

    /**
     * Ordering depends on the cache. With no cached responses the built-in ids come in filterIds
     * order; every id there has a createFilter branch, so mapNotNull drops none. Otherwise
     * Original comes first, then one filter per cached response in list order. For example,
     * responses with ids 205 and 900 give Original, WeiboBW and a ServerFilter for 900. A response
     * with id 0 would add Original a second time.
     */
    fun getFilters(): List<Filter> {
        if (cachedResponses.isEmpty()) {
            return filterIds.asList().mapNotNull {
                createFilter(it)
            }
        } else {
            val filterList = ArrayList<Filter>()
            createFilter(0)?.let {
                filterList.add(it)
            }
            cachedResponses.forEach {
                val filter = createFilter(it.id)
                if (filter != null) {
                    filterList.add(filter)
                }
            }
            return filterList
        }
    }

    /**
     * A built-in branch takes priority over a cached response with the same id, so a server entry
     * reusing a built-in id yields the built-in filter. Ids 211 and 205 both give WeiboBW, and 212
     * and 8 both give Warm.
     */
    fun createFilter(id: Int): Filter? {
        when (id) {
            0 -> return Original()

            1 -> return Literature(gContext)

            2 -> return Japan(gContext)

            3 -> return Fashion(gContext)

            4 -> return Retro(gContext)

            5 -> return Summer(gContext)

            6 -> return Winter(gContext)

            7 -> return Texture(gContext)

            8 -> return Warm(gContext)

            9 -> return Nostalgia(gContext)

            10 -> return Food()

            11 -> return Portrait(gContext)

            12 -> return Art(gContext)

            13 -> return Lomo(gContext)

            14 -> return Documentary(gContext)

            15 -> return Drama(gContext)

            16 -> return Film(gContext)

            23 -> return Sweet(gContext)

            24 -> return Natural(gContext)

            25 -> return Beautiful(gContext)

            26 -> return Barbecue(gContext)

            27 -> return Fragrant(gContext)

            28 -> return Romantic(gContext)

            29 -> return Fresh(gContext)

            17 -> return Cartridge(gContext)

            18 -> return BrightRed(gContext)

            19 -> return Treasure(gContext)

            20 -> return Moonlight(gContext)

            21 -> return SoftLight(gContext)

            22 -> return Pink(gContext)

            131 -> return WeiboJapan(gContext)

            106 -> return WeiboMoon(gContext)

            107 -> return WeiboLomo(gContext)

            112 -> return WeiboFilm(gContext)

            204 -> return WeiboMint(gContext)

            102 -> return WeiboAmber(gContext)

            202 -> return WeiboGrace(gContext)

            205 -> return WeiboBW(gContext)

            201 -> return WeiboWhite(gContext)

            203 -> return WeiboDelicious(gContext)

            189 -> return WeiboFading(gContext)

            211 -> return WeiboBW(gContext)

            212 -> return Warm(gContext)

            else -> {
                // Only ids with no built-in branch reach this lookup; with no match the method
                // falls through to null.
                val filterResponse = cachedResponses.firstOrNull {
                    it.id == id
                }
                if (filterResponse != null) {
                    return ServerFilter(gContext, filterResponse)
                }
            }
        }
        return null
    }

    /**
     * The same key is used for reading in init and for writing in updateFilterCache.
     */
    private const val cacheKey = "cache_filters_key"
    /**
     * Display order used only when no responses are cached. Ids 211 and 212 are absent, so those
     * filters appear only through a cached response or a direct createFilter call.
     */
    private val filterIds = intArrayOf(0, 3, 14, 17, 18, 19, 20, 2,
        21, 22, 23, 24, 25, 4, 5, 6,
        8, 15, 16, 9, 11, 12, 13, 7,
        10, 1, 26, 27, 28, 29,
        201, 202, 203, 131, 204, 205,
        112, 107, 102, 106, 189
    )
    /**
     * Shared state for the lookup methods above and for every ServerFilter created through
     * createFilter.
     */
    private var cachedResponses = ArrayList<FilterResponse>()
    /**
     * Created in init and used by every ServerRender through a non-null assertion.
     */
    private var downloader: ObjectDownloader? = null

    /**
     * Runs on first access to the object. A missing cache entry leaves the list empty, so
     * getFilters starts with the built-in order.
     */
    init {
        val ls = CacheManager.getInstance().get(cacheKey) as ArrayList<FilterResponse>?
        if (ls != null) {
            cachedResponses.addAll(ls)
        }
        downloader = ObjectDownloader(BaseApplication.gContext)
    }

    /**
     * A null response leaves index, type, path, name and render exactly as Filter sets them.
     */
    class ServerFilter(context: Context, private val mFilterResponse: FilterResponse?) : Filter() {

        init {
            if (mFilterResponse != null) {
                // A malformed or empty color string leaves the default index.
                if (mFilterResponse.color != null) {
                    try {
                        index = Color.parseColor(mFilterResponse.color)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    } catch (e: StringIndexOutOfBoundsException) {
                        e.printStackTrace()
                    }
                }
                // type holds the server id, the same value createFilter and findResponseById match
                // on.
                type = mFilterResponse.id
                path = mFilterResponse.icon3x
                name = mFilterResponse.name
                render = ServerRender(context, mFilterResponse)
            }
        }

    }

    /**
     * Load state moves from idle to loading from cache, or to downloading, and then to loaded or
     * failed. The constructor and every onTextureAcceptable call loadShader, so a failed or
     * unfinished load is retried until the state reaches 2.
     */
    class ServerRender(context: Context, val mFilterResponse: FilterResponse) : MultiBitmapInputRender(), IAdjustable {

        /**
         * Both shader fields stay null or become empty when shader.json lacks them; the getters
         * then return the parent's shaders.
         */
        private var fragmentShader: String? = null

        private var vertexShader: String? = null

        // -1 idle, 0 loading from cache, 1 downloading, 2 loaded, 3 failed
        private var loadState = -1

        /**
         * Set in onInit. If the program has no u_mix uniform, GL returns -1, and glUniform1f on
         * location -1 is ignored.
         */
        private var mixLocation: Int = 0

        /**
         * Defaults to 1 and is sent to u_mix on every draw.
         */
        private var progress = 1f

        /**
         * Removes the temp download, the archive and the unzip directory. The unzip directory is
         * removed together with the files in it.
         */
        private fun deleteCacheFiles() {
            File(mFilterResponse.tmpPath).delete()
            File(mFilterResponse.cachePath).delete()
            File(mFilterResponse.cacheUnzipDirPath).deleteRecursively()
        }

        /**
         * context must be assigned before loadShader, which uses it for the network check and for
         * setInputPaths.
         */
        init {
            this.context = context
            loadShader()
        }

        /**
         * Returns at once after a successful load. With a cached archive it parses the unzip
         * directory if shader.json is already there, and otherwise unzips first; state 0 stops
         * re-entry while this runs. Every path through parseShaderFile ends in state 2 or 3. After
         * a failure the cache files are deleted, so the next call takes the download branch.
         */
        private fun loadShader() {
            if (loadState == 2) {
                return
            }
            if (mFilterResponse.haveCache()) {
                if (loadState != 0) {
                    loadState = 0
                    val dir = File(mFilterResponse.cacheUnzipDirPath)
                    val shaderFile = File(dir, "shader.json")
                    if (dir.exists() && dir.isDirectory && shaderFile.exists() && shaderFile.isFile) {
                        parseShaderFile(dir)
                    } else {
                        try {
                            ZipUtil.unzip(mFilterResponse.cachePath, mFilterResponse.cacheUnzipDirPath)
                            parseShaderFile(dir)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            loadState = 3
                            deleteCacheFiles()
                        }

                    }
                }
            } else if (!downloader!!.isDownloading(mFilterResponse)) {
                // Without a network the load is marked failed and partial files are removed; a
                // later frame tries again.
                if (NetworkUtil.isNetworkConnected(context)) {
                    // The state check stops a second download request from being started before
                    // the first one reports back.
                    if (loadState != 1) {
                        loadState = 1
                        downloader!!.download(mFilterResponse, object : DownObjectJob.IDownObjectFinishListener {
                            override fun onDownObjectFinished(downloadable: IDownloadable?, result: Int) {
                                // Result 2 re-enters loadShader; any other result marks the load
                                // failed, so the next frame downloads again.
                                if (result == 2) {
                                    loadShader()
                                } else {
                                    loadState = 3
                                }
                            }
                        })
                    }
                } else {
                    loadState = 3
                    deleteCacheFiles()
                }
            }
        }

        /**
         * Runs on every texture that reaches this render, and costs only a state check once the
         * load has succeeded.
         */
        override fun onTextureAcceptable(texture: Int, source: GLRender) {
            loadShader()
            super.onTextureAcceptable(texture, source)
        }

        private fun parseShaderFile(dir: File) {
            val shaderFile = File(dir, "shader.json")
            if (shaderFile.exists() && shaderFile.isFile) {
                val shaderData = FileUtil.readFile2Bytes(shaderFile.absolutePath)
                //解析Json
                try {
                    // String(bytes) decodes with the platform default charset, which is UTF-8 on
                    // Android.
                    val shader = JSONObject(String(shaderData))
                    vertexShader = shader.optString("avsh")
                    fragmentShader = shader.optString("afsh")
                    val textures = shader.optJSONArray("textures")
                    if (textures != null) {
                        val paths = Array(textures.length()) { i ->
                            "file:///${mFilterResponse.cacheUnzipDirPath}/${textures.optString(i)}"}
                        setInputPaths(context, paths)
                    }
                    // Bitmaps are loaded even when there is no textures array. State 2 is set only
                    // if this call does not throw.
                    loadBitmaps()
                    loadState = 2
                } catch (e: Exception) {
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
         * A null or empty value falls back to the parent's shader.
         */
        override fun getVertexShader(): String? {
            if (!TextUtils.isEmpty(vertexShader)) {
                return vertexShader
            }
            return super.getVertexShader()
        }

        /**
         * Same fallback rule as getVertexShader.
         */
        override fun getFragmentShader(): String? {
            if (!TextUtils.isEmpty(fragmentShader)) {
                return fragmentShader
            }
            return super.getFragmentShader()
        }

        /**
         * The uniform location is read only after the parent's onInit, which sets programHandle.
         */
        override fun onInit() {
            super.onInit()
            mixLocation = GLES20.glGetUniformLocation(programHandle, "u_mix")
        }

        /**
         * progress is uploaded on every draw, so adjust does not need the GL context and takes
         * effect on a later frame.
         */
        override fun onDraw() {
            super.onDraw()
            GLES20.glUniform1f(mixLocation, progress)
        }

        companion object {}

        /**
         * Stores the value without clamping; onDraw passes it to the shader unchanged.
         */
        override fun adjust(progress: Float) {
            this.progress = progress
        }

        override fun getProgress(): Float {
            return progress
        }
    }

}
