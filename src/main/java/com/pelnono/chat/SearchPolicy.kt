package com.pelnono.chat

/** The "auto" web-search rule: only research questions (news, prices, facts…) search first,
 *  never conversation. */
object SearchPolicy {
    // Things that change or that a model can't know from its training.
    private val research = Regex(
        "\\b(news|latest|recent(ly)?|today|tonight|yesterday|tomorrow|this (week|month|year)|right now|currently|" +
        "price[sd]?|costs?|how much|cheapest|stocks?|share price|exchange rate|bitcoin|weather|forecast|" +
        "scores?|results?|won|winner|election|released?|release date|launch(ed)?|schedule|opening hours|" +
        "who (is|was|are|won|owns|invented|founded)|when (is|was|did|does|will)|where is|how (many|old|tall|far|long ago)|" +
        "population|capital of|ceo of|president of|statistics|facts? about|according to|" +
        "(19|20)\\d\\d)\\b")

    // Talk, feelings, or asks to make or rework something: nothing to look up.
    private val conversation = Regex(
        "\\b(how are you|i feel|i think|i love|tell me a joke|write (me )?(a|an) (poem|story|song|letter|email)|" +
        "translate|rewrite|summari[sz]e|explain (this|that)|what do you think)\\b")

    fun needsSearch(text: String): Boolean {
        val t = text.trim().lowercase()
        if (conversation.containsMatchIn(t)) return false
        return research.containsMatchIn(t)
    }
}
