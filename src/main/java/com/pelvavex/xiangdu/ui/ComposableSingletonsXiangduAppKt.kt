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
 * new lambda per call. The backticked names are kept as they stand, and the suppression only
 * silences the naming warning they raise.
 */
@Suppress("FunctionName")
internal object XiangduAppSingletons {
  internal val `lambda$1954364482`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Column {
      // The subtitle states that history only holds successfully delivered text. Nothing is
      // recorded here.
      XiangduScreenTitle(
            title = "历史",
            subtitle = "只保存成功交付的文字。"
          )
    }
  }

  internal val `lambda$-379932693`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    AppSectionGap()
  }

  internal val `lambda$1730758666`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(title = "听写记录")
  }

  internal val `lambda$-1615122175`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有历史",
            detail = "在真实输入框完成一次语音输入后，结果会自动出现。"
          )
  }

  /**
   * The "⋯" trigger is repeated in three separate values, so restyling one leaves the other two
   * unchanged.
   */
  internal val `lambda$1685000539`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  internal val `lambda$1872235507`: @Composable (() -> Unit) = @Composable {
    Text(text = "复制")
  }

  internal val `lambda$-838671268`: @Composable (() -> Unit) = @Composable {
    Text(text = "分享")
  }

  internal val `lambda$-1497737349`: @Composable (() -> Unit) = @Composable {
    Text(text = "重新整理")
  }

  /**
   * Delete labels use xiangduError to set them apart from the neutral copy, share and reorganize
   * entries.
   */
  internal val `lambda$2138163866`: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  internal val `lambda$-1607409467`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Column {
      XiangduScreenTitle(
            title = "个性化",
            subtitle = "让响牍更懂你的表达。"
          )
    }
  }

  internal val `lambda$1029223100`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(18.dp))
  }

  internal val `lambda$1060860222`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    AppSectionGap()
  }

  internal val `lambda$2094913368`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有专属词汇",
            detail = "添加个人词汇或纠错规则，让响牍更懂你。"
          )
  }

  internal val `lambda$-2127061695`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    EmptyState(
            title = "还没有片段",
            detail = "保存常用文字，可按需在输入法使用。"
          )
  }

  internal val `lambda$-1375044547`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val `lambda$572685886`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    SectionHeader(title = "表达风格")
  }

  internal val `lambda$843674662`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  internal val `lambda$-784150850`: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  internal val `lambda$1122057946`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "⋯",
            color = AppShellTokens.secondary,
            fontSize = 22.sp
          )
  }

  internal val `lambda$-991695525`: @Composable (() -> Unit) = @Composable {
    Text(
            text = "删除",
            color = xiangduError
          )
  }

  /**
   * The placeholder uses the secondary color so it does not read as entered text.
   */
  internal val `lambda$-2021759959`: @Composable (() -> Unit) = @Composable {
    Text(
            text = "输入名称",
            color = AppShellTokens.secondary
          )
  }

  internal val `lambda$-796190432`: @Composable (() -> Unit) = @Composable {
    Text(
            text = "输入内容",
            color = AppShellTokens.secondary
          )
  }

  internal val `lambda$-914778082`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "添加",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
          )
  }

  internal val `lambda$-363817221`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    // This header is built by hand rather than through XiangduScreenTitle, so style changes made
    // there do not reach it.
    Column {
      Text(
            text = "我的",
            color = AppShellTokens.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 36.sp
          )
      // This spacer sets the gap between the 28sp title and the 14sp subtitle below it.
      Spacer(Modifier.height(4.dp))
      Text(
            text = "管理响牍与本机数据。",
            color = AppShellTokens.secondary,
            fontSize = 14.sp,
            lineHeight = 20.sp
          )
    }
  }

  internal val `lambda$826276964`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(18.dp))
  }

  internal val `lambda$-777181918`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val `lambda$1914326496`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val `lambda$310867614`: @Composable (LazyItemScope.() -> Unit) = @Composable {
    Spacer(Modifier.height(20.dp))
  }

  internal val `lambda$1946017822`: @Composable (() -> Unit) = @Composable {
    Text(text = "清空本机数据？")
  }

  internal val `lambda$-1447881539`: @Composable (() -> Unit) = @Composable {
    // This text tells the user exactly what is removed and what is kept. Keep it in step with what
    // the confirm action really clears, because the user cannot undo it.
    Text(text = "将删除历史、词汇、片段、风格选择、输入法学习、临时音频和诊断缓存，且无法恢复。登录、隐私同意和保存历史的设置会保留。")
  }

  /**
   * The error color marks the irreversible choice. The neutral cancel label follows it.
   */
  internal val `lambda$1513294917`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(
            text = "确认清空",
            color = xiangduError
          )
  }

  internal val `lambda$-979536509`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = "取消")
  }
}
