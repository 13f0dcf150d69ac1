/*
 * Hosts a Compose mascot inside a classic view hierarchy and ties its composition to window
 * attachment and visibility. On attach it installs its own lifecycle and saved-state owner on the
 * view tree, takes a parent composition context or builds a window recomposer bound to that owner,
 * and adds a full-size ComposeView. On detach it tears all of that down. Every visibility callback
 * funnels into one routine, which sets the owner to RESUMED and composes when the view is shown in
 * a visible window, and otherwise disposes the composition and drops the owner to CREATED.
 */
package com.pelvavex.xiangdu.ui.voice

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.findViewTreeCompositionContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner

/**
 * Compose mascot host whose content is composed only while the view is shown and its window is visible.
 */
class VoiceMascotHostView(
    context: Context,
    private val compact: Boolean = true,
    private val reducedMotion: Boolean = false,
    private val presentationScale: Float = 1f,
) : FrameLayout(context) {
    /**
     * This is snapshot state read inside setContent, so assigning a new value through render
     * recomposes the live mascot.
     */
    var mascotState: VoiceMascotState by mutableStateOf(VoiceMascotState.Idle)
        private set

    private var composeView: ComposeView? = null
    private var uiOwner: MascotViewOwner? = null
    /**
     * This is also snapshot state, and the content lambda composes nothing while it is false.
     */
    private var contentVisible by mutableStateOf(false)

    internal val hasMascotComposition: Boolean
        get() = composeView?.hasComposition == true

    internal val isMascotContentVisible: Boolean
        get() = contentVisible

    init {
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        clipChildren = false
        clipToPadding = false
    }

    /**
     * Returns false for every touch, so neither this view nor its children consume input, and
     * events go on to other views.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false

    fun render(state: VoiceMascotState) {
        mascotState = state
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A new owner is made on each attach, and onDetachedFromWindow destroys and clears it.
        val owner = MascotViewOwner()
        uiOwner = owner
        setViewTreeLifecycleOwner(owner)
        setViewTreeSavedStateRegistryOwner(owner)
        // Uses a composition context inherited from an ancestor when one exists; otherwise it
        // falls back to a recomposer driven by this owner's lifecycle.
        val compositionContext = findViewTreeCompositionContext()
            ?: createLifecycleAwareWindowRecomposer(lifecycle = owner.lifecycle)
        // Puts the owner in a created but not resumed state before updateVisibility sets the real
        // state.
        owner.registry.currentState = Lifecycle.State.CREATED
        // Runs before composeView exists, so it only sets the flag and the lifecycle state; the
        // second call below then creates the composition if the view is visible.
        updateVisibility()
        val view = ComposeView(context).apply {
            setParentCompositionContext(compositionContext)
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnDetachedFromWindowOrReleasedFromPool,
            )
            setContent {
                if (contentVisible) {
                    // Keyed on the host so the graphicsLayer block is allocated once per host
                    // rather than on each recomposition; by default the scale is applied around
                    // the layer's center.
                    val pivotScale = remember<GraphicsLayerScope.() -> Unit>(this@VoiceMascotHostView) {
                        {
                            scaleX = presentationScale
                            scaleY = presentationScale
                        }
                    }
                    VoiceMascot(
                        state = mascotState,
                        modifier = Modifier.fillMaxSize().graphicsLayer(pivotScale),
                        compact = compact,
                        reducedMotion = reducedMotion,
                    )
                }
            }
        }
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        composeView = view
        updateVisibility()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // uiOwner is null while detached, so callbacks that arrive before attach or after detach
        // are ignored.
        if (uiOwner != null) updateVisibility()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (uiOwner != null) updateVisibility()
    }

    override fun onDetachedFromWindow() {
        // Cleared first so that nothing recomposes with visible content while the owner is being
        // destroyed.
        contentVisible = false
        uiOwner?.registry?.currentState = Lifecycle.State.DESTROYED
        uiOwner = null
        composeView?.disposeComposition()
        composeView?.let(::removeView)
        composeView = null
        setViewTreeLifecycleOwner(null)
        setViewTreeSavedStateRegistryOwner(null)
        super.onDetachedFromWindow()
    }

    private fun updateVisibility() {
        val owner = uiOwner ?: return
        // isShown needs this view and every ancestor to be visible and attached, and the window
        // check covers a hidden window.
        contentVisible = isShown && windowVisibility == View.VISIBLE
        // Disposing before lowering the lifecycle, and composing only after raising it, keeps a
        // composition alive only while the owner is RESUMED.
        if (!contentVisible) composeView?.disposeComposition()
        owner.registry.currentState = if (contentVisible) Lifecycle.State.RESUMED else Lifecycle.State.CREATED
        if (contentVisible) composeView?.createComposition()
    }
}
