package com.example.localdelivery

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.AnnotatedString
import com.example.localdelivery.data.CloudflareRuntime
import com.google.firebase.FirebaseApp
import java.time.Duration
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screens of the activities a test starts, through their semantics. */
object ScreenDriver {
    private val roots = mutableListOf<ViewRootForTest>()

    /** Fresh app state for each test: no runtime from an earlier test, this device id, Firebase cleared. */
    fun reset(endpoint: String, deviceId: String = "device-a") {
        FirebaseApp.clearInstancesForTest()
        for (name in listOf("client", "sessions", "context")) {
            CloudflareRuntime::class.java.getDeclaredField(name).apply { isAccessible = true }.set(CloudflareRuntime, null)
        }
        System.setProperty("hgo.endpoint", endpoint)
        setDevice(deviceId)
        roots.clear()
        ViewRootForTest.onViewCreatedCallback = { root -> synchronized(roots) { roots += root } }
    }

    fun setDevice(deviceId: String) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, deviceId)
    }

    fun idle(millis: Long = 100) {
        repeat((millis / 20).toInt().coerceAtLeast(1)) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)) }
    }

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) { all += node; node.children.forEach(::walk) }
        synchronized(roots) { roots.toList() }.filter { (it as View).isAttachedToWindow }.forEach { root ->
            root.measureAndLayoutForTest()
            walk(root.semanticsOwner.rootSemanticsNode)
        }
        return all
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)).joinToString(" ")

    /** Every text on screen, Compose and plain views, in tree order. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotBlank() }

    fun viewTexts(view: View): List<String> = when (view) {
        is android.widget.TextView -> listOf(view.text.toString(), view.hint?.toString().orEmpty())
        is ViewGroup -> (0 until view.childCount).flatMap { viewTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun shows(text: String): Boolean = texts().any { text in it }

    /** Polls (idling the main looper) until the text shows; HTTP work runs on other threads. */
    fun waitFor(text: String, timeoutMillis: Long = 8_000) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!shows(text)) {
            check(System.currentTimeMillis() < end) { "\"$text\" never showed; screen: ${texts()}" }
            idle(40); Thread.sleep(15)
        }
    }

    fun waitUntil(what: String, timeoutMillis: Long = 8_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "$what never happened; screen: ${texts()}" }
            idle(40); Thread.sleep(15)
        }
    }

    private fun find(text: String, exact: Boolean, test: (SemanticsNode) -> Boolean): SemanticsNode {
        val found = nodes().filter { test(it) && if (exact) it.text() == text else text in it.text() }
        return found.lastOrNull() ?: error("no node for \"$text\"; screen: ${texts()}")
    }

    fun click(text: String, exact: Boolean = false) {
        val node = find(text, exact) { it.config.getOrNull(SemanticsActions.OnClick) != null }
        check(node.config.getOrNull(SemanticsProperties.Disabled) == null) { "\"$text\" is disabled" }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun enabled(text: String): Boolean =
        find(text, false) { it.config.getOrNull(SemanticsActions.OnClick) != null }.config.getOrNull(SemanticsProperties.Disabled) == null

    /** Types into the text field whose label holds [label]. */
    fun type(label: String, value: String) {
        find(label, false) { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Ticks the checkbox at [index] among the checkboxes on screen, in tree order. */
    fun tick(index: Int) {
        val box = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[index]
        if (box.config[SemanticsProperties.ToggleableState] != ToggleableState.On) box.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
