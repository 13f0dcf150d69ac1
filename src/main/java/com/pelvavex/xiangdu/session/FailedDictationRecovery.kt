/*
 * Keeps the latest failed dictation's text as one encrypted JSON file in the cache for 24 hours.
 * save syncs a pending file, then atomically moves it over the recovery file; if that fails, it
 * holds the result in memory and rethrows. latest prefers a fresh in-memory result, otherwise
 * validates the file and clears everything on any failure.
 */
package com.pelvavex.xiangdu.session

import android.content.Context
import com.pelvavex.xiangdu.network.AsrFinalReceipt
import com.pelvavex.xiangdu.security.SecureTextCodec
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class FailedDictationRecovery(private val directory: File,private val encrypt:(String)->String,private val decrypt:(String)->String,private val now:()->Long=System::currentTimeMillis){
 private val file get()=File(directory,"confirmed-text.xrecovery")
 /**
  * Result whose write failed; latest returns it ahead of the file while it is fresh.
  */
 private var unsaved:FailedDictationResult?=null
 /**
  * forContext calls latest once, so an expired or unreadable file left from before is deleted on
  * creation.
  */
 companion object {const val TTL_MS=86_400_000L;const val MAX_TEXT_BYTES=1_048_576;private const val MAX_ENVELOPE_BYTES=2_097_152L;fun forContext(context: Context):FailedDictationRecovery{val codec=SecureTextCodec();return FailedDictationRecovery(File(context.applicationContext.cacheDir,"dictation-recovery"),codec::encrypt,codec::decrypt).apply{latest()}}}
 /**
  * Blank text or zero finalized segments saves nothing and keeps any earlier recovery.
  */
 @Synchronized fun save(sessionId:String,text:String,finalizedSegments:Int,settlementUncertain:Boolean,reason:String,receipts:List<AsrFinalReceipt> = emptyList()){if(text.isBlank()||finalizedSegments<=0)return
  require(text.toByteArray(Charsets.UTF_8).size<=MAX_TEXT_BYTES){"RECOVERY_CAPACITY_EXCEEDED"}
  val createdAt=now()
  val result=FailedDictationResult(sessionId,text,finalizedSegments,settlementUncertain,reason,createdAt,false)
  val payload=JSONObject().put("sessionId",sessionId).put("text",text).put("finalizedSegments",finalizedSegments).put("settlementUncertain",settlementUncertain).put("reason",reason).put("createdAt",createdAt).put("receipts",JSONArray().apply{receipts.forEach{put(JSONObject().put("requestId",it.requestId).put("segmentIndex",it.segmentIndex).put("startSample",it.startSample).put("endSample",it.endSample).put("finalReceived",it.finalReceived).put("settlementConfirmed",it.settlementConfirmed))}}).toString()
  // Write to a pending file first, then atomically replace the recovery file; on failure keep the result in memory.
  val temporary=File(directory,"confirmed-text.pending")
  try{directory.mkdirs()
   // Syncing before the move means the renamed file already holds every encrypted byte.
   temporary.outputStream().use{it.write(encrypt(payload).toByteArray(Charsets.UTF_8));it.flush();it.fd.sync()}
   Files.move(temporary.toPath(),file.toPath(),StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING)
   unsaved=null}
  catch(failure:Exception){unsaved=result; temporary.delete(); throw failure}
  finally{temporary.delete()}}
 /**
  * Age must be in 0 until TTL_MS, so a future createdAt counts as expired. Saved at 1,000 and read
  * at 86,401,000 gives exactly 86,400,000, which is also expired.
  */
 @Synchronized fun latest():FailedDictationResult?{val current=unsaved;if(current!=null&&now()-current.createdAt in 0 until TTL_MS)return current;unsaved=null;if(!file.exists())return null
  return runCatching{require(file.length() in 1..MAX_ENVELOPE_BYTES)
   val json=JSONObject(decrypt(file.readText())); val createdAt=json.getLong("createdAt");require(now()-createdAt in 0 until TTL_MS)
   val text=json.getString("text");require(text.isNotBlank()&&text.toByteArray(Charsets.UTF_8).size<=MAX_TEXT_BYTES)
   // Receipts are not read back, and persisted keeps its default of true.
   FailedDictationResult(json.getString("sessionId"),text,json.getInt("finalizedSegments"),json.getBoolean("settlementUncertain"),json.getString("reason"),createdAt)}.getOrElse{clear();null}}
 @Synchronized fun clear(){unsaved=null;file.delete();File(directory,"confirmed-text.pending").delete()}
 /**
  * Clears only when the current recovery belongs to sessionId.
  */
 @Synchronized fun clearSession(sessionId:String){if(latest()?.sessionId==sessionId)clear()}
}
