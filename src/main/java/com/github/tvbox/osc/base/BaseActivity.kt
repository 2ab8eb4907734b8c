/*
 * Base for the app's screens: onCreate sets the layout from getLayoutResID, registers the activity
 * in ActivityStack and then calls init, and onDestroy unregisters it. setLoadSir wraps one content
 * view so that showLoading, showEmpty and showSuccess can swap a centred state text in for it.
 * Those three calls do nothing until setLoadSir has run, since showState returns while stateView
 * is null.
 */
package com.github.tvbox.osc.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.base.ActivityStack
import com.github.tvbox.osc.R

abstract class BaseActivity : AppCompatActivity() {
    lateinit var mContext: Context
    private var stateTarget: View? = null
    private var stateView: TextView? = null
    private var onReload: Runnable? = null

    abstract fun getLayoutResID(): Int

    abstract fun init()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mContext = this
        // The layout is set before init, so subclasses can look up their views inside init.
        setContentView(getLayoutResID())
        ActivityStack.add(this)
        init()
    }

    override fun onDestroy() {
        ActivityStack.remove(this)
        super.onDestroy()
    }

    /** Screens landscape TVs by width. */
    fun isBaseOnWidth(): Boolean = true

    /**
     * Puts [view] in a frame with a state text above it, which showLoading and showEmpty show in
     * its place; a click on the empty state runs [reload].
     */
    @JvmOverloads
    fun setLoadSir(view: View, reload: Runnable? = null) {
        // The view must already have a ViewGroup parent or the cast throws; the frame takes the
        // view's old index and layout params, so the surrounding layout is unchanged.
        val parent = view.parent as android.view.ViewGroup
        val index = parent.indexOfChild(view)
        val params = view.layoutParams
        parent.removeViewAt(index)
        val frame = FrameLayout(this)
        frame.addView(view, FrameLayout.LayoutParams(-1, -1))
        stateView = TextView(this).apply {
            id = R.id.load_status
            gravity = Gravity.CENTER
            visibility = View.GONE
            // The listener reads onReload at click time, so it runs the reload stored last and
            // does nothing when none was given.
            setOnClickListener { onReload?.run() }
        }
        frame.addView(stateView, FrameLayout.LayoutParams(-1, -1))
        parent.addView(frame, index, params)
        stateTarget = view
        onReload = reload
    }

    private fun showState(text: String?) {
        val state = stateView ?: return
        state.text = text
        // Null hides the state text and shows the content; any text shows the state and makes the
        // content INVISIBLE, so it keeps its space in the layout.
        state.visibility = if (text == null) View.GONE else View.VISIBLE
        stateTarget?.visibility = if (text == null) View.VISIBLE else View.INVISIBLE
    }

    @JvmOverloads
    fun showLoading(text: String = "加载中…") = showState(text)

    @JvmOverloads
    fun showEmpty(text: String = "暂无数据") = showState(text)

    fun showSuccess() = showState(null)

    fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }

    /**
     * The bundle, when given, is added as the intent's extras.
     */
    fun jumpActivity(cls: Class<*>, bundle: Bundle? = null) {
        val intent = Intent(mContext, cls)
        bundle?.let { intent.putExtras(it) }
        startActivity(intent)
    }
}
