package com.weibo.xvideo.camera.module.effect

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.camera.R
import java.io.Serializable

/**
 * The time-effect editor: the clip of the edit screen with its beauty and filter (a [Builder] or a
 * [VideoEffectConfig]); done hands RESULT_OK back to the edit screen, back cancels.
 */
class VideoEffectActivity : BaseActivity() {

    /** The edit screen's clip and beauty as the EditData screens hand it over. */
    class Builder : Serializable {
        var videoInfo: Any? = null
        var videoPath: String? = null
        var musicPath: String? = null
        var wEnabled = false
        var wFilterId = 0
        var bEnabled = false
        var bProgress = 0
        var glEnabled = false
        var glProgress = 0
        var rEnabled = false
        var rProgress = 0
        var sEnabled = false
        var sProgress = 0
    }

    /** The edit screen's clip and beauty as the VideoEditData screens hand it over. */
    class VideoEffectConfig : Serializable {
        var keepVideoAudio = true
        var videoPath: String? = null
        var musicPath: String? = null
        var useWhite = false
        var whiteLevel = 0
        var useBuffing = false
        var buffingLevel = 0
        var useLargeEye = false
        var largeEyeLevel = 0
        var useShapeFace = false
        var shapeFaceLevel = 0
        var useFilter = false
        var filterId = 0
        var videoType = 0
    }

    var config: VideoEffectConfig? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_effect)
        config = intent.getSerializableExtra(KEY_CONFIG) as? VideoEffectConfig
        val builder = intent.getSerializableExtra(KEY_BUILDER) as? Builder
        findViewById<TextView>(R.id.video_path).text = config?.videoPath ?: builder?.videoPath
        findViewById<View>(R.id.back).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<View>(R.id.done).setOnClickListener {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        private const val KEY_CONFIG = "key_effect_config"
        private const val KEY_BUILDER = "key_effect_builder"

        fun start(activity: Activity, config: VideoEffectConfig, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, VideoEffectActivity::class.java).putExtra(KEY_CONFIG, config), requestCode)
        }

        fun start(activity: Activity, builder: Builder, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, VideoEffectActivity::class.java).putExtra(KEY_BUILDER, builder), requestCode)
        }
    }
}
