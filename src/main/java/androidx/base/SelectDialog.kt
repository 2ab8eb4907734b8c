/*
 * Provides two pickers. SelectDialog binds any list to a RecyclerView through a Callback that
 * supplies each entry's text and receives the chosen entry. SourceCheckDialog shows the searchable
 * sites as checkboxes whose state lives in a local array updated by the multi-choice listener; on
 * confirm the checked sites become a key-to-name map, saved for the current api_url and handed to
 * the search activity.
 */
package androidx.base

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R
import com.github.tvbox.osc.api.ApiConfig
import com.github.tvbox.osc.ui.activity.SearchActivity
import com.github.tvbox.osc.util.SearchHelper

/** A titled list to pick one entry from. */
class SelectDialog(context: Context) : Dialog(context) {
    interface Callback<T> {
        fun click(value: T, pos: Int)

        fun getDisplay(value: T): String
    }

    init {
        setContentView(R.layout.dialog_select)
    }

    fun setTip(tip: String) {
        findViewById<TextView>(R.id.title).text = tip
    }

    /**
     * The items are copied into a new list, so later changes to items do not reach the adapter;
     * selectedIndex only marks and scrolls, and -1 marks nothing.
     */
    fun <T> setAdapter(recyclerView: RecyclerView, callback: Callback<T>, items: List<T>, selectedIndex: Int) {
        val adapter = object : BaseQuickAdapter<T, BaseViewHolder>(R.layout.item_text, items.toMutableList()) {
            override fun convert(helper: BaseViewHolder, item: T) {
                helper.setText(R.id.tvName, callback.getDisplay(item))
                // The mark is recomputed on every bind, so it stays on the right row after views
                // are recycled.
                helper.itemView.isSelected = helper.bindingAdapterPosition == selectedIndex
            }
        }
        adapter.setOnItemClickListener { a, _, position ->
            @Suppress("UNCHECKED_CAST")
            callback.click(a.getItem(position) as T, position)
        }
        recyclerView.adapter = adapter
        if (selectedIndex >= 0) recyclerView.scrollToPosition(selectedIndex)
    }
}

/**
 * The searchable sites with a check each; confirm saves the checked ones for the current config
 * address, and the search screen takes them as its site choice.
 */
class SourceCheckDialog(private val activity: SearchActivity) {
    fun show() {
        val sites = ApiConfig.get().getSearchSourceBeanList()
        val selected = activity.siteFilterMap
        // With no saved filter, null or empty, every site starts checked; otherwise only sites
        // whose key is in the map, so with sites a and b and a map holding a, the array is [true,
        // false].
        val checked = BooleanArray(sites.size) { selected.isNullOrEmpty() || selected.containsKey(sites[it].key) }
        AlertDialog.Builder(activity)
            .setTitle("搜索源")
            .setMultiChoiceItems(sites.map { it.name ?: "" }.toTypedArray(), checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton("确定") { _, _ ->
                val map = HashMap<String, String>()
                // Sites with a null key are left out, and a null name falls back to the key.
                sites.forEachIndexed { i, site -> if (checked[i]) site.key?.let { map[it] = site.name ?: it } }
                SearchHelper.saveConfigAsync(Prefs.get("api_url", ""), map)
                activity.siteFilterMap = map
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
