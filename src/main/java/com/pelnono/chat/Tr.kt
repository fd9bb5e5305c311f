package com.pelnono.chat

/** The UI string in the chosen language. A template is looked up whole, so callers format the
 *  result. */
fun tr(text: String): String = Words.of(text)
