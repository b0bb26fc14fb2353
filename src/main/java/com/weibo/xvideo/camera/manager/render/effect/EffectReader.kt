package com.weibo.xvideo.camera.manager.render.effect

import android.content.Context
import com.weibo.xvideo.camera.manager.render.sticker.Sticker
import java.io.File

/**
 * Reads an unzipped prop: its config.json (parsed by the caller) and the files it names, made
 * absolute. A sticker filter's frames lie in its src folder, one subfolder per component
 * ("0", "1", ...; a single component may keep them in src itself), in name order.
 */
object EffectReader {

    const val CONFIG_NAME = "config.json"

    @Throws(Exception::class)
    fun read(context: Context, dir: String, parse: (String) -> Effect): Effect {
        val root = File(dir)
        val effect = parse(File(root, CONFIG_NAME).readText())
        effect.audio = effect.audio?.let { File(root, it).path }
        effect.filter?.forEach { filter ->
            filter.textures = filter.textures?.map { File(root, it).path }
            // A filter with no components keeps src unchanged and a null componentResourceMap.
            val components = filter.component ?: return@forEach
            // With no src, the frame folders are looked up in the prop's root.
            val src = File(root, filter.src ?: "")
            val map = LinkedHashMap<Sticker.Component, List<String>>()
            components.forEachIndexed { i, component ->
                var folder = File(src, i.toString())
                // The fallback to src applies only to a single component; with several, a missing
                // folder gives that component no frames.
                if (!folder.isDirectory && components.size == 1) {
                    folder = src
                }
                map[component] = frames(folder)
            }
            filter.componentResourceMap = map
        }
        return effect
    }

    /**
     * The images of a folder in frame order: "a_2.png" before "a_10.png".
     */
    private fun frames(folder: File): List<String> {
        // listFiles returns null for a missing folder, which becomes no frames. Names starting
        // with "." are skipped.
        val files = folder.listFiles { file -> file.isFile && !file.name.startsWith(".") } ?: return emptyList()
        // Sorted by length first, so "a_2.png" (7 characters) comes before "a_10.png" (8).
        return files.sortedWith(compareBy<File>({ it.name.length }, { it.name })).map { it.path }
    }
}
