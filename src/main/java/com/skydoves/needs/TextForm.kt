/*
 * Holds a text size, color and style in an immutable TextForm built through a mutable Builder;
 * textForm runs a DSL block on a fresh Builder and builds the result.
 */
package com.skydoves.needs

import android.graphics.Color
import androidx.annotation.ColorInt

/**
 * Focus on TextForm which contains common attributes of views.
 */
@TextFormDsl
class TextForm(builder: Builder) {
  val textSize = builder.textSize
  val textColor = builder.textColor
  val textStyle = builder.textStyle

  /**
   * TextForm builder.
   */
  class Builder {
    /**
     * Defaults used when a field is left unset: size 14, white text and style 0.
     */
    @JvmField var textSize: Int = 14
    @ColorInt @JvmField var textColor: Int = Color.WHITE
    @JvmField var textStyle: Int = 0

    fun setTextColor(@ColorInt textColor: Int): Builder {
      this.textColor = textColor
      return this
    }

    fun setTextSize(textSize: Int): Builder {
      this.textSize = textSize
      return this
    }

    fun setTextStyle(textStyle: Int): Builder {
      this.textStyle = textStyle
      return this
    }

    fun build(): TextForm = TextForm(this)
  }
}

/**
 * Example: textForm { textSize = 20 } yields size 20 with white text and style 0.
 */
fun textForm(block: TextForm.Builder.() -> Unit): TextForm {
  return TextForm.Builder().apply(block).build()
}
