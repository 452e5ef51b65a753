/*
 * Sets the regular font on a button in init. init runs after whichever constructor is used, once
 * the super constructor has applied the XML attributes, so this font replaces any fontFamily set
 * in a layout.
 */
package com.oblavel.bitbak2024.app.ui.cv

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import com.oblavel.bitbak2024.R

/**
 * A button in the app's regular font.
 */
class ButtonRegular : AppCompatButton {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    init {
        // The font resource is loaded on the calling thread.
        typeface = ResourcesCompat.getFont(context, R.font.font_regular)
    }
}
