/*
 * Decodes a Base64 ticket into newline-separated key=value text and copies recognised keys into a
 * TicketInfo; also pulls a region out of a pop URL.
 */
package app.cloud.support

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi

object TicketParser {
    /**
     * Group 2 is the text between the ecd host prefix and .aliyuncs.com, e.g.
     * ecd.region-a.aliyuncs.com yields region-a; no match returns null.
     */
    fun extractRegion(popUrl: String): String? {
        val regex = Regex("ecd(-\\w+)?\\.(.+)\\.aliyuncs\\.com")
        return regex.find(popUrl)?.groupValues?.get(2)
    }

    @OptIn(ExperimentalEncodingApi::class)
    fun parseTicket(ticket: String): TicketInfo {
        KmpLog.info("parse ticket")
        // 票据为 Base64 编码的多行 key=value 文本
        val ticketDecode = Base64.decode(ticket)
        KmpLog.info("parse ticket decode success")
        val ticketStr = ticketDecode.decodeToString()
        KmpLog.info("parse ticket decode to string success")
        val ticketInfo = TicketInfo()
        // Splitting on \n alone leaves a trailing \r from CRLF text in each value; only StreamType
        // is trimmed.
        val ticketValues = ticketStr.split("\n")
        ticketValues.forEach {
            // Keys match by prefix and the value is everything after the first =, so PopUrl=a=b
            // gives a=b, a line with no = gives the whole line, and later duplicates overwrite
            // earlier ones.
            if (it.startsWith("PopUrl")) {
                ticketInfo.popUrl = it.substringAfter("=")
            }
            if (it.startsWith("StreamType")) {
                try {
                    val streamType = it.substringAfter("=")
                    KmpLog.info("parse ticket streamType $streamType")
                    // A non-numeric value is logged and leaves streamType null.
                    ticketInfo.streamType = streamType.trim().toInt()
                } catch (e: Exception) {
                    KmpLog.info("parse ticket streamType error $e")
                }
            }
            if (it.startsWith("FotaVersion")) {
                ticketInfo.fotaVersion = it.substringAfter("=")
            }
            if (it.startsWith("OsType")) {
                ticketInfo.osType = it.substringAfter("=")
            }
            if (it.startsWith("Uuid")) {
                ticketInfo.uuid = it.substringAfter("=")
            }
            if (it.startsWith("AuthCode")) {
                ticketInfo.authCode = it.substringAfter("=")
            }
        }
        return ticketInfo
    }
}
