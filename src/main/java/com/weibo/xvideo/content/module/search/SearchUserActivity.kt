/*
 * Couples a search box to SearchUserFragment. Each edit passes the whole text to the fragment as
 * its keyword, and only the keyboard's search key calls search. The fragment must exist before the
 * listeners are attached, which is why it is looked up or added first.
 */
package com.weibo.xvideo.content.module.search

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.weibo.cd.base.BaseActivity
import com.weibo.xvideo.content.R

/**
 * User search (discovery's search bar): a search box over [SearchUserFragment]; what is typed is
 * the fragment's keyword, the keyboard's search key runs the search.
 */
class SearchUserActivity : BaseActivity() {

    private lateinit var fragment: SearchUserFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_user)
        // After recreation the fragment manager already holds the fragment, so it is reused rather
        // than a second one being added. commitNow adds a new one right away, so it is attached
        // before the listeners below can call it.
        fragment = supportFragmentManager.findFragmentById(R.id.search_fragment) as SearchUserFragment?
                ?: SearchUserFragment().also {
                    supportFragmentManager.beginTransaction().add(R.id.search_fragment, it).commitNow()
                }
        val input = findViewById<EditText>(R.id.search_input)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Every change, clearing the box included, passes the full text to the fragment.
            override fun afterTextChanged(s: Editable) {
                fragment.updateKeyWord(s.toString())
            }
        })
        // It returns true only for the search action, so that key is consumed. Any other action
        // falls through to the default handling.
        input.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) fragment.search()
            actionId == EditorInfo.IME_ACTION_SEARCH
        }
    }
}
