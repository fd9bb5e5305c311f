package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The personal notes job 21 keeps: what goes into them, what leaves them as they are, and that they last. */
@RunWith(RobolectricTestRunner::class)
class PersonalNotesTest {
    private fun notes() = PersonalHistory.forPrompt().substringAfter(":\n", "")

    @Test fun askedFactsAndTheAgentsAnswerBecomeTheNotes() {
        val app = RuntimeEnvironment.getApplication()
        PersonalHistory.load(app)
        assertEquals("", PersonalHistory.forPrompt())
        // "Remember that …" is noted at once; a question about remembering isn't.
        PersonalHistory.rememberIfAsked("Please remember that I live in  Porto.")
        PersonalHistory.rememberIfAsked("What should I remember about Porto?")
        assertEquals("- I live in Porto", notes())
        // An answer with nothing but code fences leaves the notes; a real one replaces them, fences dropped.
        PersonalHistory.take("```\n\n```")
        assertEquals("- I live in Porto", notes())
        PersonalHistory.take("```\n- Lives in Porto\n  - Has a cat named Tom\n```")
        assertEquals("- Lives in Porto\n- Has a cat named Tom", notes())
        assertEquals(true, SYSTEM_PROMPT.endsWith("- Lives in Porto\n- Has a cat named Tom"))
        // They are there again at the next start.
        PersonalHistory.load(app)
        assertEquals("- Lives in Porto\n- Has a cat named Tom", notes())
    }
}
