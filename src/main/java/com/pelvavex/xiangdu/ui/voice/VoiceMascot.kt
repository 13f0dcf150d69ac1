/*
 * Draws the voice mascot in a fixed-size box: a ground shadow, a body image that crossfades by
 * state, and props that depend on the state (side waves while listening, dots while processing, a
 * sparkle on success). The body's graphics layer combines two poses. A looping pose from an
 * infinite transition covers Idle, Listening and Processing, and a one-shot transient pose covers
 * Success and Error, driven by an Animatable that runs from 0 to 1. Motion turns off when
 * reducedMotion is set or the scope's MotionDurationScale is zero; then default poses and
 * zero-length fades are used. Every size comes from the box constraints.
 */
package com.pelvavex.xiangdu.ui.voice

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.MotionDurationScale
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.pelvavex.xiangdu.R

/**
 * Mascot renderer for every [VoiceMascotState].
 */
@Composable
fun VoiceMascot(
    state: VoiceMascotState,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    reducedMotion: Boolean = false,
) {
    val scope = rememberCoroutineScope()
    // The scale factor comes from the remembered scope's coroutine context and defaults to 1 when
    // that context has no MotionDurationScale, so only an explicit 0 turns motion off here.
    val motionScale = scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
    val motionEnabled = !reducedMotion && motionScale > 0f
    // Success and Error get the default loop pose, so their movement comes only from the transient
    // pose.
    val loop = if (motionEnabled && state in setOf(
            VoiceMascotState.Idle,
            VoiceMascotState.Listening,
            VoiceMascotState.Processing,
        )) {
        mascotLoop(state)
    } else {
        MascotLoopPose()
    }
    // Keyed on state and motionEnabled, so each entry into Success or Error with motion gets a
    // fresh Animatable at 0. Every other case starts at 1, already settled.
    val transientProgress = remember(state, motionEnabled) {
        Animatable(if (motionEnabled && (state == VoiceMascotState.Success || state == VoiceMascotState.Error)) 0f else 1f)
    }
    // Restarts on the same keys as the Animatable above, so a state change cancels a running
    // sweep. Success sweeps linearly over 650 ms and Error over 300 ms.
    LaunchedEffect(state, motionEnabled) {
        if (motionEnabled && (state == VoiceMascotState.Success || state == VoiceMascotState.Error)) {
            transientProgress.animateTo(
                1f,
                tween(
                    durationMillis = if (state == VoiceMascotState.Success) 650 else 300,
                    easing = LinearEasing,
                ),
            )
        }
    }
    // Reading transientProgress.value here recomposes on every animation frame, so the pose
    // follows the progress.
    val transient = if (motionEnabled) {
        mascotTransientPose(state, transientProgress.value)
    } else {
        MascotTransientPose()
    }

    val density = LocalDensity.current
    // The box is 280x232 dp, or 180x88 dp when compact. The accessibility state description is the
    // enum name, and tests find the box by its tag.
    BoxWithConstraints(
        modifier = modifier
            .size(width = if (compact) 180.dp else 280.dp, height = if (compact) 88.dp else 232.dp)
            .testTag("voice-mascot")
            .semantics { stateDescription = state.name },
        contentAlignment = Alignment.Center,
    ) {
        val availableWidth = maxWidth
        val availableHeight = maxHeight
        // The mascot size is the smallest of three limits: the height minus 10 dp, the width over
        // 1.9, and 180 dp. For 280x232 that is min(222, 147.4, 180) = 147.4 dp; compact gives
        // min(78, 94.7, 180) = 78 dp. The lower bound stops a box under 10 dp tall from going
        // negative.
        val mascotSize = minOf(availableHeight - 10.dp, availableWidth / 1.9f, 180.dp)
            .coerceAtLeast(0.dp)
        // The shadow is 90% of the mascot's width, and the wave props are 34%.
        val shadowSize = mascotSize * 0.9f
        val propSize = mascotSize * 0.34f

        // The shadow sits 0.44 mascot sizes below centre and is a quarter as tall as it is wide.
        // The loop pose squeezes it horizontally and fades it as the mascot rises.
        Image(
            painter = painterResource(R.drawable.mascot_shadow),
            contentDescription = null,
            modifier = Modifier
                .offset(y = mascotSize * 0.44f)
                .size(width = shadowSize, height = shadowSize * 0.25f)
                .graphicsLayer {
                    scaleX = loop.shadowScale
                    alpha = loop.shadowAlpha
                },
            contentScale = ContentScale.Fit,
        )

        // The transform sits on the Crossfade container, so the outgoing and incoming body images
        // share one pose during the 160 ms fade (instant without motion).
        Crossfade(
            targetState = state,
            modifier = Modifier
                .size(mascotSize)
                .graphicsLayer {
                    scaleX = loop.scale * transient.scale
                    scaleY = loop.scale * transient.scale
                    // Only the transient pose moves the body horizontally; the loop pose adds no x
                    // offset.
                    translationX = with(density) { transient.xDp.dp.toPx() }
                    // Vertical offsets from both poses are summed in dp and then turned into
                    // pixels with the density read outside the layer block.
                    translationY = with(density) { (loop.yDp + transient.yDp).dp.toPx() }
                    rotationZ = loop.rotation
                },
            animationSpec = tween(if (motionEnabled) 160 else 0),
            label = "mascot-pose",
        ) { shown ->
            Image(
                painter = painterResource(mascotBodyResource(shown)),
                contentDescription = null,
                modifier = Modifier.size(mascotSize),
                contentScale = ContentScale.Fit,
            )
        }

        // The left wave sits 0.66 mascot sizes left of centre and slightly up. It fades in over
        // 160 ms and out over 90 ms, so it leaves faster than it arrives.
        AnimatedVisibility(
            visible = state == VoiceMascotState.Listening,
            modifier = Modifier.offset(x = -mascotSize * 0.66f, y = -mascotSize * 0.12f),
            enter = fadeIn(tween(if (motionEnabled) 160 else 0)),
            exit = fadeOut(tween(if (motionEnabled) 90 else 0)),
        ) {
            MascotWave(
                resId = R.drawable.mascot_wave_left,
                size = propSize,
                phase = loop.leftWave,
            )
        }
        // This mirrors the left wave but uses rightWave, which lags 120 ms behind.
        AnimatedVisibility(
            visible = state == VoiceMascotState.Listening,
            modifier = Modifier.offset(x = mascotSize * 0.66f, y = -mascotSize * 0.12f),
            enter = fadeIn(tween(if (motionEnabled) 160 else 0)),
            exit = fadeOut(tween(if (motionEnabled) 90 else 0)),
        ) {
            MascotWave(
                resId = R.drawable.mascot_wave_right,
                size = propSize,
                phase = loop.rightWave,
            )
        }

        // The dots sit above and to the right of the head and appear only while processing.
        AnimatedVisibility(
            visible = state == VoiceMascotState.Processing,
            modifier = Modifier.offset(x = mascotSize * 0.6f, y = -mascotSize * 0.45f),
            enter = fadeIn(tween(if (motionEnabled) 160 else 0)),
            exit = fadeOut(tween(if (motionEnabled) 90 else 0)),
        ) {
            Image(
                painter = painterResource(R.drawable.mascot_processing_dots),
                contentDescription = null,
                modifier = Modifier
                    .size(mascotSize * 0.4f)
                    .graphicsLayer {
                        translationY = with(density) { loop.dotsYDp.dp.toPx() }
                        alpha = loop.dotsAlpha
                        scaleX = loop.dotsScale
                        scaleY = loop.dotsScale
                    },
                contentScale = ContentScale.Fit,
            )
        }
        // A plain if rather than AnimatedVisibility, so the sparkle appears and vanishes with no
        // fade. Its own fade comes from the transient pose.
        if (state == VoiceMascotState.Success && motionEnabled) {
            Image(
                painter = painterResource(R.drawable.mascot_success_sparkle),
                contentDescription = null,
                modifier = Modifier
                    .offset(x = mascotSize * 0.6f, y = -mascotSize * 0.35f)
                    .size(mascotSize * 0.3f)
                    .graphicsLayer {
                        alpha = transient.sparkleAlpha
                        scaleX = transient.sparkleScale
                        scaleY = transient.sparkleScale
                    },
                contentScale = ContentScale.Fit,
            )
        }
    }
}

/**
 * Error has no body artwork of its own and reuses the idle image, so only the transient pose sets
 * it apart.
 */
@DrawableRes
fun mascotBodyResource(state: VoiceMascotState): Int = when (state) {
    VoiceMascotState.Idle -> R.drawable.mascot_idle
    VoiceMascotState.Listening -> R.drawable.mascot_listening
    VoiceMascotState.Processing -> R.drawable.mascot_processing
    VoiceMascotState.Success -> R.drawable.mascot_success
    VoiceMascotState.Error -> R.drawable.mascot_idle
}

@Composable
private fun mascotLoop(state: VoiceMascotState): MascotLoopPose {
    val transition = rememberInfiniteTransition(label = "mascot-${state.name}")
    // Each state gets a different breath period so the rhythm feels distinct.
    val breathDuration = when (state) {
        VoiceMascotState.Listening -> 2600
        VoiceMascotState.Processing -> 3100
        else -> 2900
    }
    // Both initial and target values are 0 because the keyframes shape a triangle that goes 0,
    // then 1 at the midpoint, then back to 0. For Listening it peaks at 1300 ms of 2600.
    val breath by transition.animateFloat(
        initialValue = 0f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = breathDuration
                0f at 0
                1f at breathDuration / 2
                0f at breathDuration
            },
        ),
        label = "breath",
    )
    // The float period differs from the breath period, so the scale and the rise drift in and out
    // of phase.
    val floatDuration = if (state == VoiceMascotState.Listening) 3100 else 3300
    val float by transition.animateFloat(
        initialValue = 0f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = floatDuration
                0f at 0
                1f at floatDuration / 2
                0f at floatDuration
            },
        ),
        label = "float",
    )
    // Listening grows up to 2%, rises 2 dp and tilts from -1 to +1 degrees with float. Processing
    // only breathes 1% and stays level. Idle breathes 1.5% and rises 2 dp. In every state the
    // shadow shrinks to 0.96 and fades from 0.18 to 0.13 alpha as float reaches 1.
    val selfPaced = when (state) {
        VoiceMascotState.Listening -> MascotLoopPose(
            scale = 1f + 0.02f * breath,
            yDp = -2f * float,
            shadowScale = 1f - 0.04f * float,
            shadowAlpha = 0.18f - 0.05f * float,
            rotation = -1f + 2f * float,
        )
        VoiceMascotState.Processing -> MascotLoopPose(
            scale = 1f + 0.01f * breath,
            yDp = 0f,
            shadowScale = 1f - 0.04f * float,
            shadowAlpha = 0.18f - 0.05f * float,
            rotation = 0f,
        )
        else -> MascotLoopPose(
            scale = 1f + 0.015f * breath,
            yDp = -2f * float,
            shadowScale = 1f - 0.04f * float,
            shadowAlpha = 0.18f - 0.05f * float,
            rotation = 0f,
        )
    }

    if (state == VoiceMascotState.Listening) {
        // Each wave pulse lasts 920 ms, rising for 460 ms and falling for 460 ms.
        val wave = keyframes<Float> {
            durationMillis = 920
            0f at 0
            1f at 460
            0f at 920
        }
        val leftWave by transition.animateFloat(
            initialValue = 0f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(wave),
            label = "left-wave",
        )
        // This uses the same spec as the left wave, started 120 ms later, so the two waves pulse
        // alternately rather than together.
        val rightWave by transition.animateFloat(
            initialValue = 0f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(wave, initialStartOffset = StartOffset(120)),
            label = "right-wave",
        )
        // The waves are added to the self-paced pose; the remaining fields keep their defaults.
        return selfPaced.copy(leftWave = leftWave, rightWave = rightWave)
    }
    if (state == VoiceMascotState.Processing) {
        // This runs from 0 to 1 over 850 ms and then reverses, giving a 1700 ms cycle. At 0 the
        // dots are 2.5 dp up, at alpha 0.35 and scale 0.94; at 1 they are 2.5 dp down, at 0.85 and
        // 1.04.
        val dots by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(850),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "dots",
        )
        return selfPaced.copy(
            dotsYDp = -2.5f + 5f * dots,
            dotsAlpha = 0.35f + 0.5f * dots,
            dotsScale = 0.94f + 0.1f * dots,
        )
    }
    // Idle gets the self-paced pose with default wave and dot fields.
    return selfPaced
}

@Composable
private fun MascotWave(
    @DrawableRes resId: Int,
    size: Dp,
    phase: Float,
) {
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .graphicsLayer {
                // At phase 0 the wave is at scale 0.92 and alpha 0.28; at phase 1 it is at 1.07
                // and 0.75.
                val amount = 0.92f + 0.15f * phase
                scaleX = amount
                scaleY = amount
                alpha = 0.28f + 0.47f * phase
            },
        contentScale = ContentScale.Fit,
    )
}
