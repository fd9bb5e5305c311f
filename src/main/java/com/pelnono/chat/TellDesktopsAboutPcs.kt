package com.pelnono.chat

/** Tells each saved PC, except Ember CLI entries, about all saved PCs.
 *  Best-effort: failures are swallowed. */
fun tellDesktopsAboutPcs(model: ChatViewModel, all: List<ProviderSettings.SavedPc>) {
    // Ember CLI entries get no message but still appear in the list sent.
    val desktops = all.filterNot { it.kind.contains("Ember CLI") }
    for (pc in desktops) {
        runCatching { tellPcAboutPcs(model.settings, pc, all) }
    }
}
