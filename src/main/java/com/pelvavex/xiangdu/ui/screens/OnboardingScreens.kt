/*
 * Draws two onboarding screens in Compose: a consent screen and an input-method setup screen. Both
 * render inside a shared backdrop. The backdrop measures the page, subtracts the status and
 * navigation bar insets into an OnboardingViewport, paints three radial glows, then hands the
 * viewport to the screen. Each screen places most elements by absolute top-centre offsets computed
 * from that viewport, not by stacking them in a column. Nothing here holds state: callers pass the
 * enabled and selected flags in and react to the callbacks.
 */
package com.pelvavex.xiangdu.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvavex.xiangdu.R
import com.pelvavex.xiangdu.ui.theme.OnboardingVisualTokens

/**
 * Consent screen. The symbol, heading and body text hang from fractions of the safe height. Only
 * the bottom group (agreement text, agree and decline buttons) is laid out as a column pinned
 * above the navigation bar. Tapping a document name calls onTerms or onPrivacy, and the two
 * buttons call onAgree and onDecline.
 */
@Composable
fun WelcomeConsentScreen(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
) {
    OnboardingBackdrop { viewport ->
        val spectrumTop = viewport.topInset + viewport.safeHeight * 0.290f
        val spectrumSize = 84.dp
        Image(
            painter = painterResource(R.drawable.voice_spectrum_symbol),
            contentDescription = "响牍声音图形",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = spectrumTop - spectrumSize / 2)
                .width(spectrumSize)
                .height(spectrumSize),
        )

        // The heading starts 46dp below the symbol's bottom edge; continuing the example, 227 + 42
        // + 46 = 315dp.
        val headingTop = spectrumTop + spectrumSize / 2 + 46.dp
        Text(
            text = "继续前，请先确认",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = headingTop)
                .fillMaxWidth(),
            color = OnboardingVisualTokens.ink,
            fontSize = 30.sp,
            lineHeight = 38.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )

        // The body is offset by headingTop plus 38dp, which equals the heading's 38sp lineHeight,
        // plus a 32dp gap. Its width is capped at 312dp so lines stay short on wide pages.
        Text(
            text = "语音会发送至云端完成识别与整理。词汇、片段和文字历史保存在本机；不会读取当前输入框内容。",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = headingTop + 38.dp + 32.dp)
                .width(minOf(viewport.pageWidth, 312.dp)),
            color = OnboardingVisualTokens.body,
            fontSize = 16.sp,
            lineHeight = 27.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
        )

        // This group is anchored to the bottom independently of the offsets above.
        // navigationBarsPadding comes before the 20dp padding, so the gap is measured from the top
        // of the navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 20.dp)
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The width is capped at 250dp. Together with the explicit newline in the string, this
            // keeps the agreement on a short first line followed by the two document names.
            ConsentAgreementText(
                onPrivacy = onPrivacy,
                onTerms = onTerms,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(minOf(viewport.pageWidth, 250.dp)),
            )
            // The order below (agreement text, 62dp gap, agree button, 22dp gap, decline button)
            // fixes how far the button pair sits above the bottom inset.
            Spacer(Modifier.height(62.dp))
            // The agree button leaves 30dp on each side, so it is 300dp wide on a 360dp page.
            // Every elevation is zero so it stays flat in all interaction states.
            Button(
                onClick = onAgree,
                modifier = Modifier
                    .width(viewport.pageWidth - 60.dp)
                    .height(60.dp)
                    .testTag("onboarding-consent-agree"),
                shape = RoundedCornerShape(32.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = OnboardingVisualTokens.brandBlue,
                    contentColor = Color.White,
                ),
                elevation = ButtonDefaults.buttonElevation(
                    defaultElevation = 0.dp,
                    pressedElevation = 0.dp,
                    focusedElevation = 0.dp,
                    hoveredElevation = 0.dp,
                    disabledElevation = 0.dp,
                ),
            ) {
                Text(
                    text = "同意并继续",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 26.sp,
                )
            }
            Spacer(Modifier.height(22.dp))
            // The decline button spans the full width with a fixed 48dp height, so its tap area is
            // wider than its text.
            TextButton(
                onClick = onDecline,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("onboarding-consent-decline"),
            ) {
                Text(
                    text = "暂不同意",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp,
                )
            }
        }
    }
}

/**
 * Builds the agreement sentence with the two document titles as tagged, styled spans. A tap's
 * character offset is then mapped back to a tag.
 */
@Composable
private fun ConsentAgreementText(
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val agreement = buildAnnotatedString {
        append("继续即表示你已阅读并同意\n")
        // The annotation is pushed before the styled span and popped after it, so the "terms"
        // range covers exactly 《用户协议》. A tap on the surrounding plain text finds no annotation and
        // does nothing.
        pushStringAnnotation(tag = "terms", annotation = "terms")
        withStyle(SpanStyle(color = OnboardingVisualTokens.brandBlue, fontWeight = FontWeight.Medium)) {
            append("《用户协议》")
        }
        pop()
        append("与")
        // Same pattern for 《隐私政策》. Its tag string must match the "privacy" branch in the when
        // below, or taps on it are ignored.
        pushStringAnnotation(tag = "privacy", annotation = "privacy")
        withStyle(SpanStyle(color = OnboardingVisualTokens.brandBlue, fontWeight = FontWeight.Medium)) {
            append("《隐私政策》")
        }
        pop()
        append("。")
    }
    ClickableText(
        text = agreement,
        modifier = modifier.testTag("onboarding-consent-agreement"),
        style = MaterialTheme.typography.bodyMedium.copy(
            color = OnboardingVisualTokens.secondary,
            fontSize = 14.sp,
            lineHeight = 24.sp,
            textAlign = TextAlign.Center,
        ),
        onClick = { offset ->
            // Route taps on the annotated document names to their handlers.
            agreement.getStringAnnotations(offset, offset).firstOrNull()?.let { annotation ->
                when (annotation.tag) {
                    "terms" -> onTerms()
                    "privacy" -> onPrivacy()
                }
            }
        },
    )
}

/**
 * Setup screen with the wordmark, a slogan and two step buttons. Step 1 calls onEnable and is
 * always reachable. Step 2 calls onSelect and becomes reachable only once imeEnabled is true. Each
 * step switches to a completed style when its flag is true.
 */
@Composable
fun EnableImeScreen(
    imeEnabled: Boolean,
    imeSelected: Boolean,
    onEnable: () -> Unit,
    onSelect: () -> Unit,
) {
    OnboardingBackdrop { viewport ->
        val logoWidth = minOf(viewport.pageWidth - 64.dp, 190.dp)
        val logoHeight = logoWidth * 389f / 962f
        // The logo centre sits 32.5% down the safe area, a little lower than the consent screen's
        // symbol at 29%.
        val contentTop = viewport.topInset + viewport.safeHeight * 0.325f
        Image(
            painter = painterResource(R.drawable.xiangdu_wordmark),
            contentDescription = "响牍",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = contentTop - logoHeight / 2)
                .width(logoWidth)
                .aspectRatio(962f / 389f),
        )

        // The slogan starts 30dp below the logo's bottom edge. It is limited to two ellipsized
        // lines so long text cannot push further down.
        val sloganTop = contentTop + logoHeight / 2 + 30.dp
        Text(
            text = "更聪明的交流，从这里开始",
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = sloganTop)
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            color = OnboardingVisualTokens.enableSloganInk,
            fontSize = 23.sp,
            lineHeight = 32.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Serif,
            letterSpacing = 0.3.sp,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // Pages narrower than 360dp get tighter padding, a narrower number column and a smaller
        // gap inside each step.
        val compactSteps = viewport.pageWidth < 360.dp
        val stepWidth = viewport.pageWidth - 64.dp
        // Both steps are positioned at 65% of the full page height, not the safe height, so this
        // position does not follow the status-bar inset the way the logo does.
        OnboardingStep(
            number = 1,
            label = "启用响牍输入法",
            complete = imeEnabled,
            enabled = true,
            compact = compactSteps,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = viewport.pageHeight * 0.65f)
                .width(stepWidth),
            onClick = onEnable,
        )
        // The second step sits one step height (64dp) plus a 16dp gap below the first. It is
        // passed enabled = imeEnabled, so it only turns clickable after step 1 completes.
        OnboardingStep(
            number = 2,
            label = "切换到响牍输入法",
            complete = imeSelected,
            enabled = imeEnabled,
            compact = compactSteps,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = viewport.pageHeight * 0.65f + 64.dp + 16.dp)
                .width(stepWidth),
            onClick = onSelect,
        )
    }
}

/**
 * One pill-shaped step with three looks. It is current (blue, clickable, with a chevron) when
 * enabled and not complete, completed when complete, and otherwise disabled. A step that is
 * complete but not enabled still shows the completed look.
 */
@Composable
private fun OnboardingStep(
    number: Int,
    label: String,
    complete: Boolean,
    enabled: Boolean,
    compact: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Only the step that is reachable and not yet done is clickable.
    val current = enabled && !complete
    // current is checked first, but it already excludes complete, so the else branch only covers
    // steps that are neither reachable nor done.
    val contentColor = when {
        current -> Color.White
        complete -> OnboardingVisualTokens.completedInk
        else -> OnboardingVisualTokens.disabledInk
    }
    val containerColor = when {
        current -> OnboardingVisualTokens.brandBlue
        complete -> OnboardingVisualTokens.completedSurface
        else -> OnboardingVisualTokens.disabledSurface
    }
    // Compact sizes save 8dp of padding per side, 8dp of number column and 2dp per gap, leaving
    // more room for the label on narrow pages.
    val horizontalPadding = if (compact) 12.dp else 20.dp
    val numberWidth = if (compact) 56.dp else 64.dp
    val horizontalGap = if (compact) 8.dp else 10.dp
    // The disabled colours are set to the same state-derived colours. Completed and unreachable
    // steps, which are disabled buttons, therefore keep their own palette instead of the theme's
    // default disabled look.
    Button(
        onClick = onClick,
        modifier = modifier
            .height(64.dp)
            .testTag("onboarding-step-$number"),
        enabled = current,
        shape = RoundedCornerShape(32.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = containerColor,
            disabledContentColor = contentColor,
        ),
        elevation = ButtonDefaults.buttonElevation(
            defaultElevation = 0.dp,
            pressedElevation = 0.dp,
            focusedElevation = 0.dp,
            hoveredElevation = 0.dp,
            disabledElevation = 0.dp,
        ),
        contentPadding = PaddingValues(horizontal = horizontalPadding),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(horizontalGap),
        ) {
            // The number column text depends only on whether number equals 1; any other value
            // shows the second-step text.
            Text(
                text = if (number == 1) "第一步" else "第二步",
                modifier = Modifier.width(numberWidth),
                fontSize = 17.sp,
                lineHeight = 24.sp,
                fontWeight = if (complete) FontWeight.Medium else FontWeight.SemiBold,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // Once complete, the label is replaced by a fixed past-tense text chosen by number, so
            // the passed label only shows while the step is pending.
            Text(
                text = if (!complete) label else if (number == 1) "已启用响牍输入法" else "已切换到响牍输入法",
                modifier = Modifier.weight(1f),
                fontSize = 17.sp,
                lineHeight = 24.sp,
                fontWeight = if (complete) FontWeight.Medium else FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
            // The 16dp box is always present, so the label's weighted width is the same whether or
            // not the chevron is drawn.
            Box(modifier = Modifier.width(16.dp), contentAlignment = Alignment.CenterEnd) {
                if (current) {
                    Text(
                        text = "›",
                        fontSize = 22.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        softWrap = false,
                    )
                }
            }
        }
    }
}

/**
 * Full-screen backdrop shared by both screens. It measures the available space, derives the
 * viewport and draws the glows. It runs content in the BoxWithConstraints scope, so screens can
 * use align, and passes the viewport as the argument.
 */
@Composable
private fun OnboardingBackdrop(content: @Composable BoxWithConstraintsScope.(OnboardingViewport) -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(OnboardingVisualTokens.background),
        contentAlignment = Alignment.TopStart,
    ) {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            val density = LocalDensity.current
            // Insets come back in pixels and are converted to dp, so they can be mixed with
            // maxHeight and the dp offsets the screens compute.
            val statusTop = with(density) { WindowInsets.statusBars.getTop(density).toDp() }
            val navigationBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
            // For example, maxHeight 800dp with a 24dp status bar and a 48dp navigation bar gives
            // 728dp. The value is clamped at zero below so the fractions of it never go negative.
            val safeHeight = maxHeight - statusTop - navigationBottom
            val viewport = OnboardingViewport(
                pageWidth = maxWidth,
                pageHeight = maxHeight,
                safeHeight = safeHeight.coerceAtLeast(0.dp),
                topInset = statusTop,
            )
            // Three soft radial glows layered over the flat background.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // The upper-right glow's centre lies just beyond the right edge and above the top,
                // and its radius scales with width. At 400px wide it is centred at x = 432 with
                // radius 384. It stays solid blue to 64% of the radius, shifts to purple by 86%
                // and fades out at the rim.
                val upperRight = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to OnboardingVisualTokens.upperRightBlue,
                        0.64f to OnboardingVisualTokens.upperRightBlue,
                        0.86f to OnboardingVisualTokens.upperRightPurple,
                        1f to Color.Transparent,
                    ),
                    center = Offset(size.width * 1.08f, -size.height * 0.040f),
                    radius = size.width * 0.960f,
                )
                // The lower-left glow is centred 16% of the width off the left edge, 56% of the
                // way down.
                val lowerLeft = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to OnboardingVisualTokens.lowerLeftPurple,
                        0.70f to OnboardingVisualTokens.lowerLeftPurple,
                        0.90f to OnboardingVisualTokens.lowerLeftSoft,
                        1f to Color.Transparent,
                    ),
                    center = Offset(-size.width * 0.160f, size.height * 0.560f),
                    radius = size.width * 0.950f,
                )
                // The lower-right glow is centred beyond the bottom-right corner, so only its
                // inner part shows.
                val lowerRight = Brush.radialGradient(
                    colorStops = arrayOf(
                        0f to OnboardingVisualTokens.lowerRightBlue,
                        0.68f to OnboardingVisualTokens.lowerRightBlue,
                        0.90f to OnboardingVisualTokens.lowerRightSoft,
                        1f to Color.Transparent,
                    ),
                    center = Offset(size.width * 1.08f, size.height * 1.08f),
                    radius = size.width * 0.960f,
                )
                // Draw order matters: each rect paints over the ones before it where the
                // translucent edges overlap.
                drawRect(upperRight)
                drawRect(lowerLeft)
                drawRect(lowerRight)
            }
            // The content is called after the Canvas, so screen elements draw on top of the glows.
            content(viewport)
        }
    }
}
