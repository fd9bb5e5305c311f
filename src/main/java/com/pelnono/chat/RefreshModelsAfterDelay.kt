package com.pelnono.chat

/** The auto-refresh delay elapsed: fetch the live list, keep the enabled models that are
 *  still offered, and enable the ones that are new since the last fetch. */
suspend fun ChatViewModel.refreshModelsAfterDelay(delayMs: Long, p: Provider) {
    kotlinx.coroutines.delay(delayMs)
    main.post { catalogStatus[p.name] = "Loading…" }
    try {
        val old = settings.catalog(p)
        // ChatGPT's pair is renewed as for a chat: when under a minute is left, and once after a 401.
        val t = tokens?.let { if (p == Provider.CHATGPT && it.expiresAt - System.currentTimeMillis() < 60_000) refresh(it) else it }
        val r = try { ModelCatalog.fetch(settings, p, t) } catch (e: ChatApi.HttpError) {
            if (p != Provider.CHATGPT || e.code != 401 || t == null) throw e
            ModelCatalog.fetch(settings, p, refresh(t))
        }
        val enabled = settings.models(p)
        // Models the user typed themselves (not in the fetched list) are kept.
        val manual = if (settings.hasModelList(p)) enabled.filter { it !in old && it !in r.chat } else emptyList()
        // With no earlier catalog every model counts as new, so the provider defaults are used
        // instead of enabling all of them.
        val next = if (old.isEmpty()) {
            (ModelCatalog.defaults(p, r.chat) + enabled.filter { it in r.chat }).distinct() + manual
        } else {
            // Example: old [a, b], live [a, b, c], enabled [a, x] gives [a, c]; x is dropped
            // unless it counts as manual.
            val fresh = r.chat.filter { it !in old }
            (enabled.filter { it in r.chat } + fresh).distinct() + manual
        }
        settings.setCatalog(p, r.chat, r.image)
        settings.setModels(p, next)
        main.post { catalogStatus.remove(p.name); settingsChanged() }
    } catch (ce: kotlinx.coroutines.CancellationException) {
        // Rethrown so cancelling isn't caught below and shown as a load error.
        throw ce
    } catch (e: Exception) {
        main.post { catalogStatus[p.name] = plainly(e, "Couldn't load the list.") }
    }
}
