package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** What a web search on the PC hands the model and the reply (job 14): numbered results, and nothing when nothing matched. */
@RunWith(RobolectricTestRunner::class)
class WebSearchTest {
    @Test fun resultsAreNumberedForTheModelAndListedAsSources() {
        StandIn("ember_desktop").use { pc ->
            val s = ProviderSettings(RuntimeEnvironment.getApplication()).apply { linkPc(pc) }
            val found = WebSearch.run(s, "lambda")
            assertEquals(6, found.sources.size)
            val first = found.sources[0]
            assertTrue(found.context.startsWith("Web search results for \"lambda\" ("))
            assertTrue(found.context.contains("\n[1] ${first.title} — ${first.url}\n"))
            assertTrue(found.context.contains("\n[6] ${found.sources[5].title} — "))
            // Nothing found: nothing for the model, so the reply isn't marked searched.
            assertEquals(0, WebSearch.run(s, "zzqx vvkq").let { it.context.length + it.sources.size })
        }
    }
}
