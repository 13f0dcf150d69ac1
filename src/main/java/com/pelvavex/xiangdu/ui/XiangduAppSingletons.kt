/*
 * Holds fixed composable lambdas for the history, personalization and "mine" screens: list titles,
 * gaps, empty states, overflow triggers, menu labels, text-field placeholders and the clear-data
 * dialog text. The receiver type of each value decides where it can go. `LazyItemScope` values are
 * lazy-list item content, `RowScope` values fill Row-based slots, and plain `() -> Unit` values
 * fill any composable slot without a receiver. None of them takes arguments, so each one always
 * draws the same text, colours and sizes.
 */
package com.pelvavex.xiangdu.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvavex.xiangdu.ui.components.AppSectionGap
import com.pelvavex.xiangdu.ui.components.EmptyState
import com.pelvavex.xiangdu.ui.components.SectionHeader
import com.pelvavex.xiangdu.ui.screens.XiangduScreenTitle
import com.pelvavex.xiangdu.ui.theme.AppShellTokens
import com.pelvavex.xiangdu.ui.theme.xiangduError

/**
 * Each value here captures no state, so one shared instance serves every composition instead of a
 * new lambda per call.
 */
internal object XiangduAppSingletons {
  /**
   * The `Column` wraps one child, so the title and subtitle come out exactly as
   * `XiangduScreenTitle` lays them out.
   */
  internal val historyTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Column {
      XiangduScreenTitle(
            title = "历史",
            subtitle = "只保存成功交付的文字。"
          )
    }
  }

  /**
   * Uses the shared `AppSectionGap` instead of a fixed height, so this gap follows whatever size
   * that component sets.
   */
  internal val historyTitleGap: @Composable (LazyItemScope.() -> Unit) = @Composable {
    AppSectionGap()
  }

  internal val historyRecordsHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(title = "听写记录")
  }

  internal val historyEmptyState: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有历史",
            detail = "在真实输入框完成一次语音输入后，结果会自动出现。"
          )
  }

  /**
   * The history, vocabulary and snippet triggers are identical separate values, so editing one
   * leaves the other two unchanged.
   */
  internal val historyMoreTrigger: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  internal val historyCopyLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "复制")
  }

  internal val historyShareLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "分享")
  }

  internal val historyReprocessLabel: @Composable (() -> Unit) = @Composable {
    Text(text = "重新整理")
  }

  /**
   * `xiangduError` marks the destructive option in the history menu; `historyCopyLabel`,
   * `historyShareLabel` and `historyReprocessLabel` above use the default text colour.
   */
  internal val historyDeleteLabel: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  internal val personalizationTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Column {
      XiangduScreenTitle(
            title = "个性化",
            subtitle = "让响牍更懂你的表达。"
          )
    }
  }

  /**
   * A fixed 18.dp spacer, unlike the `AppSectionGap` used by `personalizationTabsGap` below, so
   * changing `AppSectionGap` does not move this one.
   */
  internal val personalizationTitleSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(18.dp))
  }

  internal val personalizationTabsGap: @Composable (LazyItemScope.() -> Unit) = @Composable {
    AppSectionGap()
  }

  internal val vocabularyEmptyState: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有专属词汇",
            detail = "添加个人词汇或纠错规则，让响牍更懂你。"
          )
  }

  internal val snippetsEmptyState: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有片段",
            detail = "保存常用文字，可按需在输入法使用。"
          )
  }

  /**
   * The 20.dp height is written here, not taken from `AppSectionGap`, so it must be edited on its
   * own.
   */
  internal val stylesSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val stylesHeader: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(title = "表达风格")
  }

  internal val vocabularyMoreTrigger: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  /**
   * Same text and error colour as `historyDeleteLabel`, but a separate value.
   */
  internal val vocabularyDeleteLabel: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  internal val snippetMoreTrigger: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  internal val snippetDeleteLabel: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  /**
   * `AppShellTokens.secondary` sets placeholder text apart in colour from the default text colour
   * used by labels such as `historyCopyLabel`.
   */
  internal val snippetNamePlaceholder: @Composable (() -> Unit) = @Composable {
    Text(
            text = "输入名称",
            color = AppShellTokens.secondary
          )
  }

  internal val snippetContentPlaceholder: @Composable (() -> Unit) = @Composable {
    Text(
            text = "输入内容",
            color = AppShellTokens.secondary
          )
  }

  /**
   * Takes a `RowScope` receiver, so it can fill a Row-based content slot; it is drawn at 16.sp
   * SemiBold.
   */
  internal val snippetAddLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "添加",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
          )
  }

  /**
   * Builds its heading inline, at 28.sp over 14.sp with a 4.dp gap, instead of calling
   * `XiangduScreenTitle`, so changes to that component do not reach this title.
   */
  internal val mineTitle: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Column {
      Text(
            text = "我的",
            color = AppShellTokens.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp
          )
      Spacer(Modifier.height(4.dp))
      Text(
            text = "管理响牍与本机数据。",
            color = AppShellTokens.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp
          )
    }
  }

  /**
   * Matches the 18.dp of `personalizationTitleSpacer` but is a separate value.
   */
  internal val mineTitleSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(18.dp))
  }

  /**
   * This 20.dp spacer and the two below are separate values with the same height; change all three
   * to keep the gaps even.
   */
  internal val accountUsageSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val inputLanguageSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val privacyDataSpacer: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val clearDataQuestion: @Composable (() -> Unit) = @Composable {
    Text(text = "清空本机数据？")
  }

  internal val clearDataWarning: @Composable (() -> Unit) = @Composable {
    // The text tells the user which data are deleted and which are kept; this value only displays
    // that text.
    Text(text = "将删除历史、词汇、片段、风格选择、输入法学习、临时音频和诊断缓存，且无法恢复。登录、隐私同意和保存历史的设置会保留。")
  }

  /**
   * The confirm label uses the error colour and `cancelClearLabel` does not, so the destructive
   * choice looks different from the safe one.
   */
  internal val confirmClearLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "确认清空",
            color = xiangduError
          )
  }

  internal val cancelClearLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "取消")
  }
}
