/*
 * An AppCompatEditText subclass that adds no behavior; JvmOverloads gives Java callers all three
 * constructors, styled by editTextStyle by default.
 */
package com.github.tvbox.osc.ui.tv.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

class CustomEditText @JvmOverloads constructor(
	context: Context, attrs: AttributeSet? = null, defStyle: Int = androidx.appcompat.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyle)
