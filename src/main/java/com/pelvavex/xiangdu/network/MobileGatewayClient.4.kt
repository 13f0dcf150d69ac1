package com.pelvavex.xiangdu.network

import com.pelvavex.xiangdu.account.AccountSessionCoordinator
import com.pelvavex.xiangdu.audio.ProtectedWavRecording
import com.pelvavex.xiangdu.diagnostics.AsrFailureClassifier
import com.pelvavex.xiangdu.diagnostics.AsrFailureDetails
import com.pelvavex.xiangdu.diagnostics.AsrFailureStage
import com.pelvavex.xiangdu.diagnostics.AsrLogicalRoute
import org.json.JSONArray
import java.io.BufferedOutputStream
import java.util.UUID
import java.util.concurrent.CancellationException

class MobileGatewayClient(
    private val accountSessions: AccountSessionCoordinator,
) {
    private suspend fun transcribe(
        wavFile: ProtectedWavRecording,
        requestId: String,
        vocabulary: List<Pair<String, String>>,
        traceSessionId: String,
        editorGeneration: Long?,
        onFailure: (AsrFailureDetails) -> Unit,
    ): String {
        // Each stage is advanced just before its step starts, so a failure is classified by the
        // step that was running when it threw.
        var stage = AsrFailureStage.HTTP_DEVICE_AUTH
        return try {
            val token = deviceAccessForSession(traceSessionId, requestId, editorGeneration)
            val accessToken = accountSessions.requestAccessToken()
            stage = AsrFailureStage.HTTP_CONNECT
            // A random boundary keeps the delimiter from appearing inside the WAV bytes or the
            // field values.
            val boundary = "Xiangdu-${UUID.randomUUID()}"
            val connection = connection("/v1/asr/transcribe").apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("X-VoiceInput-Request-Id", requestId)
                setRequestProperty("X-VoiceInput-Session-Id", traceSessionId)
                if (accessToken != null) setRequestProperty("X-VoiceInput-Account-Token", accessToken)
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            cancellableRequest(connection) {
                stage = AsrFailureStage.HTTP_UPLOAD
                // Closing the stream through use flushes the buffer and ends the body before the
                // response is read.
                BufferedOutputStream(connection.outputStream).use { output ->
                    output.writeMultipartField(boundary, "model", "managed-default")
                    output.writeMultipartField(boundary, "language", "zh")
                    output.writeMultipartField(boundary, "canonical_terms", JSONArray(mobileVocabularyCanonicalTerms(vocabulary)).toString())
                    output.write("--$boundary\r\n".toByteArray())
                    output.write("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n".toByteArray())
                    output.write("Content-Type: audio/wav\r\n\r\n".toByteArray())
                    wavFile.writeWavTo(output)
                    // The CRLF ends the file part; the trailing "--" marks the final boundary.
                    output.write("\r\n--$boundary--\r\n".toByteArray())
                }
                stage = AsrFailureStage.HTTP_RESPONSE
                val json = try {
                    readJson(connection)
                } catch (exception: GatewayException) {
                    throw GatewayFailure.withAudioContext(exception, accessToken == null)
                }
                stage = AsrFailureStage.HTTP_PARSE
                // A blank transcript counts as a failure, not an empty result.
                json.optString("text").takeIf { it.isNotBlank() }
                    ?: throw GatewayException("ASR_EMPTY")
            }
        } catch (cause: CancellationException) {
            // Must precede the Exception handler, since CancellationException is an Exception;
            // cancellation is rethrown without being reported through onFailure.
            throw cause
        } catch (cause: Exception) {
            onFailure(AsrFailureClassifier.fromThrowable(AsrLogicalRoute.ASR_TRANSCRIBE, stage, cause))
            throw cause
        }
    }

    private fun BufferedOutputStream.writeMultipartField(boundary: String, name: String, value: String) {
        write("--$boundary\r\n".toByteArray())
        write("Content-Disposition: form-data; name=\"$name\"\r\n\r\n".toByteArray())
        // Kotlin's toByteArray encodes as UTF-8, so Chinese terms are sent as UTF-8.
        write(value.toByteArray())
        write("\r\n".toByteArray())
    }
}
