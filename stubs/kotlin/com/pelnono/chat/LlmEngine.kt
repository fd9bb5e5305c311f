package com.pelnono.chat

import java.io.Closeable
import java.io.File

/**
 * STAND-IN for the on-device inference engine (on a real phone a native library running the
 * downloaded model). It checks that the file is a model file, then writes an answer computed
 * from the prompt: a walk through the prompt's own word pairs, starting at the first word of
 * the last user turn, the steps picked by the model file's size. Same prompt and file, same answer.
 */
class LlmEngine(modelFile: File) : Closeable {
    private val seed: Long

    init {
        val magic = modelFile.inputStream().use { String(ByteArray(4).also { b -> it.read(b) }, Charsets.US_ASCII) }
        if (magic != "GGUF") throw Exception("That model file is damaged. Delete it and download it again.")
        seed = modelFile.length()
    }

    /** Streams up to [maxTokens] words to [onToken]. */
    fun generate(prompt: String, maxTokens: Int, onToken: (String) -> Unit) {
        val words = prompt.replace(Regex("""<\|im_(start|end)\|>(system|user|assistant)?"""), " ").split(Regex("\\s+")).filter { it.isNotEmpty() }
        val lastUser = prompt.substringAfterLast("<|im_start|>user\n", "").substringBefore("<|im_end|>")
        var word = lastUser.split(Regex("\\s+")).firstOrNull { it.isNotEmpty() } ?: return
        val next = HashMap<String, MutableList<String>>()
        words.zipWithNext().forEach { (a, b) -> next.getOrPut(a) { mutableListOf() }.add(b) }
        for (i in 0 until maxTokens) {
            onToken(if (i == 0) word else " $word")
            if (i >= 3 && word.last() in ".?!") return
            val options = next[word] ?: return
            word = options[((seed + i * 31L + prompt.length) % options.size).toInt()]
        }
    }

    override fun close() {}

    companion object {
        const val supported = true
    }
}
