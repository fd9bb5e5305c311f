package com.pelnono.chat

/**
 * A job an agent on the PC wants to run in the user's browser, waiting for approval.
 */
class BrowserJobAsk(val id: String, val goal: String, val sites: List<String>)
