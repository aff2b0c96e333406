package com.prireto.sc3.sstack

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The signalling stack: the app's end of the call switch. A stack is opened per account with
 * create and named by its handle afterwards. It speaks lines of text to the switch ("INVITE id uid
 * number", "RINGING id", "ANSWER id", "KEY id half", "DTMF id digit", "BYE id cause") and secures
 * each connected call by exchanging key halves, from which both ends derive the same short
 * fingerprint. Every event reaches the stack's listener, on the stack's own thread, as its words:
 * REGISTERED, DISCONNECTED, INVITE id fromUid number, RINGING id, ANSWER id, CONNECTED id,
 * SECURED id fingerprint, DTMF id digit, BYE id cause.
 */
object SStack {

    /** Types of the notifications the server sends (MessageNotification). */
    enum class NotificationType(val value: String) {
        MESSAGE_STATUS("message_status");

        companion object {
            /** Null for a value that names no type. */
            @JvmStatic
            fun fromValue(value: String?) = values().firstOrNull { it.value == value }
        }
    }

    private class Stack(val socket: Socket, val listener: (List<String>) -> Unit) {
        val out = PrintWriter(socket.getOutputStream(), true)
        val keyHalves = ConcurrentHashMap<String, String>()
    }

    private val stacks = ConcurrentHashMap<Long, Stack>()
    private val handles = AtomicLong()
    private val closed = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Opens a stack for the account uid on the switch at address ("host:port") and registers it;
     * REGISTERED, or DISCONNECTED when the switch can't be reached or goes away, follows.
     */
    @JvmStatic
    fun create(address: String, uid: String, listener: (List<String>) -> Unit): Long {
        val handle = handles.incrementAndGet()
        Thread({
            try {
                val socket = Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt())
                val stack = Stack(socket, listener)
                stacks[handle] = stack
                if (handle in closed) socket.close()
                send(handle, "REGISTER", uid)
                BufferedReader(InputStreamReader(socket.getInputStream())).use { input ->
                    while (true) onLine(handle, stack, (input.readLine() ?: break).split(" "))
                }
            } catch (e: Exception) {
                // the switch can't be reached or went away
            }
            stacks.remove(handle)
            closed.remove(handle)
            listener(listOf("DISCONNECTED"))
        }, "sstack-$handle").apply { isDaemon = true }.start()
        return handle
    }

    private fun onLine(handle: Long, stack: Stack, words: List<String>) {
        when (words[0]) {
            // the media path is up: send this end's key half
            "CONNECTED" -> {
                val half = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02X".format(it) }
                stack.keyHalves[words[1]] = half
                send(handle, "KEY", words[1], half)
            }
            "KEY" -> {
                val own = stack.keyHalves.remove(words[1]) ?: return
                val joined = if (own < words[2]) own + words[2] else words[2] + own
                val hex = MessageDigest.getInstance("SHA-256").digest(joined.toByteArray())
                    .take(4).joinToString("") { "%02X".format(it) }
                stack.listener(listOf("SECURED", words[1], hex.substring(0, 4) + " " + hex.substring(4)))
                return
            }
        }
        stack.listener(words)
    }

    private fun send(handle: Long, vararg words: String) {
        val stack = stacks[handle] ?: return
        synchronized(stack) { stack.out.println(words.joinToString(" ")) }
    }

    /** Closes the stack; its listener hears DISCONNECTED. */
    @JvmStatic
    fun destroy(handle: Long) {
        closed.add(handle)
        stacks.remove(handle)?.socket?.close()
    }

    @JvmStatic
    fun invite(handle: Long, callId: String, uid: String, number: String?) =
        send(handle, "INVITE", callId, uid, if (number.isNullOrBlank()) "-" else number.trim().replace(' ', '_'))

    @JvmStatic
    fun ringing(handle: Long, callId: String) = send(handle, "RINGING", callId)

    @JvmStatic
    fun answer(handle: Long, callId: String) = send(handle, "ANSWER", callId)

    @JvmStatic
    fun sendDtmf(handle: Long, callId: String, digit: String) = send(handle, "DTMF", callId, digit)

    /** Ends the call; cause is the code the other end is given (CsgDisconnectCause.code). */
    @JvmStatic
    fun bye(handle: Long, callId: String, cause: Int) = send(handle, "BYE", callId, cause.toString())

    /** Hands the data of a push to the stack: it names a call that rings for this account. */
    @JvmStatic
    fun handlePushData(handle: Long, data: String) = send(handle, "PUSH", data.trim())
}
