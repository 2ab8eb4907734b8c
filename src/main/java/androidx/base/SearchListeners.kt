package androidx.base

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.github.tvbox.osc.bean.Movie
import com.github.tvbox.osc.ui.activity.openDetail
import com.github.tvbox.osc.ui.activity.SearchActivity
import com.github.tvbox.osc.ui.tv.widget.SearchKeyboard

/** The hot words and when they were fetched. */
class HotSearchCache(val time: Long?, val words: List<String>?)

/** 0 site dialog, 1 search, 2 clear the field, 3 source checkbox dialog. */
class SearchClickListener(private val activity: SearchActivity, private val type: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (type) {
            0 -> SearchActivity.showSiteDialog(activity)
            1 -> SearchActivity.onSearchClick(activity, v)
            2 -> activity.etSearch.setText("")
            3 -> SourceCheckDialog(activity).show()
        }
    }
}

/** 0 a word: search it; 1 a result: open its detail. */
class SearchItemClickListener(private val activity: SearchActivity, private val type: Int) :
    BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        val item = adapter.getItem(position) ?: return
        when (type) {
            0 -> {
                val word = item as String
                activity.etSearch.setText(word)
                activity.search(word)
            }
            1 -> {
                val video = item as Movie.Video
                activity.openDetail(video.id, video.sourceKey)
            }
        }
    }
}

/** 0 flush pending results, 1 show the soft keyboard, 2 focus the field, 3 focus the first result. */
class SearchRunnable(private val activity: SearchActivity, private val type: Int) : Runnable {
    override fun run() {
        when (type) {
            0 -> activity.flushPendingResults()
            1 -> (activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .showSoftInput(activity.etSearch, InputMethodManager.SHOW_IMPLICIT)
            2 -> activity.etSearch.requestFocus()
            3 -> activity.mGridView.layoutManager?.findViewByPosition(0)?.requestFocus()
        }
    }
}

/** Keeps the typed word and shows the history words that match it. */
class SearchTextWatcher(private val activity: SearchActivity, private val type: Int) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString()?.trim() ?: ""
        activity.keyword = text
        if (text.isNotEmpty()) SearchActivity.loadRec(activity, text)
    }
}

/** Searches the field's word on the IME action [imeAction]. */
class EditorActionHandler(private val activity: SearchActivity, private val imeAction: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId != imeAction) return false
        activity.search(v.text.toString())
        return true
    }
}

/** On TV, a touch on the field brings the soft keyboard up (type 1). */
class TouchHandler(private val activity: SearchActivity, private val type: Int) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (type == 1 && event.action == MotionEvent.ACTION_UP) activity.focusSearchInput()
        return false
    }
}

/** On TV, the centre key on the field brings the soft keyboard up. */
class KeyHandler(private val activity: SearchActivity, private val type: Int) : View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_UP) return false
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false
        activity.focusSearchInput()
        return true
    }
}

/** Puts the on-screen keyboard's keys into the field. */
class SearchKeyHandler(private val activity: SearchActivity) : SearchKeyboard.OnSearchKeyListener {
    override fun onSearchKey(key: String) {
        val text = activity.etSearch.text?.toString() ?: ""
        val next = when (key) {
            SearchKeyboard.DELETE -> text.dropLast(1)
            SearchKeyboard.CLEAR -> ""
            else -> text + key
        }
        activity.etSearch.setText(next)
        activity.etSearch.setSelection(next.length)
    }
}

/** Marks a focused item as selected (20 hot and suggested words, 21 results). */
class FocusCallback(private val type: Int) : (View, Boolean) -> Unit {
    override fun invoke(view: View, hasFocus: Boolean) {
        view.isSelected = hasFocus
    }
}

/** 11: the chosen site entry becomes the search filter. */
class DialogSelectHandler(
    private val activity: SearchActivity,
    private val dialog: Dialog,
    private val type: Int
) : SelectDialog.Callback<SourceBean> {
    override fun click(value: SourceBean, pos: Int) {
        if (type == 11) {
            activity.filterKey = value.key ?: ""
            Prefs.put("search_filter_key", activity.filterKey)
            activity.filterBtn.text = value.name
        }
        dialog.dismiss()
    }

    override fun getDisplay(value: SourceBean): String = value.name ?: ""
}
