package com.pelnono.chat

// Reorder within a brand: take the brand's displayed order (`inBrand`), move the chat at
// `from` to `to`, then hand the full new order to the view-model.
internal class BrandReorder(private val inBrand: List<ChatSummary>, private val vm: ChatViewModel, private val brand: String) : (Int, Int) -> Unit {
    override fun invoke(from: Int, to: Int) {
        val order = inBrand.map { it.id }.toMutableList()
        // The item is removed before the insert at `to`, e.g. [a,b,c] with from 0 and to 2 gives
        // [b,c,a]. Out-of-range indexes throw.
        order.add(to, order.removeAt(from))
        vm.reorder(brand, order)
    }
}
