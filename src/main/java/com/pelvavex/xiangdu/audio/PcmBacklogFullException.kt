package com.pelvavex.xiangdu.audio

/**
 * Thrown by append when a chunk would push queued bytes past the limit.
 */
class PcmBacklogFullException : IllegalStateException("ASR_BACKLOG_FULL")
