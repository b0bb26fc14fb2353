/*
 * Lets the user choose a challenge from a single page fetched from the API, or make a new one from
 * the typed title, and returns it to the caller. onCreate sets up the list, starts the request,
 * installs a text watcher and the done button. A list click and the done button both go through
 * pick, which sets the result and finishes. Every text change copies the typed text into each
 * listed challenge's keyword. onDestroy cancels the request if it is still pending.
 */
package com.weibo.xvideo.camera.module.challenge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import com.weibo.cd.base.BaseActivity
import com.weibo.cd.base.adapter.BaseRecyclerCommonAdapter
import com.weibo.cd.base.adapter.Item
import com.weibo.cd.base.view.recycler.RecyclerViewClickSupport
import com.weibo.xvideo.base.data.entity.Challenge
import com.weibo.xvideo.base.data.response.ListResponse
import com.weibo.xvideo.camera.R
import com.weibo.xvideo.camera.manager.ApiHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * `/camera/add_challenge`: the edit screen's challenge picker. A challenge of the list, or a new
 * one named by the typed text, goes back as the result's `key_challenge`; the typed text is
 * highlighted in the listed titles. The list is the first page of the camera API's challenges.
 */
class AddChallengeActivity : BaseActivity() {

    private lateinit var input: EditText
    private lateinit var adapter: BaseRecyclerCommonAdapter<Challenge>
    /**
     * Kept so onDestroy can cancel the request if the screen closes before the response arrives.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_challenge)
        input = findViewById(R.id.challenge_input)
        val list: RecyclerView = findViewById(R.id.challenge_list)
        list.layoutManager = LinearLayoutManager(this)
        adapter = object : BaseRecyclerCommonAdapter<Challenge>(list) {
            override fun createItem(type: Any?): Item<Challenge> = HotChallengeItem()
        }
        list.adapter = adapter
        // The work runs on the io scheduler and the result arrives on the main thread. A response
        // whose data is null leaves the list unchanged, and an error is only printed.
        disposable = ApiHolder.api.getChallenges(ListResponse.FIRST_CURSOR, ListResponse.PAGE_COUNT)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it.data?.let { data -> adapter.setList(data.challenges) } }, { it.printStackTrace() })
        // The position indexes the adapter's current list, so the result is the listed Challenge
        // object itself, with its keyword set.
        RecyclerViewClickSupport(list).setOnItemClickListener { _, position, _ -> pick(adapter.getItem(position)) }
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Each challenge gets the whole current text, and an emptied field gives "" rather
                // than null. Challenges that load after typing has started carry no keyword until
                // the next edit.
                adapter.list.forEach { it.keyword = s?.toString() }
                adapter.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        findViewById<View>(R.id.challenge_done).setOnClickListener {
            // Trimming makes a title of only spaces count as empty. For example, "  run  " becomes
            // a new Challenge titled "run" with no other field set, and blank input does nothing.
            val title = input.text.toString().trim()
            if (title.isNotEmpty()) {
                pick(Challenge().apply { this.title = title })
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    private fun pick(challenge: Challenge) {
        // The result is set before finish so the caller receives RESULT_OK together with the
        // extra.
        setResult(Activity.RESULT_OK, Intent().putExtra("key_challenge", challenge))
        finish()
    }
}
