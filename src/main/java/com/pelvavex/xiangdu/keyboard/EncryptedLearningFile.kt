/*
 * Stores the pinyin learning snapshot as encrypted JSON text in one AtomicFile under the no-backup
 * directory. read returns null when neither the file nor its .bak copy exists; otherwise it
 * decrypts and decodes the file. write encodes, encrypts and commits through the AtomicFile write
 * steps.
 */
package com.pelvavex.xiangdu.keyboard

import android.content.Context
import android.util.AtomicFile
import com.pelvavex.xiangdu.security.SecureTextCodec
import java.io.File
import java.io.InputStreamReader
import kotlin.text.Charsets

internal class EncryptedLearningFile(context: Context) : PinyinLearningPersistence {
    private val file = AtomicFile(File(context.noBackupFilesDir, FILE_NAME))
    private val codec = SecureTextCodec()

    override suspend fun read(): PinyinLearningSnapshot? {
        // Checking the .bak as well lets openRead recover the data after an interrupted write.
        if (!file.baseFile.exists() && !File("${file.baseFile.path}.bak").exists()) return null

        val encoded =
            file
                .openRead()
                .use { input ->
                    require(input.available() <= MAX_FILE_BYTES)
                    InputStreamReader(input, Charsets.UTF_8).readText()
                }
        return PinyinLearningJson.decode(codec.decrypt(encoded))
    }

    override suspend fun write(snapshot: PinyinLearningSnapshot) {
        val encoded = codec.encrypt(PinyinLearningJson.encode(snapshot))
        val output = file.startWrite()
        try {
            output.write(encoded.toByteArray(Charsets.UTF_8))
            file.finishWrite(output)
        } catch (error: Exception) {
            // failWrite drops the partial file so the previous contents stay; the error is then
            // rethrown.
            file.failWrite(output)
            throw error
        }
    }

    private companion object {
        const val FILE_NAME = "pinyin-learning-v1.enc"
        const val MAX_FILE_BYTES = 6 * 1024 * 1024
    }
}
