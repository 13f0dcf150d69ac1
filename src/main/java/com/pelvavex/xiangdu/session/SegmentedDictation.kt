/*
 * Captures PCM audio into an encrypted backlog and feeds it to speech-recognition streams one
 * segment at a time, joining each segment's final text into a running transcript. start prepares
 * the session, waits for the first stream's budget, and launches a worker that runs runSegments,
 * while append and endCapture fill the backlog and wake that worker through a conflated channel.
 * Each segment re-sends an overlap tail, sends new audio up to its budget, finishes, reports
 * onFinal, and closes before the next one opens. The outcome is delivered through a deferred read
 * by awaitResult, and cancel sets volatile flags and tears down the stream, worker, channel and
 * backlog.
 */
package com.pelvavex.xiangdu.session

import com.pelvavex.xiangdu.audio.EncryptedPcmBacklog
import com.pelvavex.xiangdu.network.AsrFinalReceipt
import com.pelvavex.xiangdu.network.AsrSegmentBudget
import com.pelvavex.xiangdu.network.GatewayException
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeout

/**
 * Keeps every captured sample in an encrypted backlog and submits it sequentially as one or more
 * ASR segments, each limited by the budget the stream reports. Segment k+1 is not opened until
 * segment k's final has been settled and its stream closed.
 */
class SegmentedDictation(
  private val scope: CoroutineScope,
  private val backlog: EncryptedPcmBacklog,
  private val open: suspend (segmentIndex: Int, (String) -> Unit) -> SegmentAsrStream,
  private val onPartial: (String) -> Unit,
  private val onProgress: (DictationProgress) -> Unit,
  private val onFinal: suspend (AsrFinalReceipt, transcript: String, completedSegments: Int) -> Unit,
  private val onFailure: (Throwable) -> Unit,
) {
  /**
   * Conflated, so many appends between worker wake-ups collapse into one pending signal, and
   * trySend never suspends the capture caller.
   */
  private val wake = Channel<Unit>(Channel.CONFLATED)
  /**
   * Completed by either the worker or cancel; whichever completes it first decides the outcome,
   * because later completions are ignored.
   */
  private val result = CompletableDeferred<AsrAssembly>()

  @Volatile private var cancelled = false
  @Volatile private var captureEnded = false
  @Volatile private var transcript = ""
  @Volatile private var finalized = 0
  @Volatile private var stream: SegmentAsrStream? = null
  /**
   * Partials from a stream whose index no longer matches this value are dropped, so an older
   * stream cannot overwrite the display.
   */
  @Volatile private var currentIndex = 0
  private var worker: Job? = null

  suspend fun start(
    captureOnPress: Boolean,
    prepareSession: suspend () -> Unit,
    startCapture: () -> Unit,
  ) {
    // start may run only once; a second call fails because worker is already set.
    check(worker == null)
    if (cancelled) throw CancellationException("cancelled")
    if (captureOnPress) startCapture()
    prepareSession()
    if (cancelled) throw CancellationException("cancelled")
    // If capture has already ended with nothing captured, fail as empty before any stream is
    // opened.
    if (captureEnded && backlog.isEmpty()) throw GatewayException("ASR_EMPTY")

    // Unless capture already started on press, the first stream is opened before the microphone.
    // Later streams are opened only after the prior final has been settled, and start with the
    // overlap tail of the previous segment.
    val first = newStream(0)
    stream = first
    val budget: AsrSegmentBudget
    try {
      if (cancelled) throw CancellationException("cancelled")
      // A timeout here leaves start as a TimeoutCancellationException; it is not mapped to
      // ASR_STREAM_TIMEOUT.
      budget = withTimeout(20_000) { first.readyBudget() }
      if (cancelled) throw CancellationException("cancelled")
      if (!captureOnPress) startCapture()
      beginSubmission(budget)
    } catch (e: Throwable) {
      // No worker exists yet, so its finally block will not run, and the first stream has to be
      // cancelled here.
      first.cancel()
      throw e
    }
  }

  private fun beginSubmission(firstBudget: AsrSegmentBudget) {
    worker = scope.launch {
      try {
        runSegments(firstBudget)
        // When cancelled, cancel has already completed result exceptionally.
        if (!cancelled) result.complete(AsrAssembly(transcript, finalized))
      } catch (e: TimeoutCancellationException) {
        val timeout = GatewayException("ASR_STREAM_TIMEOUT")
        result.completeExceptionally(timeout)
        if (!cancelled) onFailure(timeout)
      } catch (e: CancellationException) {
        result.completeExceptionally(e)
      } catch (e: Throwable) {
        result.completeExceptionally(e)
        if (!cancelled) onFailure(e)
      } finally {
        // Runs on every exit and closes whichever stream is still open, as well as the backlog.
        stream?.cancel()
        backlog.close()
      }
    }
  }

  fun append(bytes: ByteArray) {
    // Bytes that arrive after endCapture or cancel are discarded.
    if (cancelled || captureEnded) return
    backlog.append(bytes)
    progress()
    wake.trySend(Unit)
  }

  fun endCapture() {
    captureEnded = true
    wake.trySend(Unit)
  }

  suspend fun awaitResult(): AsrAssembly = result.await()

  fun cancel() {
    cancelled = true
    captureEnded = true
    stream?.cancel()
    worker?.cancel()
    wake.cancel()
    backlog.close()
    result.completeExceptionally(CancellationException("cancelled"))
  }

  suspend fun awaitStopped() {
    worker?.join()
    // Also wait for the last stream's prepare phase to finish.
    stream?.awaitPreparation()
  }

  private suspend fun newStream(index: Int): SegmentAsrStream {
    currentIndex = index
    return open(index) { partial ->
      if (!cancelled && index == currentIndex) {
        // The partial is shown below the settled transcript; for example, transcript "hello" and
        // partial "wor" display "hello\nwor".
        onPartial(if (transcript.isEmpty()) partial else "$transcript\n$partial")
      }
    }
  }

  private suspend fun runSegments(firstBudget: AsrSegmentBudget) {
    var segment = 0
    var overlap = byteArrayOf()
    while (!cancelled) {
      if (segment > 0) {
        awaitAudio(null)
        if (captureEnded && backlog.isEmpty()) break
        stream = newStream(segment)
      }
      val currentStream = checkNotNull(stream)
      if (cancelled) throw CancellationException("cancelled")
      val segmentBudget = if (segment == 0) firstBudget else withTimeout(20_000) { currentStream.readyBudget() }
      // Offset in samples at two bytes each, moved back by the re-sent overlap; for example,
      // 320000 submitted bytes with a 16000-byte overlap give 160000 − 8000 = 152000.
      val segmentOffset = backlog.submittedBytes / 2L - overlap.size / 2

      if (overlap.isNotEmpty()) {
        // The overlap is not counted against newAudioBytes and is not marked as submitted in the
        // backlog.
        if (!currentStream.send(overlap)) throw GatewayException("ASR_STREAM_SEND_FAILED")
      }
      var submitted = 0L
      while (submitted < segmentBudget.newAudioBytes && !cancelled) {
        // Each chunk is at most 32000 bytes and never exceeds the remaining budget; a budget of
        // 50000 sends 32000, then 18000.
        val limit = min(32_000L, segmentBudget.newAudioBytes - submitted).toInt()
        val chunk = backlog.peek(limit)
        if (chunk == null) {
          // Once capture has ended and the backlog is drained, the segment finishes short of its
          // budget.
          if (captureEnded) break
          awaitAudio(currentStream)
          continue
        }
        if (!currentStream.send(chunk)) throw GatewayException("ASR_STREAM_SEND_FAILED")
        // A peeked chunk is marked submitted only after a successful send.
        backlog.submitted(chunk.size)
        submitted += chunk.size
        // Holds the last 16000 sent bytes, which may span several chunks, to be re-sent at the
        // start of the next segment.
        overlap = tailPcm(overlap, chunk)
        progress()
      }
      if (cancelled) throw CancellationException("cancelled")

      val text = withTimeout(12_000) { currentStream.finish() }
      val receipt = AsrFinalReceipt(
        text = text,
        requestId = currentStream.requestId,
        settlementConfirmed = currentStream.settlementConfirmed,
        segmentIndex = segment,
        startSample = segmentOffset,
        endSample = backlog.submittedBytes / 2L,
      )
      // Segments after the first start with the re-sent overlap tail of 8000 samples.
      transcript = appendBoundary(transcript, text, if (segment == 0) 0 else 8_000)
      finalized += 1
      onFinal(receipt, transcript, finalized)
      progress()
      if (!receipt.settlementConfirmed) {
        // No further segment is started while billing of this one is unconfirmed.
        throw GatewayException("ASR_BILLING_UNCERTAIN")
      }
      // The next segment's stream is opened only after this close completes.
      withTimeout(10_000) { currentStream.closeAndAwait() }
      stream = null
      if (captureEnded && backlog.isEmpty()) break
      segment += 1
    }
    // A blank transcript after all segments is treated as empty audio.
    if (transcript.isBlank()) throw GatewayException("ASR_EMPTY")
  }

  private suspend fun awaitAudio(currentStream: SegmentAsrStream?) {
    // Returns at once if audio is waiting or capture has ended.
    if (captureEnded || !backlog.isEmpty()) return
    if (currentStream == null) {
      wake.receive()
    } else {
      // While a stream is open, its terminal deferred is watched too; a stream that ends before
      // finish is an error.
      select<Unit> {
        wake.onReceive { }
        currentStream.terminal.onAwait { throw GatewayException("ASR_EARLY_TERMINAL") }
      }
    }
  }

  private fun progress() {
    onProgress(DictationProgress(backlog.capturedBytes / 2, backlog.submittedBytes / 2, finalized))
  }

  companion object {
    private const val SEGMENT_OVERLAP_AUDIO_BYTES = 16_000
    private fun tailPcm(previous: ByteArray, next: ByteArray): ByteArray {
      // For example, previous 16000 and next 6000 give size 16000, with 6000 bytes from next and
      // the last 10000 bytes of previous.
      val size = min(SEGMENT_OVERLAP_AUDIO_BYTES, previous.size + next.size)
      val out = ByteArray(size)
      val fromNext = min(size, next.size)
      val fromPrevious = size - fromNext
      if (fromPrevious > 0) previous.copyInto(out, 0, previous.size - fromPrevious)
      next.copyInto(out, fromPrevious, next.size - fromNext)
      return out
    }

    /**
     * Appends a segment's final text to the transcript. Only a short code-point overlap, bounded by
     * the number of re-sent overlap samples, is dropped at the boundary; if no such overlap matches,
     * the new text starts on a new line.
     */
    internal fun appendBoundary(previous: String, next: String, overlappingSamples: Int): String {
      val nextClean = next.trim()
      if (previous.isEmpty()) return nextClean
      // Only the last 80 code points of the transcript are compared.
      val previousCodePoints = previous.codePoints().toArray().takeLast(80)
      val nextCodePoints = nextClean.codePoints().toArray().toList()
      // The limit is the sample count scaled to code points and rounded up; it is also capped at
      // next's length minus one, so at least one code point of next is kept.
      val overlap = minOf(
        previousCodePoints.size,
        nextCodePoints.size - 1,
        (overlappingSamples * 20 + 15999) / 16000,
      )
      // The longest match is tried first, down to 2 code points; a single matching code point is
      // ignored.
      val boundaryOverlap = (overlap downTo 2).firstOrNull { size ->
        previousCodePoints.takeLast(size) == nextCodePoints.take(size)
      } ?: 0
      val nextTail = if (boundaryOverlap == 0) {
        "\n$nextClean"
      } else {
        // Cuts by code point offset, so surrogate pairs are not split.
        nextClean.substring(nextClean.offsetByCodePoints(0, boundaryOverlap))
      }
      return previous + nextTail
    }
  }
}
