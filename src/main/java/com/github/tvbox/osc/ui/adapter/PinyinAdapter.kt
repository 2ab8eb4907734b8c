package com.github.tvbox.osc.ui.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.github.tvbox.osc.R

/** The hot or suggested words beside the search field. */
class PinyinAdapter : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_text, ArrayList()) {
    /** [isHot]: whether the words are hot words rather than suggestions; both show alike. */
    fun setWords(words: List<String>, isHot: Boolean) {
        setNewData(words.toMutableList())
    }

    override fun convert(helper: BaseViewHolder, item: String) {
        helper.setText(R.id.tvName, item)
    }
}
