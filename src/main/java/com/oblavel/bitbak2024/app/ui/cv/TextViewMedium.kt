/*
 * Sets the medium font on a text view in init. init runs after whichever constructor is used, once
 * the XML attributes are applied, so this font replaces any fontFamily set in a layout.
 */
package com.oblavel.bitbak2024.app.ui.cv

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.oblavel.bitbak2024.R

/**
 * A text view in the app's medium font.
 */
class TextViewMedium : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // The font resource is loaded on the calling thread.
        typeface = ResourcesCompat.getFont(context, R.font.font_medium)
    }
}
