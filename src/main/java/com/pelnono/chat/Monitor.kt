package com.pelnono.chat

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.net.HttpURLConnection
import java.net.URL
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Fetches one machine's utilisation. An Ember CLI computer answers `GET /ember/media/status` with a nested
 *  shape (`gpus[0]`, `ram`, `disk`); any other answers `GET /ember/stats` with flat fields. Both are normalised
 *  into [PcMonitor]. Returns null on a non-2xx answer or any failure. Blocking; call off the main thread. */
fun fetchMonitor(s: ProviderSettings, pc: ProviderSettings.SavedPc): PcMonitor? = runCatching {
    val cli = pc.kind.contains("Ember CLI")
    val path = if (cli) "/ember/media/status" else "/ember/stats"
    // Each of connect and read may take up to 8 s. Against a dead host, one attempt can last 8 s
    // before the 2 s wait.
    val c = (URL(s.baseForPc(pc.url) + path).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8000; readTimeout = 8000
        setRequestProperty("Authorization", "Bearer ${s.keyForPc(pc.url)}")
        emberDevice(s, pc.url)
    }
    // A non-2xx answer drops the connection and returns null from fetchMonitor itself without reading the body.
    if (c.responseCode !in 200..299) { c.disconnect(); return null }
    val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
    if (!cli) {
        return PcMonitor(
            gpuName = if (j.isNull("gpu_name")) null else j.optString("gpu_name").takeIf { it.isNotBlank() },
            gpuUtil = j.optFiniteDouble("gpu_util"),
            vramUsed = j.optFiniteDouble("vram_used"),
            vramTotal = j.optFiniteDouble("vram_total"),
            unified = j.optBoolean("unified"),
            ramUsed = j.optFiniteDouble("ram_used"),
            ramTotal = j.optFiniteDouble("ram_total"),
            temp = j.optFiniteDouble("gpu_temp"),
            power = j.optFiniteDouble("gpu_power"),
            powerLimit = j.optFiniteDouble("gpu_power_limit"),
            fan = j.optFiniteDouble("gpu_fan"),
            diskUsed = j.optFiniteDouble("disk_used"),
            diskTotal = j.optFiniteDouble("disk_total"),
        )
    }
    // Ember CLI nests the reading: gpus[0] carries the GPU figures, the top-level ram{} block carries system RAM,
    // and `shared` says the GPU's memory is that system RAM. Byte counts are converted to GB.
    val ONE_GB = 1024.0 * 1024.0 * 1024.0
    // Only the first GPU entry is read. Without a gpus array, every GPU figure stays null.
    val g = j.optJSONArray("gpus")?.optJSONObject(0)
    // If the ram block exists but lacks used or total, optLong reads 0, which shows as 0 GB.
    val ram = j.optJSONObject("ram")
    // Comparing with true treats a missing GPU entry as not shared.
    val shared = g?.optBoolean("shared") == true
    PcMonitor(
        gpuName = g?.optString("name")?.takeIf { it.isNotBlank() },
        gpuUtil = if (g?.isNull("busy") == false) g.optDouble("busy") else null,
        // Shared GPU memory is read from the ram block; dedicated memory from the GPU entry.
        vramUsed = if (shared) ram?.let { it.optLong("used") / ONE_GB } else g?.takeIf { !it.isNull("used") }?.let { it.optLong("used") / ONE_GB },
        vramTotal = if (shared) ram?.let { it.optLong("total") / ONE_GB } else g?.takeIf { !it.isNull("total") }?.let { it.optLong("total") / ONE_GB },
        unified = shared,
        ramUsed = ram?.let { it.optLong("used") / ONE_GB },
        ramTotal = ram?.let { it.optLong("total") / ONE_GB },
        // Health metrics count only when the key is present and not null.
        temp = g?.takeIf { !it.isNull("temp") && it.has("temp") }?.optDouble("temp"),
        power = g?.takeIf { !it.isNull("power") && it.has("power") }?.optDouble("power"),
        powerLimit = g?.takeIf { !it.isNull("power_limit") && it.has("power_limit") }?.optDouble("power_limit"),
        fan = g?.takeIf { !it.isNull("fan") && it.has("fan") }?.optDouble("fan"),
        // Disk figures count only when positive.
        diskUsed = j.optJSONObject("disk")?.optLong("used")?.takeIf { it > 0 }?.let { it / ONE_GB },
        diskTotal = j.optJSONObject("disk")?.optLong("total")?.takeIf { it > 0 }?.let { it / ONE_GB },
    )
}.getOrNull()

/** A field counts only when the key is present, not null and a number (optDouble's NaN reads as absent). */
private fun JSONObject.optFiniteDouble(k: String): Double? = if (isNull(k) || !has(k)) null else optDouble(k).takeIf { !it.isNaN() }

/** A semicircular gauge: a coloured band with a needle at [fraction], clamped to 0..1. A null fraction draws
 *  the band faint and no needle. The reading shows below in large type, then the label and [sub]. */
@Composable
fun Dial(
    fraction: Float?, reading: String, label: String, sub: String = "",
    modifier: Modifier = Modifier,
) {
    val bandColors = listOf(
        Color(0xFF97FF28), Color(0xFFE3FF47), Color(0xFFFFF423),
        Color(0xFFFFBF33), Color(0xFFEB5A00),
    )
    // The needle's centre dot takes the background colour.
    val hub = MaterialTheme.colorScheme.background
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Canvas(Modifier.fillMaxWidth().aspectRatio(2f)) {
            // The canvas is twice as wide as it is tall, so both limits usually agree. A 340 × 170
            // canvas gives r = 170 × 0.98 = 166.6, which keeps the outer edge just inside the
            // canvas.
            val r = min(size.width / 2f, size.height) * 0.98f
            // centre of the semicircle: middle of the bottom edge
            val c = Offset(size.width / 2f, size.height)
            val thick = r / 3f
            // The gradient spans exactly the band's width, from its left end to its right end, so
            // the needle at 0 sits on green and at 1 on orange.
            val band = Brush.horizontalGradient(bandColors, startX = c.x - r, endX = c.x + r)
            // A stroke is centred on its path, so the arc is inset by half the thickness. The
            // band's outer edge then sits at r and its inner edge at r − thick. With r = 150 and
            // thick = 50, the path runs at radius 125 and the band covers 100..150.
            drawArc(
                brush = band,
                startAngle = 180f, sweepAngle = 180f, useCenter = false,
                topLeft = Offset(c.x - r + thick / 2, c.y - r + thick / 2),
                size = Size(2 * r - thick, 2 * r - thick),
                alpha = if (fraction == null) 0.2f else 1f, style = Stroke(thick),
            )
            if (fraction != null) {
                // Fraction 0 turns the upright needle to −90° (pointing left), 0.5 leaves it
                // upright and 1 turns it to +90° (pointing right). Out-of-range values are clamped
                // first, so 1.3 still stops at the right end.
                rotate(degrees = fraction.coerceIn(0f, 1f) * 180f - 90f, pivot = c) {
                    val needle = Path().apply {
                        // The needle is drawn pointing straight up, with its tip 0.74 r above the
                        // centre and a base 0.16 r wide just above the centre. Only the rotation
                        // aims it.
                        moveTo(c.x, c.y - 0.74f * r)
                        lineTo(c.x - r * 0.08f, c.y - r * 0.02f)
                        lineTo(c.x + r * 0.08f, c.y - 0.02f * r)
                        close()
                    }
                    drawPath(needle, color = Color(0xFFEEF1F6))
                    drawCircle(color = Color(0xFFEEF1F6), radius = r * 0.08f, center = c)
                    // This smaller dot in the background colour sits on the light circle and
                    // leaves it as a ring.
                    drawCircle(color = hub, radius = r * 0.03f, center = c)
                }
            }
        }
        // A gauge with neither a fraction nor a reading shows a single em dash.
        val shown = if (fraction == null && reading.isBlank()) "—" else reading
        Text(shown, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.SemiBold,
             fontSize = 20.sp, modifier = Modifier.padding(top = 6.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A blank sub still takes one line, so every card keeps the same height whether or not it
        // has a sub-line.
        Text(sub.ifBlank { " " }, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** A figure in GB: whole numbers from 100 up, one decimal below. */
private fun gb(v: Double) = if (v >= 100.0) "%.0f".format(v) else "%.1f".format(v)

/** The system screen for the saved computer whose url is [url]: polls its stats every 2 s and shows one dial
 *  per metric. [showMenuButton] shows the menu button, which calls [onMenu]. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MonitorScreen(vm: ChatViewModel, url: String, showMenuButton: Boolean, onMenu: () -> Unit) {
    // The url is matched ignoring case. Keying on settingsVersion picks up a renamed or removed
    // computer.
    val pc = remember(vm.settingsVersion, url) { vm.settings.pcsShown().firstOrNull { it.url.equals(url, ignoreCase = true) } }
    val stats = remember(url) { mutableStateOf<PcMonitor?>(null) }
    val reached = remember(url) { mutableStateOf<Boolean?>(null) } // null until the first answer

    // Poll every 2 s until the url or the saved computer's kind changes (it appears, goes or is
    // relearned) or the screen leaves composition. fetchMonitor blocks on the
    // network, so each attempt runs on Dispatchers.IO.
    LaunchedEffect(url, pc?.kind) {
        // When no saved computer matches the url, nothing is polled. The status stays null, so the
        // header shows only the fallback name.
        if (pc == null) return@LaunchedEffect
        while (true) {
            val got = withContext(Dispatchers.IO) { fetchMonitor(vm.settings, pc) }
            // Every attempt updates the status, but a failed one leaves the last reading in place.
            // The dials keep their old values while the header says the computer couldn't be
            // reached.
            reached.value = got != null
            if (got != null) stats.value = got
            delay(2_000)
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Column {
                    Text(pc?.name ?: tr("Computer"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    val status = when (reached.value) {
                        false -> tr("Couldn't reach")
                        true -> tr("Connected")
                        else -> null
                    }
                    // Once connected with a GPU name, this reads "Connected · <name>". Before the
                    // first answer and with no name, it is empty and the line is left out.
                    val line = listOfNotNull(status, stats.value?.gpuName).joinToString(" · ")
                    if (line.isNotEmpty()) Text(line, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            navigationIcon = {
                if (showMenuButton) IconButton(onClick = onMenu) {
                    Icon(IconVisuals.menu(), contentDescription = tr("Menu"))
                }
            },
            windowInsets = WindowInsets(0, 0, 0, 0),
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
        )

        // One dial per metric, in a fixed order: GPU, VRAM, RAM, temperature, power, fans, disk.
        val s = stats.value ?: PcMonitor()
        // Each entry takes the card's modifier, so the grid decides each dial's width.
        val dials = listOf<@Composable (Modifier) -> Unit>(
            { m -> val u = s.gpuUtil; Dial(u?.let { (it / 100).toFloat() }, if (u != null) "${u.toInt()}%" else "—", tr("GPU"), modifier = m) },
            { m -> val u = s.vramUsed; val t = s.vramTotal
                // For example, 12.3 of 24 GB gives 0.5125, shown as "51%" with "12.3 / 24.0 GB"
                // below.
                Dial(percentFraction(u, t), percentText(percentFraction(u, t)),
                     tr(if (s.unified) "Unified memory" else "VRAM"),
                     if (u != null && t != null) "${gb(u)} / ${gb(t)} GB" else "", modifier = m) },
            { m -> val u = s.ramUsed; val t = s.ramTotal
                Dial(percentFraction(u, t), percentText(percentFraction(u, t)),
                     tr("RAM"),
                     if (u != null && t != null) "${gb(u)} / ${gb(t)} GB" else "", modifier = m) },
            { m -> val v = s.temp; Dial(v?.let { (it / 100).toFloat() }, if (v != null) "${v.toInt()}°C" else "—", tr("GPU temperature"), modifier = m) },
            { m -> val u = s.power; val t = s.powerLimit
                // The needle appears only when the limit is known. For example, 250 W of 350 W
                // gives 0.71. The watt reading shows even without a limit.
                Dial(percentFraction(u, t), if (u != null) "${u.toInt()} W" else "—",
                     tr("GPU power"), if (t != null) "${tr("of")} ${t.toInt()} W" else "", modifier = m) },
            { m -> val v = s.fan; Dial(v?.let { (it / 100).toFloat() }, if (v != null) "${v.toInt()}%" else "—", tr("GPU fans"), modifier = m) },
            { m -> val u = s.diskUsed; val t = s.diskTotal
                Dial(percentFraction(u, t), percentText(percentFraction(u, t)),
                     tr("Disk"),
                     if (u != null && t != null) "${gb(u)} / ${gb(t)} GB" else "", modifier = m) },
        )

        // Cards in rows of 2 to 5, one column per 170 dp of available width.
        BoxWithConstraints(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // At 600 dp of width this gives 3 columns (600 / 170 = 3.5, truncated). At 300 dp it
            // gives 1, which is raised to 2, and at 1000 dp it gives 5.
            val columns = (maxWidth / 170.dp).toInt().coerceIn(2, 5)
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // With 7 dials and 3 columns, the rows hold 3, 3 and 1 cards.
                dials.chunked(columns).forEach { rowDials ->
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        rowDials.forEach { dial ->
                            Box(
                                Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(Appearance.card).padding(12.dp),
                                contentAlignment = Alignment.TopStart,
                            ) { dial(Modifier.fillMaxWidth()) }
                        }
                        // pad a short final row so its cards keep the same width as full rows
                        repeat(columns - rowDials.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/** used/total as a dial fraction, or null when either is missing or the total isn't positive. */
private fun percentFraction(used: Double?, total: Double?): Float? =
    if (used != null && total != null && total > 0) (used / total).toFloat() else null

/** The dial's reading as a whole-number percentage, or "—" when there's no fraction. */
private fun percentText(f: Float?): String = if (f != null) "${(f * 100).toInt()}%" else "—"
