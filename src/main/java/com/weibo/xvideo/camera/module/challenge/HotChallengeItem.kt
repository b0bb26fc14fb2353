/*
 * Shows one challenge in a list row. bindView caches the three text views, then bindData or
 * bindChallenge fills them, so bindView must run first or the lateinit fields throw. The title
 * comes back as a SpannableString with the keyword's characters colored, while the description and
 * count are set as given.
 */
package com.weibo.xvideo.camera.module.challenge

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView

import com.weibo.cd.base.adapter.IAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.camera.R

import java.util.regex.Pattern

class HotChallengeItem : Item<Challenge> {

    private lateinit var challengeDes: TextView
    private lateinit var challengeTitle: TextView
    private lateinit var videoCount: TextView

    override fun getLayoutResId() = R.layout.item_challenge

    override fun bindView(view: View, adapter: IAdapter<Challenge>?) {
        challengeDes = view.findViewById(R.id.challenge_des)
        challengeTitle = view.findViewById(R.id.challenge_title)
        videoCount = view.findViewById(R.id.video_count)
    }

    override fun bindData(t: Challenge?, position: Int) {
        // The cast throws if t is null.
        bindChallenge(t as Challenge, position)
    }

    fun bindChallenge(data: Challenge, position: Int) {
        challengeTitle.text = highlightKeyword(data.title, data.keyword)
        challengeDes.text = data.desc
        videoCount.text = data.total
    }

    // Colors every occurrence (case-insensitive) of each keyword character in the title.
    private fun highlightKeyword(title: String?, keyword: String?): SpannableString {
        // A null or empty title gives an empty span and the keyword is ignored.
        if (TextUtils.isEmpty(title)) {
            return SpannableString("")
        }
        val text = SpannableString(title)
        val patterns = mutableListOf<Pattern>()
        if (TextUtils.isEmpty(keyword)) {
            return text
        }
        // Each keyword character gets its own quoted pattern, so characters such as '.' match
        // literally. For example, keyword "ab" on title "Abba" colors all four letters.
        keyword!!.forEach {
            patterns.add(Pattern.compile(Pattern.quote(it.toString()), Pattern.CASE_INSENSITIVE))
        }
        patterns.forEach {
            val matcher = it.matcher(text)
            while (matcher.find()) {
                val matchStart = matcher.start()
                val matchEnd = matcher.end()
                // If the keyword repeats a character, its duplicate pattern adds identical spans
                // over the same ranges.
                text.setSpan(
                    ForegroundColorSpan(Color.parseColor("#ff3edd")),
                    matchStart,
                    matchEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        return text
    }
}
