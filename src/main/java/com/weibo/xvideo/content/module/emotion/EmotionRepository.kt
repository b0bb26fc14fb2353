/*
 * Keeps one in-memory table of Emotion entries and converts between those entries, their text
 * codes and image spans. loadEmotions fills the list on its first call and returns that same list
 * from then on. findEmotion walks the list in order, so the first matching entry wins and the
 * order in loadEmotions decides ties. toSpannableString goes the other way, wrapping an entry's
 * drawable in an ImageSpan laid over its text. Entries whose type is 2 are keyed by the decimal
 * text of their unicode value, which is the form EmotionSpanner builds from emoji characters;
 * every other entry is keyed by its names, written in brackets.
 */
package com.weibo.xvideo.content.module.emotion

import android.content.Context
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ImageSpan
import com.weibo.cd.base.util.BitmapUtils
import com.weibo.xvideo.content.R

object EmotionRepository {

    /**
     * Shared table that is filled lazily. loadEmotions returns it directly rather than a copy, so
     * a caller that changes the returned list changes it for every later caller and for every
     * findEmotion lookup.
     */
    private val emotions: ArrayList<Emotion> = ArrayList()

    /**
     * Fills the table once and then returns it. The emptiness check is the only guard, so once the
     * list holds anything it is returned as is. Entry order matters: findEmotion returns the first
     * hit, and callers that iterate the list see the entries in this order.
     */
    fun loadEmotions(): ArrayList<Emotion> {
        if (emotions.isNotEmpty()) {
            return emotions
        }
        // The 120 entries from here on are each built from three strings and a drawable.
        // findEmotion compares a stripped code against each entry's chsName, chtName and enName,
        // so any of those names can resolve to the entry.
        emotions.add(Emotion("微笑", "", "", R.drawable.d_hehe))
        emotions.add(Emotion("可爱", "可愛", "", R.drawable.d_keai))
        emotions.add(Emotion("太开心", "太開心", "", R.drawable.d_taikaixin))
        emotions.add(Emotion("鼓掌", "", "", R.drawable.d_guzhang))
        emotions.add(Emotion("嘻嘻", "", "", R.drawable.d_xixi))
        emotions.add(Emotion("哈哈", "", "", R.drawable.d_haha))
        emotions.add(Emotion("笑cry", "", "", R.drawable.d_xiaoku))
        emotions.add(Emotion("挤眼", "", "", R.drawable.d_jiyan))
        emotions.add(Emotion("馋嘴", "饞嘴", "", R.drawable.d_chanzui))
        emotions.add(Emotion("黑线", "", "", R.drawable.d_heixian))
        emotions.add(Emotion("汗", "", "", R.drawable.d_han))
        emotions.add(Emotion("挖鼻", "", "", R.drawable.d_wabishi))
        emotions.add(Emotion("哼", "", "", R.drawable.d_heng))
        emotions.add(Emotion("怒", "", "", R.drawable.d_nu))
        emotions.add(Emotion("委屈", "", "", R.drawable.d_weiqu))
        emotions.add(Emotion("可怜", "可憐", "", R.drawable.d_kelian))
        emotions.add(Emotion("失望", "", "", R.drawable.d_shiwang))
        emotions.add(Emotion("悲伤", "", "", R.drawable.d_beishang))
        emotions.add(Emotion("泪", "淚", "", R.drawable.d_lei))
        emotions.add(Emotion("允悲", "允悲", "", R.drawable.d_yunbei))
        emotions.add(Emotion("害羞", "", "", R.drawable.d_haixiu))
        emotions.add(Emotion("污", "", "", R.drawable.d_wu))
        emotions.add(Emotion("爱你", "愛你", "", R.drawable.d_aini))
        emotions.add(Emotion("亲亲", "親親", "", R.drawable.d_qinqin))
        emotions.add(Emotion("色", "色", "", R.drawable.d_huaxin))
        emotions.add(Emotion("舔屏", "舔屏", "", R.drawable.d_tian))
        emotions.add(Emotion("憧憬", "憧憬", "", R.drawable.d_xingxingyan))
        emotions.add(Emotion("doge", "", "", R.drawable.d_doge))
        emotions.add(Emotion("喵喵", "", "", R.drawable.d_miao))
        emotions.add(Emotion("二哈", "", "", R.drawable.d_erha))
        emotions.add(Emotion("坏笑", "壞笑", "", R.drawable.d_huaixiao))
        emotions.add(Emotion("阴险", "", "", R.drawable.d_yinxian))
        emotions.add(Emotion("笑而不语", "笑而不語", "", R.drawable.d_heiheihei))
        emotions.add(Emotion("偷笑", "", "", R.drawable.d_touxiao))
        emotions.add(Emotion("酷", "", "", R.drawable.d_ku))
        emotions.add(Emotion("并不简单", "並不簡單", "", R.drawable.d_bingbujiandan))
        emotions.add(Emotion("思考", "", "", R.drawable.d_sikao))
        emotions.add(Emotion("疑问", "", "", R.drawable.d_yiwen))
        emotions.add(Emotion("费解", "费解", "", R.drawable.d_feijie))
        emotions.add(Emotion("晕", "暈", "", R.drawable.d_yun))
        emotions.add(Emotion("衰", "", "", R.drawable.d_shuai))
        emotions.add(Emotion("骷髅", "骷髏", "", R.drawable.d_kulou))
        emotions.add(Emotion("嘘", "噓", "", R.drawable.d_xu))
        emotions.add(Emotion("闭嘴", "閉嘴", "", R.drawable.d_bizui))
        emotions.add(Emotion("傻眼", "", "", R.drawable.d_shayan))
        emotions.add(Emotion("吃惊", "吃驚", "", R.drawable.d_chijing))
        emotions.add(Emotion("吐", "", "", R.drawable.d_tu))
        emotions.add(Emotion("感冒", "", "", R.drawable.d_ganmao))
        emotions.add(Emotion("生病", "", "", R.drawable.d_shengbing))
        emotions.add(Emotion("拜拜", "", "", R.drawable.d_baibai))
        emotions.add(Emotion("鄙视", "鄙視", "", R.drawable.d_bishi))
        emotions.add(Emotion("白眼", "白眼", "", R.drawable.d_landelini))
        emotions.add(Emotion("左哼哼", "", "", R.drawable.d_zuohengheng))
        emotions.add(Emotion("右哼哼", "", "", R.drawable.d_youhengheng))
        emotions.add(Emotion("抓狂", "", "", R.drawable.d_zhuakuang))
        emotions.add(Emotion("怒骂", "怒罵", "", R.drawable.d_numa))
        emotions.add(Emotion("打脸", "打臉", "", R.drawable.d_dalian))
        emotions.add(Emotion("顶", "頂", "", R.drawable.d_ding))
        emotions.add(Emotion("互粉", "", "", R.drawable.f_hufen))
        emotions.add(Emotion("钱", "錢", "", R.drawable.d_qian))
        emotions.add(Emotion("哈欠", "哈欠", "", R.drawable.d_dahaqi))
        emotions.add(Emotion("困", "", "", R.drawable.d_kun))
        emotions.add(Emotion("睡", "睡", "", R.drawable.d_shuijiao))
        emotions.add(Emotion("吃瓜", "吃瓜", "", R.drawable.d_chigua))
        emotions.add(Emotion("抱抱", "", "", R.drawable.d_baobao))
        emotions.add(Emotion("摊手", "攤手", "", R.drawable.d_tanshou))
        emotions.add(Emotion("跪了", "跪了", "", R.drawable.d_guile))
        emotions.add(Emotion("心", "", "", R.drawable.l_xin))
        emotions.add(Emotion("伤心", "傷心", "", R.drawable.l_shangxin))
        emotions.add(Emotion("鲜花", "", "", R.drawable.w_xianhua))
        emotions.add(Emotion("男孩儿", "", "", R.drawable.d_nanhaier))
        emotions.add(Emotion("女孩儿", "", "", R.drawable.d_nvhaier))
        emotions.add(Emotion("握手", "", "", R.drawable.h_woshou))
        emotions.add(Emotion("作揖", "", "", R.drawable.h_zuoyi))
        emotions.add(Emotion("赞", "", "", R.drawable.h_zan))
        emotions.add(Emotion("耶", "", "", R.drawable.h_ye))
        emotions.add(Emotion("good", "", "", R.drawable.h_good))
        emotions.add(Emotion("弱", "", "", R.drawable.h_ruo))
        emotions.add(Emotion("NO", "NO", "", R.drawable.h_buyao))
        emotions.add(Emotion("ok", "", "", R.drawable.h_ok))
        emotions.add(Emotion("haha", "", "", R.drawable.h_haha))
        emotions.add(Emotion("来", "", "", R.drawable.h_lai))
        emotions.add(Emotion("拳头", "", "", R.drawable.h_quantou))
        emotions.add(Emotion("加油", "", "", R.drawable.h_jiayou))
        emotions.add(Emotion("熊猫", "熊貓", "", R.drawable.d_xiongmao))
        emotions.add(Emotion("兔子", "", "", R.drawable.d_tuzi))
        emotions.add(Emotion("猪头", "豬頭", "", R.drawable.d_zhutou))
        emotions.add(Emotion("草泥马", "草泥馬", "", R.drawable.d_shenshou))
        emotions.add(Emotion("奥特曼", "奧特曼", "", R.drawable.d_aoteman))
        emotions.add(Emotion("太阳", "", "", R.drawable.w_taiyang))
        emotions.add(Emotion("月亮", "", "", R.drawable.w_yueliang))
        emotions.add(Emotion("浮云", "浮雲", "", R.drawable.w_fuyun))
        emotions.add(Emotion("下雨", "", "", R.drawable.w_xiayu))
        emotions.add(Emotion("沙尘暴", "沙塵暴", "", R.drawable.w_shachenbao))
        emotions.add(Emotion("微风", "微風", "", R.drawable.w_weifeng))
        emotions.add(Emotion("围观", "圍觀", "", R.drawable.o_weiguan))
        emotions.add(Emotion("飞机", "", "", R.drawable.o_feiji))
        emotions.add(Emotion("照相机", "照相機", "", R.drawable.o_zhaoxiangji))
        emotions.add(Emotion("话筒", "話筒", "", R.drawable.o_huatong))
        emotions.add(Emotion("音乐", "", "", R.drawable.o_yinyue))
        emotions.add(Emotion("蜡烛", "蠟燭", "", R.drawable.o_lazhu))
        emotions.add(Emotion("喜", "", "", R.drawable.f_xi))
        emotions.add(Emotion("给力", "給勁", "", R.drawable.f_geili))
        emotions.add(Emotion("威武", "", "", R.drawable.f_v5))
        emotions.add(Emotion("干杯", "乾杯", "", R.drawable.o_ganbei))
        emotions.add(Emotion("蛋糕", "", "", R.drawable.o_dangao))
        emotions.add(Emotion("礼物", "禮物", "", R.drawable.o_liwu))
        emotions.add(Emotion("钟", "鐘", "", R.drawable.o_zhong))
        emotions.add(Emotion("肥皂", "", "", R.drawable.d_feizao))
        emotions.add(Emotion("绿丝带", "綠絲帶", "", R.drawable.o_lvsidai))
        emotions.add(Emotion("围脖", "圍脖", "", R.drawable.o_weibo))
        emotions.add(Emotion("浪", "", "", R.drawable.d_lang))
        emotions.add(Emotion("最右", "", "", R.drawable.d_zuiyou))
        emotions.add(Emotion("羞嗒嗒", "", "", R.drawable.lxh_xiudada))
        emotions.add(Emotion("好爱哦", "好愛哦", "", R.drawable.lxh_haoaio))
        emotions.add(Emotion("偷乐", "偷樂", "", R.drawable.lxh_toule))
        emotions.add(Emotion("赞啊", "贊啊", "", R.drawable.lxh_zana))
        emotions.add(Emotion("笑哈哈", "", "", R.drawable.lxh_xiaohaha))
        emotions.add(Emotion("好喜欢", "好喜歡", "", R.drawable.lxh_haoxihuan))
        emotions.add(Emotion("求关注", "求關注", "", R.drawable.lxh_qiuguanzhu))
        // The 20 entries from here on are built from an integer and a drawable. The integers are
        // written in hex, but findEmotion compares the decimal text of unicode, so an entry whose
        // unicode is 0x26A1 is found with the text "9889".
        emotions.add(Emotion(0x1F643, R.drawable.emoji_0x1f643))
        emotions.add(Emotion(0x1F913, R.drawable.emoji_0x1f913))
        emotions.add(Emotion(0x1F917, R.drawable.emoji_0x1f917))
        emotions.add(Emotion(0x1F631, R.drawable.emoji_0x1f631))
        emotions.add(Emotion(0x1F47F, R.drawable.emoji_0x1f47f))
        emotions.add(Emotion(0x1F47B, R.drawable.emoji_0x1f47b))
        emotions.add(Emotion(0x1F4A9, R.drawable.emoji_0x1f4a9))
        emotions.add(Emotion(0x1F648, R.drawable.emoji_0x1f648))
        emotions.add(Emotion(0x1F649, R.drawable.emoji_0x1f649))
        emotions.add(Emotion(0x1F64A, R.drawable.emoji_0x1f64a))
        emotions.add(Emotion(0x1F645, R.drawable.emoji_0x1f645))
        emotions.add(Emotion(0x1F64B, R.drawable.emoji_0x1f64b))
        emotions.add(Emotion(0x1F44F, R.drawable.emoji_0x1f44f))
        emotions.add(Emotion(0x1F64F, R.drawable.emoji_0x1f64f))
        emotions.add(Emotion(0x1F384, R.drawable.emoji_0x1f384))
        emotions.add(Emotion(0x26A1, R.drawable.emoji_0x26a1))
        emotions.add(Emotion(0x1F349, R.drawable.emoji_0x1f349))
        emotions.add(Emotion(0x1F357, R.drawable.emoji_0x1f357))
        emotions.add(Emotion(0x1F48A, R.drawable.emoji_0x1f48a))
        emotions.add(Emotion(0x1F4A3, R.drawable.emoji_0x1f4a3))
        return emotions
    }

    /**
     * Returns text covered from end to end by one ImageSpan, so the drawable is drawn in place of
     * the text while the characters stay in the string. For type 2 the text is emojiDes. For any
     * other type it is the chsName in brackets, so a chsName of doge gives "[doge]".
     */
    fun toSpannableString(context: Context, emotion: Emotion, size: Int): SpannableString {
        val text: String = if (emotion.type == 2) {
            emotion.emojiDes
        } else {
            // The bracketed form is the one EmotionSpanner's pattern matches and findEmotion
            // strips, so the resulting text can be resolved back to this entry.
            StringBuilder().append("[").append(getEmotionText(emotion, 0)).append("]").toString()
        }
        val resources = context.resources
        // The resource is decoded at full size on every call; nothing here caches the bitmap.
        var bitmap = BitmapFactory.decodeResource(resources, emotion.resId)
        // Only a positive size scales the bitmap. Zero or any negative value, including -1, keeps
        // the decoded size, whereas EmotionSpanner's createImageSpan turns -1 into 22dp.
        if (size > 0) {
            bitmap = BitmapUtils.scale(bitmap, size)
        }
        val span = ImageSpan(context, bitmap)
        val spannableString = SpannableString(text)
        // SPAN_EXCLUSIVE_EXCLUSIVE stops text inserted at either edge from being taken into the
        // span.
        spannableString.setSpan(span, 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannableString
    }

    /**
     * Maps 0 to chsName, 1 to chtName and 2 to enName. Any other type falls back to chsName, so a
     * type of 5 gives the same result as 0.
     */
    fun getEmotionText(emotion: Emotion, type: Int): String {
        return when (type) {
            0 -> emotion.chsName
            1 -> emotion.chtName
            2 -> emotion.enName
            else -> emotion.chsName
        }
    }

    /**
     * Resolves a code to an entry with a linear scan over the table. It returns null for empty
     * text or when nothing matches. Entries of type 2 are compared with the raw text; all other
     * entries are compared with the text after every bracket has been removed.
     */
    fun findEmotion(text: CharSequence): Emotion? {
        if (TextUtils.isEmpty(text)) {
            return null
        }
        // This removes every "[" and "]", not just the outer pair, so "[doge]", "doge" and "do[ge"
        // all reduce to "doge".
        val emotionText = text.toString().replace("[", "").replace("]", "")
        // Going through loadEmotions fills the table if this is its first use, so a lookup needs
        // no separate setup call beforehand.
        for (emotion in loadEmotions()) {
            if (emotion.type == 2) {
                // This is an exact match between the unstripped input and the decimal text of
                // unicode. For example, "9889" finds an entry with unicode 0x26A1, but "26A1" or
                // "[9889]" does not.
                if (StringBuilder().append("").append(emotion.unicode).toString() == text) {
                    return emotion
                }
            } else {
                // Any of the three names can match. A chtName or enName code therefore resolves to
                // the same entry, which toSpannableString then renders with its chsName.
                if (getEmotionText(emotion, 0) == emotionText
                        || getEmotionText(emotion, 1) == emotionText
                        || getEmotionText(emotion, 2) == emotionText) {
                    return emotion
                }
            }
        }
        return null
    }
}
