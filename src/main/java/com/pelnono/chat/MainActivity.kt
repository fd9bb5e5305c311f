package com.pelnono.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

/** The app's one activity: restores the settings, starts the voice and the watcher, then shows the shell. */
class MainActivity : ComponentActivity() {
    /** The same instance that viewModel() hands the composables, since both use this activity's store. */
    internal val vm: ChatViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before anything reads the settings, so a reinstall picks up the backed-up ones.
        SettingsBackup.restoreQuietly(this)
        AppLanguage.load(this)
        PersonalHistory.load(this)
        Appearance.load(this)
        Speaker.init(this)
        ReplyWatcher.sync(this)
        setContent { MainActivityOnCreateContent(this)() }
    }

    override fun onResume() {
        super.onResume()
        vm.setResumed(true)
        Speaker.resumeFromBackground()
    }

    override fun onPause() {
        vm.setResumed(false)
        Speaker.pauseForBackground()
        super.onPause()
    }
}
