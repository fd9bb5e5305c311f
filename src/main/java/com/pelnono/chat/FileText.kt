package com.pelnono.chat

import android.util.Base64

// Names that are text whatever type the picker reports (often application/octet-stream).
private val TEXT_NAMES = setOf(
    "txt", "md", "markdown", "csv", "tsv", "json", "xml", "yaml", "yml", "toml", "ini", "cfg", "conf",
    "log", "html", "htm", "css", "js", "ts", "jsx", "tsx", "kt", "kts", "java", "py", "rb", "go", "rs",
    "c", "h", "cpp", "hpp", "cs", "swift", "php", "sh", "bat", "ps1", "sql", "gradle", "properties", "tex",
)

/** The text of a picked text, markdown or code file, or null for any other file. */
fun fileText(d: PickedDoc): String? {
    val texty = d.mime.startsWith("text/") || d.mime == "application/json" || d.mime == "application/xml" ||
        d.name.substringAfterLast('.', "").lowercase() in TEXT_NAMES
    if (!texty) return null
    val text = runCatching { String(Base64.decode(d.base64, Base64.DEFAULT), Charsets.UTF_8) }.getOrNull()
    // A binary file under a text name is refused as well.
    return text?.takeIf { '\u0000' !in it }
}

/** The message text with the files it carries ("file:<name>\n<text>" details) written out after it. */
fun UiMsg.withFiles(): String {
    val files = details.filter { it.startsWith("file:") }
    if (files.isEmpty()) return text
    return text + files.joinToString("") {
        "\n\n--- " + it.removePrefix("file:").substringBefore('\n') + " ---\n" + it.substringAfter('\n', "")
    }
}
