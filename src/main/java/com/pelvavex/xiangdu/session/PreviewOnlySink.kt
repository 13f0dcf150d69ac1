/*
 * Marker subtype of DeliverySink that permitsPreviewHistory uses to deny history in assistant
 * mode.
 */
package com.pelvavex.xiangdu.session

interface PreviewOnlySink : DeliverySink
