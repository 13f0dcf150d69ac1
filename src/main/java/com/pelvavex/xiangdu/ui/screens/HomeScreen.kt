/*
 * Renders the home screen: a header, an optional input-method notice, a mascot hero, a title and
 * subtitle, two voice action cards and a hint, plus a dialog for trying dictation or the assistant
 * outside the keyboard. HomeScreen holds which trial mode is open; tapping a card sets it, which
 * shows HomeVoiceTrial, and closing the dialog or taking a recovery action calls the close
 * callback and clears it. Before laying out, HomeContent measures its texts with a TextMeasurer to
 * choose side-by-side or stacked cards and a desired height, which homeHeroLayout turns into
 * spacer sizes. The dialog reads state.sessionState to pick its message and buttons, so the
 * caller's session state drives it after start.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.session.DictationErrorMapper
import com.pelvavex.xiangdu.session.DictationState
import com.pelvavex.xiangdu.session.SessionMode
import com.pelvavex.xiangdu.ui.theme.HomeTokens
import com.pelvavex.xiangdu.ui.theme.xiangduError
import com.pelvavex.xiangdu.ui.voice.VoiceMascot
import com.pelvavex.xiangdu.ui.voice.VoiceMascotState
import com.pelvavex.xiangdu.viewmodel.AppShellState
import com.pelvavex.xiangdu.viewmodel.HomeState

@Composable
fun HomeScreen(
    shell: AppShellState,
    state: HomeState,
    onPracticeTextChange: (String) -> Unit,
    onIndependentDictation: () -> Unit,
    onStopIndependentDictation: () -> Unit = {},
    onCloseIndependentDictation: () -> Unit = {},
    onCopyIndependentResult: (String) -> Unit = {},
    onEnableIme: () -> Unit = {},
    onSelectIme: () -> Unit = {},
    onIndependentAssistant: () -> Unit = {},
    reducedMotion: Boolean = false,
    onRecoveryAction: (DictationErrorMapper.RecoveryAction) -> Unit = {}
) {
    // Null means no trial dialog is shown; a non-null value is the mode the open dialog runs in.
    // It is remembered per composition, so it resets to null when the screen is recreated.
    val mode = remember { mutableStateOf<SessionMode?>(null) }

    // Keyed on Unit, so the effect runs once and its onDispose calls the close callback from the
    // first composition when the screen leaves composition. This stops a running trial when the
    // user navigates away.
    DisposableEffect(Unit) {
        onDispose(onCloseIndependentDictation)
    }

    HomeContent(
        state = state,
        reducedMotion = reducedMotion,
        onEnableIme = onEnableIme,
        onSelectIme = onSelectIme,
        onDictation = { mode.value = SessionMode.DICTATION },
        onAssistant = { mode.value = SessionMode.ASSISTANT }
    )

    // The dialog exists only while a mode is set; its start callback is chosen by mode, so a
    // single dialog serves both the assistant and dictation trials.
    mode.value?.let { sessionMode ->
        HomeVoiceTrial(
            state = state,
            mode = sessionMode,
            onStart = if (sessionMode == SessionMode.ASSISTANT) {
                onIndependentAssistant
            } else {
                onIndependentDictation
            },
            onStop = onStopIndependentDictation,
            onClose = {
                onCloseIndependentDictation()
                mode.value = null
            },
            onCopy = onCopyIndependentResult,
            onRecoveryAction = {
                onCloseIndependentDictation()
                mode.value = null
                onRecoveryAction(it)
            }
        )
    }
}

/**
 * Builds the scrolling home layout. Text heights are measured up front, so spacing and card
 * arrangement adapt to the window before anything is placed.
 */
@Composable
private fun HomeContent(
    state: HomeState,
    reducedMotion: Boolean,
    onEnableIme: () -> Unit,
    onSelectIme: () -> Unit,
    onDictation: () -> Unit,
    onAssistant: () -> Unit
) {
    // These styles are used both to measure text and to draw it, so a change here changes the
    // computed layout as well.
    val titleStyle = TextStyle(
        color = HomeTokens.ink,
        fontSize = 28.sp,
        lineHeight = 38.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center
    )
    val bodyStyle = TextStyle(
        color = HomeTokens.secondary,
        fontSize = 16.sp,
        lineHeight = 24.sp,
        textAlign = TextAlign.Center
    )
    val actionTitleStyle = TextStyle(
        fontSize = 17.sp,
        lineHeight = 24.sp,
        fontWeight = FontWeight.SemiBold
    )
    val actionDetailStyle = TextStyle(
        fontSize = 14.sp,
        lineHeight = 20.sp
    )
    val hintStyle = TextStyle(
        color = HomeTokens.secondary,
        fontSize = 13.sp,
        lineHeight = 20.sp,
        textAlign = TextAlign.Center
    )
    val taglineStyle = TextStyle(
        color = HomeTokens.secondary,
        fontSize = 15.sp,
        lineHeight = 22.sp
    )

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(HomeTokens.canvas)
    ) {
        // 44dp is the 22dp horizontal padding on each side of the scrolling column. For example, a
        // 360dp window gives 316dp of content width; the floor keeps widths positive on very
        // narrow windows.
        val contentWidth = (maxWidth - 44.dp).coerceAtLeast(1.dp)
        // The width in pixels used for the full-width texts; it is at least 1 so the measuring
        // constraints always have a positive maximum width.
        val measureWidth = with(density) { contentWidth.roundToPx() }.coerceAtLeast(1)
        // Measures text at a fixed pixel width. The inner coercion keeps maxWidth at 1 or more
        // even if a caller passes 0 or a negative width.
        fun measure(text: String, style: TextStyle, width: Int) = textMeasurer.measure(
            text = text,
            style = style,
            constraints = Constraints(maxWidth = width.coerceAtLeast(1))
        )
        // Measures a full-width text and converts its pixel height to dp by dividing by the
        // density; for example, 96px at density 3 gives 32dp.
        fun heightDp(text: String, style: TextStyle) = measure(text, style, measureWidth).size.height.toFloat() / density.density
        val horizontalGap = 12.dp
        // The text width inside one of two side-by-side cards: half the width left after the 12dp
        // gap, minus 32dp of card padding. With 316dp of content this is (316 − 12) / 2 − 32 =
        // 120dp.
        val cardTextWidth = with(density) {
            ((contentWidth - horizontalGap) / 2 - 32.dp).roundToPx()
        }.coerceAtLeast(1)
        // The text width inside a stacked full-width card, used when the side-by-side test fails;
        // with 316dp of content it is 248dp.
        val verticalCardTextWidth = with(density) {
            (contentWidth - 68.dp).roundToPx()
        }.coerceAtLeast(1)
        // Cards sit side by side only if every title fits one line and every detail fits two.
        val horizontalFits = listOf(dictationAction, assistantAction).all { action ->
            val title = measure(action.title, actionTitleStyle, cardTextWidth)
            val detail = measure(action.detail, actionDetailStyle, cardTextWidth)
            title.lineCount == 1 &&
                    !title.hasVisualOverflow &&
                    detail.lineCount <= 2 &&
                    !detail.hasVisualOverflow
        }
        // The cards are measured at whichever width they will be drawn at, so heights match the
        // arrangement that was chosen.
        val cardWidthForMeasurement = if (horizontalFits) cardTextWidth else verticalCardTextWidth
        // Both cards get the height of the taller one. The added 6 matches the 6dp spacer between
        // title and detail inside HomeActionCard.
        val cardContentHeight = listOf(dictationAction, assistantAction).maxOf { action ->
            (measure(action.title, actionTitleStyle, cardWidthForMeasurement).size.height +
                    measure(action.detail, actionDetailStyle, cardWidthForMeasurement).size.height) /
                    density.density + 6f
        }
        // For side-by-side cards, 32 is the 16dp padding top and bottom, 24 the icon and 12 the
        // spacer below it, all matching HomeActionCard's column. Stacked cards put the icon beside
        // the text, so only padding is added and the height floor is 94. For example, 50dp of
        // content gives 118 side by side, while stacked 82 is raised to 94.
        val desiredCardHeight = if (horizontalFits) {
            cardContentHeight + 32f + 24f + 12f
        } else {
            (cardContentHeight + 32f).coerceAtLeast(94f)
        }
        // Stacked cards take two card heights plus the 12dp gap between them; with 94dp cards that
        // is 200dp.
        val actionReserve = if (horizontalFits) desiredCardHeight else desiredCardHeight * 2f + 12f

        // Sums the heights of the parts that are not spacers so the layout helper knows how much
        // room the content needs. The 48 reserved while the input-method notice is shown matches
        // that notice's minimum height, and the 12 matches the spacer under the title. The
        // measured strings are the ones drawn below, so they have to change together.
        val desiredHeroHeight = 86f +
            heightDp("说得自然，写得恰好。", taglineStyle) +
            (if (state.inputMethodEnabled && state.inputMethodSelected) 0f else 48f) +
            heightDp("更聪明的交流，\n从这里开始", titleStyle) +
            12f +
            heightDp("打字、听写、语音助手，都可以更自然。", bodyStyle) +
            actionReserve +
            heightDp("在微信、浏览器、邮件和文档中，都可以直接使用响牍。", hintStyle)
        // Turns content width, window height and the desired height into the mascot size and the
        // four spacer heights used below, all in dp.
        val layout = homeHeroLayout(contentWidth.value, maxHeight.value, desiredHeroHeight)

        // The column scrolls, so content stays reachable even when it is taller than the window.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .testTag("home-v3-scroll")
                .padding(horizontal = 22.dp)
                .padding(top = 20.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Image(
                    painter = painterResource(R.drawable.xiangdu_wordmark),
                    contentDescription = "响牍",
                    modifier = Modifier
                        .height(38.dp)
                        .aspectRatio(2.4730077f),
                    contentScale = ContentScale.Fit
                )
                Text("说得自然，写得恰好。", style = taglineStyle)
            }
            // The notice shows unless the input method is both enabled and selected. When it is
            // enabled but not selected, the button goes to selection; otherwise it goes to
            // enabling.
            if (!state.inputMethodEnabled || !state.inputMethodSelected) {
                HomeImeNotice(
                    enabled = state.inputMethodEnabled,
                    onAction = if (state.inputMethodEnabled) onSelectIme else onEnableIme
                )
            }
            Spacer(Modifier.height(layout.beforeHero.dp))
            HomeMascotHero(layout.mascotSize, reducedMotion)
            Spacer(Modifier.height(layout.afterHero.dp))
            Text(
                text = HOME_TITLE,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("home-v3-title"),
                style = titleStyle
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = HOME_SUBTITLE,
                modifier = Modifier.fillMaxWidth(),
                style = bodyStyle
            )

            Spacer(Modifier.height(layout.beforeActions.dp))
            // The test tags differ between the row and the column, so tests can tell which
            // arrangement the measurement chose.
            if (horizontalFits) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("home-actions-row"),
                    horizontalArrangement = Arrangement.spacedBy(horizontalGap),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each card gets weight 1, so the two share the row width equally after the
                    // gap, which is what the cardTextWidth calculation assumes.
                    HomeActionCard(
                        action = dictationAction,
                        primary = true,
                        horizontal = true,
                        heightDp = desiredCardHeight,
                        titleStyle = actionTitleStyle,
                        detailStyle = actionDetailStyle,
                        modifier = Modifier.weight(1f),
                        onClick = onDictation
                    )
                    HomeActionCard(
                        action = assistantAction,
                        primary = false,
                        horizontal = true,
                        heightDp = desiredCardHeight,
                        titleStyle = actionTitleStyle,
                        detailStyle = actionDetailStyle,
                        modifier = Modifier.weight(1f),
                        onClick = onAssistant
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("home-actions-column"),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    HomeActionCard(
                        action = dictationAction,
                        primary = true,
                        horizontal = false,
                        heightDp = desiredCardHeight,
                        titleStyle = actionTitleStyle,
                        detailStyle = actionDetailStyle,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onDictation
                    )
                    HomeActionCard(
                        action = assistantAction,
                        primary = false,
                        horizontal = false,
                        heightDp = desiredCardHeight,
                        titleStyle = actionTitleStyle,
                        detailStyle = actionDetailStyle,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onAssistant
                    )
                }
            }

            Spacer(Modifier.height(layout.beforeHint.dp))
            Text(
                text = HOME_HINT,
                modifier = Modifier.fillMaxWidth(),
                style = hintStyle
            )
        }
    }
}

/**
 * Draws the mascot over two soft radial colour washes. The mascot is laid out at a fixed size and
 * scaled visually, so the height given to it comes from the box rather than from the mascot.
 */
@Composable
private fun HomeMascotHero(mascotSize: Float, reducedMotion: Boolean) {
    // The scale is the requested size divided by a fixed reference value, so the requested size
    // directly sets how large the mascot is drawn.
    val mascotScale = mascotSize / 147.36842f
    // The box height is the mascot size plus a fixed 36dp margin, which decides how much vertical
    // space the hero takes.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height((36f + mascotSize).dp)
            .testTag("home-v3-hero")
            .drawBehind {
                // A blue wash centred toward the upper right and fading to transparent at 65% of
                // the box width.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            HomeTokens.atmosphereBlue.copy(alpha = 0.60f),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.75f, size.height * 0.30f),
                        radius = size.width * 0.65f
                    )
                )
                // A three-stop violet-to-pink wash centred toward the lower left, drawn over the
                // blue one.
                drawRect(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            HomeTokens.atmosphereViolet.copy(alpha = 0.50f),
                            HomeTokens.atmospherePink.copy(alpha = 0.20f),
                            Color.Transparent
                        ),
                        center = Offset(size.width * 0.15f, size.height * 0.75f),
                        radius = size.width * 0.60f
                    )
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // graphicsLayer scaling changes only how the mascot is drawn, not its layout size, so the
        // mascot keeps its 280×232dp layout bounds inside the box.
        VoiceMascot(
            state = VoiceMascotState.Idle,
            modifier = Modifier
                .size(280.dp, 232.dp)
                .graphicsLayer {
                    scaleX = mascotScale
                    scaleY = mascotScale
                },
            false,
            reducedMotion
        )
    }
}

/**
 * Draws one action card at a height fixed by the caller. Its padding, icon size and spacers must
 * match the numbers HomeContent uses when it computes that height, or the text may be clipped or
 * leave gaps.
 */
@Composable
private fun HomeActionCard(
    action: HomeAction,
    primary: Boolean,
    horizontal: Boolean,
    heightDp: Float,
    titleStyle: TextStyle,
    detailStyle: TextStyle,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The primary card sits on the brand colour with white content; the other card uses the
    // assistant surface with ink and secondary colours.
    val iconColor = if (primary) Color.White else HomeTokens.ink
    val titleColor = iconColor
    val detailColor = if (primary) Color.White.copy(alpha = 0.86f) else HomeTokens.secondary
    Surface(
        modifier = modifier.height(heightDp.dp),
        shape = RoundedCornerShape(24.dp),
        color = if (primary) HomeTokens.brand else HomeTokens.assistantSurface,
        shadowElevation = 2.dp
    ) {
        // Clickable follows fillMaxSize but comes before the padding, so the whole card, padding
        // included, takes the tap with button semantics. The tag on this modifier is the one the
        // card's title and detail tags are built from.
        val contentModifier = Modifier
            .fillMaxSize()
            .clickable(
                role = Role.Button,
                onClick = onClick
            )
            .testTag(action.tag)
            .padding(16.dp)
        // The side-by-side layout stacks icon, title and detail vertically, which is why its
        // computed height includes the icon and the 12dp spacer.
        if (horizontal) {
            Column(
                modifier = contentModifier,
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.Center
            ) {
                HomeActionIcon(primary = primary, color = iconColor)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = action.title,
                    modifier = Modifier.testTag("${action.tag}-title"),
                    color = titleColor,
                    style = titleStyle
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = action.detail,
                    modifier = Modifier.testTag("${action.tag}-detail"),
                    color = detailColor,
                    style = detailStyle
                )
            }
        } else {
            // The stacked layout puts the icon beside a weighted text column. This matches the
            // 68dp subtracted for stacked text width: 32dp of padding, the 24dp icon and the 12dp
            // gap.
            Row(
                modifier = contentModifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                HomeActionIcon(primary = primary, color = iconColor)
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text(
                        text = action.title,
                        modifier = Modifier.testTag("${action.tag}-title"),
                        color = titleColor,
                        style = titleStyle
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = action.detail,
                        modifier = Modifier.testTag("${action.tag}-detail"),
                        color = detailColor,
                        style = detailStyle
                    )
                }
            }
        }
    }
}

/**
 * The primary card uses a drawable. The other card draws a 24dp outline icon with the given
 * colour, so it follows the card's ink colour.
 */
@Composable
private fun HomeActionIcon(primary: Boolean, color: Color) {
    if (primary) {
        Image(
            painter = painterResource(R.drawable.voice_spectrum_symbol),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            contentScale = ContentScale.Fit
        )
    } else {
        Canvas(
            modifier = Modifier.size(24.dp)
        ) {
            val stroke = Stroke(width = 1.7.dp.toPx())
            // The rounded box runs from x 2 to 22dp and from y 3 to 19dp, since its size is the
            // canvas minus 4dp wide and minus 8dp high.
            drawRoundRect(
                color = color,
                topLeft = Offset(2.dp.toPx(), 3.dp.toPx()),
                size = Size(size.width - 4.dp.toPx(), size.height - 8.dp.toPx()),
                cornerRadius = CornerRadius(6.dp.toPx()),
                style = stroke
            )
            // These two lines form a small tail that starts at the box's bottom edge (y 19dp),
            // drops to y 22dp and returns to the edge at x 10dp.
            drawLine(color, Offset(6.dp.toPx(), 19.dp.toPx()), Offset(6.dp.toPx(), 22.dp.toPx()), stroke.width)
            drawLine(color, Offset(6.dp.toPx(), 22.dp.toPx()), Offset(10.dp.toPx(), 19.dp.toPx()), stroke.width)
            // Two inner strokes at y 9dp and 13dp; the second is shorter.
            drawLine(color, Offset(7.dp.toPx(), 9.dp.toPx()), Offset(17.dp.toPx(), 9.dp.toPx()), stroke.width)
            drawLine(color, Offset(7.dp.toPx(), 13.dp.toPx()), Offset(14.dp.toPx(), 13.dp.toPx()), stroke.width)
        }
    }
}

/**
 * A one-line notice with a text button. The message and button label follow whether the input
 * method is already enabled, and the caller passes the matching action.
 */
@Composable
private fun HomeImeNotice(enabled: Boolean, onAction: () -> Unit) {
    // The 48dp minimum height is the amount HomeContent reserves for this notice in its
    // desired-height sum.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag("home-ime-notice"),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            if (enabled) "尚未选择响牍为当前输入法" else "尚未启用响牍输入法",
            modifier = Modifier.weight(1f),
            color = HomeTokens.secondary,
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
        TextButton(
            onClick = onAction,
            modifier = Modifier.testTag("home-ime-settings")
        ) {
            Text(if (enabled) "去切换" else "去启用", color = HomeTokens.brand, fontSize = 13.sp)
        }
    }
}

/**
 * HomeContent measures literal copies of these texts, so any edit here must be made there as well
 * or the layout will be sized for the old text.
 */
private const val HOME_TITLE = "更聪明的交流，\n从这里开始"
private const val HOME_SUBTITLE = "打字、听写、语音助手，都可以更自然。"
private const val HOME_HINT = "在微信、浏览器、邮件和文档中，都可以直接使用响牍。"

/**
 * The detail strings contain explicit line breaks, so each renders on two lines, within the
 * side-by-side limit of two detail lines.
 */
private val dictationAction = HomeAction(
    title = "语音输入",
    detail = "边说边写，\n自动整理",
    tag = "home-independent-dictation"
)

private val assistantAction = HomeAction(
    title = "语音助手",
    detail = "写作、总结、\n处理任务",
    tag = "home-independent-assistant"
)

/**
 * Shows the trial dialog. Its message and buttons come only from the current session state and
 * mode, so the caller must update state.sessionState as the session moves through its stages.
 */
@Composable
private fun HomeVoiceTrial(
    state: HomeState,
    mode: SessionMode,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onClose: () -> Unit,
    onCopy: (String) -> Unit,
    onRecoveryAction: (DictationErrorMapper.RecoveryAction) -> Unit
) {
    val session = state.sessionState
    val assistant = mode == SessionMode.ASSISTANT
    // Microphone permission and connecting are treated alike: no confirm button, and the close
    // button reads as a cancel.
    val permission = state.trialPermissionPending || session is DictationState.Connecting
    // While the session is finalising, processing or delivering, the dialog cannot be dismissed
    // and shows no buttons except a possible recovery one.
    val busy = session is DictationState.Finalizing ||
            session is DictationState.Processing ||
            session is DictationState.Delivering
    // A delivered result counts only if it belongs to this dialog's mode; in assistant mode, a
    // delivery that used the raw fallback is ignored, so the dialog falls through to its other
    // messages.
    val delivered = (session as? DictationState.Delivered)
        ?.takeIf { it.mode == mode && !(assistant && it.usedRawFallback) }
    // The assistant shows the delivered text. Dictation prefers state.independentResult and falls
    // back to the delivered text only when that is blank.
    val resultText = if (delivered == null) "" else {
        if (assistant) delivered.text else state.independentResult.ifBlank { delivered.text }
    }
    // Tapping outside or pressing back closes the dialog only when not busy.
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        title = { Text(if (assistant) "语音助手" else "试试语音输入") },
        text = {
            val text = when {
                // The when picks the first matching state. Permission wait comes first, then each
                // session stage; a dictation preview is shown only while listening in dictation
                // mode with non-blank text.
                state.trialPermissionPending -> "等待麦克风授权…"
                session is DictationState.Connecting -> "正在连接语音服务…"
                session is DictationState.Listening &&
                        !assistant && session.mode == SessionMode.DICTATION &&
                        session.preview.isNotBlank() -> "正在听…\n${session.preview}"
                session is DictationState.Listening -> "正在听…说完后点击结束。"
                session is DictationState.Finalizing -> "正在完成识别…"
                session is DictationState.Processing -> if (assistant) "语音助手正在处理…" else "正在整理…"
                session is DictationState.Delivering -> "正在生成结果…"
                // For a delivered result, any notice for its code is appended after a blank line,
                // with one fixed phrase in the notice swapped for another.
                delivered != null -> {
                    resultText + (DictationErrorMapper.deliveredNoticeFor(delivered.noticeCode)
                        ?.let { "\n\n" + it.replace("已插入原文", "已保留原文") } ?: "")
                }
                session is DictationState.Failed -> session.userMessage
                assistant -> "说出你想完成的任务，生成结果后可复制使用。"
                else -> "说一句话，结果将在这里显示，供你复制使用。"
            }
            Text(
                text,
                modifier = Modifier.testTag("home-trial-status"),
                color = if (session is DictationState.Failed) xiangduError else HomeTokens.ink
            )
        },
        confirmButton = {
            when {
                // Order matters: permission or busy shows nothing; listening shows stop; a
                // non-blank result shows copy; a failure shows its recovery label; otherwise
                // start. A delivery with a blank result falls through to the start button.
                permission || busy -> Unit
                session is DictationState.Listening -> TextButton(
                    onClick = onStop, modifier = Modifier.testTag("home-trial-stop")
                ) { Text("结束") }
                // Copying also closes the dialog, so a successful copy ends the trial.
                delivered != null && resultText.isNotBlank() -> TextButton(
                    onClick = {
                        onCopy(resultText)
                        onClose()
                    },
                    modifier = Modifier.testTag("home-trial-copy")
                ) { Text("复制") }
                session is DictationState.Failed -> {
                    // If the mapper gives no label for the action, no confirm button is shown for
                    // this failure.
                    val action = DictationErrorMapper.actionFor(session.code)
                    DictationErrorMapper.actionLabel(action)?.let { label ->
                        TextButton(
                            onClick = {
                                if (action == DictationErrorMapper.RecoveryAction.OPEN_ACCOUNT ||
                                    action == DictationErrorMapper.RecoveryAction.OPEN_MEMBERSHIP) {
                                    // Account and membership actions go to the caller, which from
                                    // HomeScreen first closes the trial; any other action restarts
                                    // the session in the current mode.
                                    onRecoveryAction(action)
                                } else {
                                    onStart()
                                }
                            },
                            modifier = Modifier.testTag("home-trial-start")
                        ) { Text(label) }
                    }
                }
                else -> TextButton(
                    onClick = onStart, modifier = Modifier.testTag("home-trial-start")
                ) { Text("开始") }
            }
        },
        dismissButton = {
            if (delivered != null && DictationErrorMapper.deliveredNoticeFor(delivered.noticeCode) != null) {
                // Shown only when the delivered notice exists. requireNotNull throws if noticeCode
                // is null, so a notice has to come with a code.
                TextButton(
                    onClick = { onRecoveryAction(DictationErrorMapper.actionFor(requireNotNull(delivered.noticeCode))) },
                    modifier = Modifier.testTag("home-trial-recovery")
                ) { Text("去处理") }
            }
            if (!busy) {
                // Hidden while busy, matching the blocked dismiss. Closing goes through
                // HomeScreen's handler, which stops the session and clears the mode.
                TextButton(onClick = onClose, modifier = Modifier.testTag("home-trial-close")) {
                    Text(if (permission || session is DictationState.Listening) "取消" else "关闭")
                }
            }
        }
    )
}
