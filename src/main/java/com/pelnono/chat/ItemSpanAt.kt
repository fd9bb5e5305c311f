package com.pelnono.chat

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@Suppress("unused")
internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Asks span for the width of the item at this position, passing the scope through.
     */
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan = span(scope, items[it])
}
