/*
 * Checks SearchPolicy.needsSearch on fixed phrases. Questions about news, prices, results and
 * weather need a search, while greetings, thanks, writing or translation requests and blank input
 * do not, even when they mention the latest news.
 */
package com.pelnono.chat

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SearchPolicyTest {
    @Test
    fun researchQuestionsSearchAndConversationNeverDoes() {
        for (q in listOf("What's the latest news about the Mars mission?", "How much does a Tesla Model 3 cost?",
                "Who won the 2022 World Cup?", "bitcoin price", "Weather in Oslo tomorrow"))
            assertTrue(q, SearchPolicy.needsSearch(q))
        for (q in listOf("hi there", "Thanks, that helps a lot", "Write me a poem about the sea",
                "How are you today?", "Translate the latest news headline into French", "", "   "))
            assertFalse(q, SearchPolicy.needsSearch(q))
    }
}
