package com.pelnono.chat

/** The saved PCs' names by their lower-case PC ID, for labelling "@pc/…" models. */
object PcNames {
    @Volatile var byUrl: Map<String, String> = emptyMap()
}
