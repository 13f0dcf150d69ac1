/*
 * Supplies a lifecycle and a saved-state registry, so views that need these owners can run without
 * an activity. Something outside this class moves the lifecycle through its states.
 */
package com.pelvavex.xiangdu.ui.voice

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner

// Standalone lifecycle and saved-state owner for views hosted outside an activity.
internal class MascotViewOwner : LifecycleOwner, SavedStateRegistryOwner {
    /**
     * This is public so the host can advance lifecycle states, since nothing here moves it past
     * INITIALIZED.
     */
    val registry = LifecycleRegistry(this)
    private val controller = SavedStateRegistryController.create(this)

    init {
        controller.performAttach()
        // Attach must precede restore, and both run while the lifecycle is still INITIALIZED. A
        // null bundle starts with empty saved state.
        controller.performRestore(null)
    }

    override val lifecycle: Lifecycle
        get() = registry

    override val savedStateRegistry: SavedStateRegistry
        get() = controller.savedStateRegistry
}
