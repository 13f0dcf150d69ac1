/*
 * Builds the app-wide service objects once per process in onCreate and exposes them through
 * lateinit properties that only this class can assign. The crash recorder is installed first. The
 * gateway client, content repository and onboarding store come next. The dictation and reset
 * coordinators are built last, because each takes earlier objects as constructor arguments.
 */
package com.pelvavex.xiangdu

import android.app.Application

import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.audio.PcmWavRecorder
import com.pelvavex.xiangdu.data.LocalContentRepository
import com.pelvavex.xiangdu.data.LocalDataResetCoordinator
import com.pelvavex.xiangdu.diagnostics.DebugCrashRecorder
import com.pelvavex.xiangdu.network.MobileGatewayClient
import com.pelvavex.xiangdu.onboarding.OnboardingStore
import com.pelvavex.xiangdu.session.DictationSessionCoordinator

class XiangduApplication : Application() {
  lateinit var gateway: MobileGatewayClient
    private set
  lateinit var content: LocalContentRepository
    private set
  lateinit var onboarding: OnboardingStore
    private set
  lateinit var dictation: DictationSessionCoordinator
    private set
  lateinit var localDataReset: LocalDataResetCoordinator
    private set
  /**
   * Derived from gateway on each read, so reading it before onCreate assigns gateway throws
   * UninitializedPropertyAccessException.
   */
  internal val accountSessions: AccountSessionCoordinator
    get() = gateway.accountSessions

  override fun onCreate() {
    super.onCreate()
    DebugCrashRecorder.install(this)
    gateway = MobileGatewayClient(this)
    content = LocalContentRepository(this)
    onboarding = OnboardingStore(this)
    // Account sessions and the commercial service are started here only when consent was already
    // granted. Otherwise neither is started during onCreate.
    if (onboarding.isConsentGranted()) {
      accountSessions.startOnce()
      gateway.commercial.startOnce()
    }
    // Needs gateway, content and onboarding already assigned, and must precede localDataReset,
    // which receives this coordinator.
    dictation = DictationSessionCoordinator(gateway, PcmWavRecorder(this), content, onboarding, this)
    localDataReset = LocalDataResetCoordinator(this, content, dictation)
  }
}
