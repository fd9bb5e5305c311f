package com.pelnono.chat

/**
 * An agent to answer: the provider and its model id. The model may carry an "@pc/" prefix and a
 * "#n" copy suffix. Equal by value, so copies can be found and removed in lists.
 */
data class ModelChoice(val provider: Provider, val model: String)
