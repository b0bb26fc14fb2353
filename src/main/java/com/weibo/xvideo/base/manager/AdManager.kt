/*
 * Keeps an in-memory list of the ads that are running now, backed by a string set of
 * JSON-serialized ads in SpUtils under a key picked by ApiHelper.isProductionEnv. fetchAds
 * replaces both the list and the stored set from the server, while firstAd and getAdList rebuild
 * the list from the stored set whenever it is empty. Every kept ad with resources goes through
 * checkAndDownload, which downloads its file when it is missing or shorter than the declared size.
 * The first running ad is posted on EventBusUtils after a fetch, and an ad is posted again when
 * its download finishes quickly.
 */
package com.weibo.xvideo.base.manager

import com.weibo.cd.base.BaseApplication
import com.weibo.cd.base.network.download.DownObjectJob
import com.weibo.cd.base.network.download.Downloader
import com.weibo.cd.base.network.download.IDownloadable
import com.weibo.cd.base.network.request.RxSchedulers
import com.weibo.cd.base.util.EventBusUtils
import com.weibo.cd.base.util.FileUtils
import com.weibo.cd.base.util.Logger
import com.weibo.cd.base.util.SpUtils
import com.weibo.cd.base.util.json.JsonUtil
import com.weibo.xvideo.base.data.entity.Advertise
import com.weibo.xvideo.base.manager.net.HttpResultSubscriberExt
import java.io.File

object AdManager {

    /**
     * Holds only ads that are neither expired nor not yet started. getAdList returns this same
     * instance, so callers see later clears and refills.
     */
    private val adCache = ArrayList<Advertise>()

    fun clearCache() {
        adCache.clear()
        // Both environment keys are removed whatever isProductionEnv says, so the next read starts
        // empty in either environment.
        SpUtils.remove("cache_ad")
        SpUtils.remove("cache_ad_test")
    }

    val firstAd: Advertise?
        get() {
            if (adCache.isEmpty()) {
                loadCache()
            }
            // When loadCache found nothing, this gives null instead of failing on index 0.
            return if (adCache.isEmpty()) null else adCache[0]
        }

    fun getAdList(): ArrayList<Advertise> {
        if (adCache.isEmpty()) {
            loadCache()
        }
        return adCache
    }

    fun fetchAds() {
        ApiProvider.commonApi.getAds()
                .compose(RxSchedulers.ioToMainTransformer())
                .subscribe(HttpResultSubscriberExt<List<Advertise>>(onSuccessCallback = { list: List<Advertise>? ->
                    adCache.clear()
                    SpUtils.remove(if (ApiHelper.isProductionEnv) "cache_ad" else "cache_ad_test")
                    if (list != null && !list.isEmpty()) {
                        // The stored key was already removed above, so a null or empty response
                        // leaves memory and storage empty. A failed request changes neither.
                        val cacheSet = HashSet<String>()
                        for (`object` in list) {
                            when {
                                `object`.isExpired -> `object`.deleteCache()
                                // Not-yet-started ads are stored and pre-downloaded but kept out
                                // of adCache, so a later loadCache can pick them up once they have
                                // started.
                                `object`.isNotStartedYet -> {
                                    cacheSet.add(JsonUtil.toJson(`object`))
                                    checkAndDownload(`object`)
                                }
                                else -> {
                                    cacheSet.add(JsonUtil.toJson(`object`))
                                    adCache.add(`object`)
                                    checkAndDownload(`object`)
                                }
                            }
                        }
                        if (!adCache.isEmpty()) {
                            EventBusUtils.post(adCache[0])
                        }
                        // The set is written only in this non-empty branch.
                        SpUtils.putStringSet(if (ApiHelper.isProductionEnv) "cache_ad" else "cache_ad_test", cacheSet)
                    }
                }, onFailedCallback = {  }, key = "ads"))
    }

    private fun loadCache() {
        adCache.clear()
        // A missing set leaves adCache empty, so each later access reads storage again.
        val set = SpUtils.getStringSet(if (ApiHelper.isProductionEnv) "cache_ad" else "cache_ad_test")
        if (set != null) {
            for (item in set) {
                val ad = JsonUtil.fromJson(item, Advertise::class.java)
                if (ad != null) {
                    when {
                        // Expired ads stay in the stored set, so every load parses them and calls
                        // deleteCache again until the next successful fetch.
                        ad.isExpired -> ad.deleteCache()
                        ad.isNotStartedYet -> checkAndDownload(ad)
                        else -> {
                            adCache.add(ad)
                            checkAndDownload(ad)
                        }
                    }
                }
            }
        }
    }

    private fun checkAndDownload(ad: Advertise) {
        // An ad without resources has nothing to download.
        if (!ad.hasResources) return
        if (ad.haveCache()) {
            val path = ad.adFilePath
            val file = File(path)
            Logger.logInfo("AdvertiseManager", "Cache resource file:" + path + "  length:" + file.length() + "  source length:" + ad.resource!![0].size)
            // 缓存文件比源文件小时删除并重新下载
            if (file.length() < ad.resource!![0].size) {
                // A 400-byte file against a declared 1000 bytes is deleted and fetched again. A
                // file of 1000 bytes or more is kept.
                FileUtils.deleteFile(path)
                downloadAd(ad)
            }
        } else {
            downloadAd(ad)
        }
    }

    private fun downloadAd(ad: Advertise) {
        // Taken before the download starts so the callback can measure elapsed time. A finish at
        // 2500 ms may post the ad, but a finish at 3200 ms does not.
        val start = System.currentTimeMillis()
        val download = Downloader(BaseApplication.gContext)
        download.setFlag(true)
        download.download(ad, object : DownObjectJob.IDownObjectFinishListener {
            override fun onDownObjectFinished(downloadable: IDownloadable?, error: Int) {
                // 状态为 2、广告已开始且 3 秒内结束时才发送
                if (error == 2) {
                    // isNotStartedYet is checked again at completion time, not at the time the
                    // download was requested.
                    if (!ad.isNotStartedYet && System.currentTimeMillis() - start <= 3000) {
                        EventBusUtils.post(ad)
                    }
                }
            }
        })
    }
}
