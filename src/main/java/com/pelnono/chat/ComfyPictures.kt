package com.pelnono.chat

import android.app.Application
import android.content.Context
import android.util.Base64
import java.io.IOException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

// Pictures are drawn by ComfyUI on a linked PC running Ember CLI, reached through the PC's tool
// route to ComfyUI's own port. The PC and checkpoint that made the last picture are remembered.

private const val COMFY = "/ember/media/tool/8188"

private fun picturePrefs(ctx: Context) = ctx.getSharedPreferences("pictures", Context.MODE_PRIVATE)

/** The PC that makes the pictures: the one that made the last, else the first Ember CLI PC that
 *  reported ComfyUI, else the first Ember CLI PC. */
private fun picturePc(ctx: Context, s: ProviderSettings): ProviderSettings.SavedPc? {
    val cli = s.savedPcs().filter { it.kind.contains("Ember CLI") }
    val last = picturePrefs(ctx).getString("pc", "") ?: ""
    return cli.firstOrNull { it.url.equals(last, true) }
        ?: cli.firstOrNull { pc -> pc.has.any { it.contains("comfy", true) } }
        ?: cli.firstOrNull()
}

/** A picture request for [prompt] on the remembered PC, or null when no PC can make pictures. */
suspend fun rememberedRequest(model: ChatViewModel, prompt: String): PictureRequest? = withContext(Dispatchers.IO) {
    val ctx = model.getApplication<Application>()
    val pc = picturePc(ctx, ProviderSettings(ctx)) ?: return@withContext null
    PictureRequest(prompt, "ComfyUI · " + pc.name.ifBlank { pc.url })
}

// ComfyUI's plain text-to-image graph in its API form.
private fun quickWorkflow(ckpt: String, prompt: String, seed: Long): JSONObject {
    val side = if (ckpt.contains("xl", true)) 1024 else 512
    fun node(type: String, inputs: JSONObject) = JSONObject().put("class_type", type).put("inputs", inputs)
    fun link(id: String, out: Int) = JSONArray().put(id).put(out)
    return JSONObject()
        .put("4", node("CheckpointLoaderSimple", JSONObject().put("ckpt_name", ckpt)))
        .put("5", node("EmptyLatentImage", JSONObject().put("width", side).put("height", side).put("batch_size", 1)))
        .put("6", node("CLIPTextEncode", JSONObject().put("text", prompt).put("clip", link("4", 1))))
        .put("7", node("CLIPTextEncode", JSONObject().put("text", "blurry, low quality, text, watermark").put("clip", link("4", 1))))
        .put("3", node("KSampler", JSONObject().put("seed", seed).put("steps", 20).put("cfg", 7)
            .put("sampler_name", "euler").put("scheduler", "normal").put("denoise", 1)
            .put("model", link("4", 0)).put("positive", link("6", 0)).put("negative", link("7", 0))
            .put("latent_image", link("5", 0))))
        .put("8", node("VAEDecode", JSONObject().put("samples", link("3", 0)).put("vae", link("4", 2))))
        .put("9", node("SaveImage", JSONObject().put("filename_prefix", "Ember").put("images", link("8", 0))))
}

/** Draws [req] with ComfyUI and returns the pictures as base64. Throws with a plain message. */
suspend fun makePictures(model: ChatViewModel, req: PictureRequest): List<String> = withContext(Dispatchers.IO) {
    val ctx = model.getApplication<Application>()
    val s = ProviderSettings(ctx)
    val pc = picturePc(ctx, s)
        ?: throw Exception("pictures are made by ComfyUI on one of your computers. Link a computer with Ember CLI and ComfyUI to make them.")
    val base = s.baseForPc(pc.url) + COMFY
    val key = s.keyForPc(pc.url)
    fun call(path: String, body: JSONObject? = null, timeout: Int = 30_000) =
        pcRequest(s, base + path, key, pc.url, body, timeout)
    fun json(path: String, body: JSONObject? = null) =
        JSONObject(call(path, body).inputStream.bufferedReader(Charsets.UTF_8).readText())

    // The PC answers, but an HTTP error from the tool route means ComfyUI itself is not up.
    val info = try { json("/object_info/CheckpointLoaderSimple") } catch (e: IOException) {
        if (e.message.orEmpty().startsWith("HTTP ")) throw Exception("ComfyUI isn't running on your computer.") else throw e
    }
    val names = info.optJSONObject("CheckpointLoaderSimple")?.optJSONObject("input")
        ?.optJSONObject("required")?.optJSONArray("ckpt_name")?.optJSONArray(0)
    val ckpts = (0 until (names?.length() ?: 0)).map { names!!.optString(it) }.filter { it.isNotBlank() }
    val lastCkpt = picturePrefs(ctx).getString("checkpoint", "")
    val ckpt = ckpts.firstOrNull { it == lastCkpt } ?: ckpts.firstOrNull()
        ?: throw Exception("ComfyUI has no checkpoint for a quick picture.")

    val seed = (Math.random() * (1L shl 48)).toLong()
    val queued = try {
        json("/prompt", JSONObject().put("prompt", quickWorkflow(ckpt, req.prompt, seed)).put("client_id", "ember"))
    } catch (e: IOException) {
        if (e.message.orEmpty().startsWith("HTTP 400")) throw Exception("ComfyUI refused the workflow.") else throw e
    }
    val id = queued.optString("prompt_id").ifBlank { throw Exception("ComfyUI didn't take the job.") }

    // The job shows up in the history once it has finished or failed.
    val deadline = System.currentTimeMillis() + 10 * 60_000
    suspend fun finished(): JSONObject {
        while (true) {
            val h = json("/history/" + URLEncoder.encode(id, "UTF-8")).optJSONObject(id)
            val status = h?.optJSONObject("status")
            if (status?.optString("status_str") == "error") throw Exception("ComfyUI stopped with an error.")
            val out = h?.optJSONObject("outputs")
            if (out != null && status?.optBoolean("completed", true) != false) return out
            if (System.currentTimeMillis() > deadline) throw Exception("ComfyUI took too long.")
            delay(1000)
        }
    }
    val outputs = finished()
    val pictures = mutableListOf<String>()
    for (nodeId in outputs.keys()) {
        val images = outputs.optJSONObject(nodeId)?.optJSONArray("images") ?: continue
        for (i in 0 until images.length()) {
            val img = images.optJSONObject(i) ?: continue
            val q = "filename=" + URLEncoder.encode(img.optString("filename"), "UTF-8") +
                "&subfolder=" + URLEncoder.encode(img.optString("subfolder"), "UTF-8") +
                "&type=" + URLEncoder.encode(img.optString("type", "output"), "UTF-8")
            val bytes = call("/view?$q", timeout = 120_000).inputStream.readBytes()
            pictures += Base64.encodeToString(bytes, Base64.NO_WRAP)
        }
    }
    if (pictures.isEmpty()) throw Exception("ComfyUI stopped with an error.")
    picturePrefs(ctx).edit().putString("pc", pc.url).putString("checkpoint", ckpt).apply()
    pictures
}

/** Keeps a made picture in the phone's gallery, in the "Ember Created" album. */
suspend fun savePicture(model: ChatViewModel, b64: String) {
    Images.saveToGallery(model.getApplication<Application>(), b64, "Ember Created")
}
