package com.pelnono.chat

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The chat list under a date range keeps the chats whose lifetime overlaps it, never archived ones. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class VisibleChatsTest {
    private val day = 24 * 60 * 60 * 1000L

    @Test fun dateRangeKeepsOverlappingChatsAndDropsArchived() {
        val vm = ChatViewModel(RuntimeEnvironment.getApplication())
        fun chat(id: String, created: Long, updated: Long) = ChatSummary(id, id, created * day, updated * day, "m", "", 1)
        vm.chatList.clear()
        vm.chatList.addAll(listOf(
            chat("before", 1, 4), chat("spans", 2, 20), chat("inside", 11, 12),
            chat("after", 16, 18), chat("archived", 11, 12),
        ))
        vm.archive("archived", true)
        assertEquals(listOf("before", "spans", "inside", "after"), vm.visibleChats().map { it.id })
        vm.setDateRange(10 * day, 15 * day)
        assertEquals(listOf("spans", "inside"), vm.visibleChats().map { it.id })
        // From a day on, with no end: everything still alive then.
        vm.setDateRange(13 * day, null)
        assertEquals(listOf("spans", "after"), vm.visibleChats().map { it.id })
    }
}
