package com.pelnono.chat

@Suppress("unused")
internal class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Content type of the item at index; null entries reach contentType as null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
