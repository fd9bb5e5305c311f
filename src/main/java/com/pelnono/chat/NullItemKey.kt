package com.pelnono.chat

@Suppress("unused")
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, so none has its own key.
     */
    override fun invoke(it: Any?): Any? = null
}
