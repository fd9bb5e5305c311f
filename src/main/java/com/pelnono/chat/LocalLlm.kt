package com.pelnono.chat

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap

/**
 * Models that run on this phone: downloaded into the app's files, then run offline by the
 * on-device engine ([LlmEngine]).
 *
 * The string "server" in the prefs "local_models", when set (e.g. "http://127.0.0.1:8767"), is
 * where the model files are downloaded from instead of their real addresses.
 */
object LocalLlm {
    class Model(val id: String, val title: String, internal val file: String, internal val url: String)
    class Cancelled : Exception("Download cancelled")

    /** Every model that can be downloaded. */
    val models = listOf(
        Model("qwen2.5-0.5b-instruct", "Qwen 2.5 0.5B", "qwen2.5-0.5b-instruct-q4_k_m.gguf",
            "https://huggingface.co/Qwen/Qwen2.5-0.5B-Instruct-GGUF/resolve/main/qwen2.5-0.5b-instruct-q4_k_m.gguf"),
        Model("qwen2.5-1.5b-instruct", "Qwen 2.5 1.5B", "qwen2.5-1.5b-instruct-q4_k_m.gguf",
            "https://huggingface.co/Qwen/Qwen2.5-1.5B-Instruct-GGUF/resolve/main/qwen2.5-1.5b-instruct-q4_k_m.gguf"),
    )

    val available: Boolean get() = LlmEngine.supported

    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    private var engine: LlmEngine? = null
    private var engineFor = ""

    private fun fileOf(ctx: Context, m: Model) = File(File(ctx.filesDir, "models"), m.file)

    fun installed(ctx: Context): List<Model> = models.filter { isInstalled(ctx, it) }
    fun isInstalled(ctx: Context, m: Model): Boolean = fileOf(ctx, m).length() > 0
    fun byId(id: String): Model? = models.firstOrNull { it.id == id }

    /** Blocking download; [onProgress] gets bytes done and the total (0 when unknown). */
    fun install(ctx: Context, m: Model, onProgress: (done: Long, total: Long) -> Unit) {
        cancelled.remove(m.id)
        val server = ctx.getSharedPreferences("local_models", Context.MODE_PRIVATE).getString("server", "").orEmpty().trimEnd('/')
        val target = fileOf(ctx, m)
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        val c = URL(if (server.isBlank()) m.url else "$server/${m.file}").openConnection() as HttpURLConnection
        c.connectTimeout = 20000; c.readTimeout = 60000
        try {
            ChatApi.checkStatus(c)
            val total = c.contentLengthLong.coerceAtLeast(0)
            c.inputStream.use { inp ->
                part.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    var done = 0L
                    var told = 0L
                    while (true) {
                        if (m.id in cancelled) throw Cancelled()
                        val n = inp.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        // Progress every half megabyte, so the screen isn't flooded.
                        if (done - told >= 512 * 1024) { onProgress(done, total); told = done }
                    }
                    onProgress(done, total)
                }
            }
            if (!part.renameTo(target)) throw IOException("Couldn't store the model")
        } catch (e: Exception) {
            part.delete()
            throw e
        } finally {
            cancelled.remove(m.id)
            c.disconnect()
        }
    }

    fun cancelInstall(m: Model) {
        cancelled.add(m.id)
    }

    fun delete(ctx: Context, m: Model) {
        synchronized(this) {
            if (engineFor == m.id) { engine?.close(); engine = null; engineFor = "" }
        }
        fileOf(ctx, m).delete()
    }

    /** Blocking: the history as one prompt in the model's chat format, the answer streamed to [onDelta]. */
    fun chat(ctx: Context, m: Model, history: List<ChatApi.Msg>, onDelta: (String) -> Unit) {
        if (!isInstalled(ctx, m)) throw Exception("That on-device model isn't downloaded. Get it in Settings → On this device.")
        val prompt = buildString {
            append("<|im_start|>system\n").append(SYSTEM_PROMPT).append("<|im_end|>\n")
            // Pictures are left out: these models read text only.
            history.forEach { append("<|im_start|>").append(it.role).append('\n').append(it.text).append("<|im_end|>\n") }
            append("<|im_start|>assistant\n")
        }
        synchronized(this) {
            if (engineFor != m.id) {
                engine?.close()
                engine = LlmEngine(fileOf(ctx, m))
                engineFor = m.id
            }
            engine!!.generate(prompt, 512, onDelta)
        }
    }
}
