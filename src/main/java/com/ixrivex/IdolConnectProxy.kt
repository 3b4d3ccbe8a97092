package com.ixrivex

import com.bravevo.withme.UserSession
import com.bravevo.withme.model.ApiConfig
import com.bravevo.withme.model.response.QueryConfigData
import com.ixrivex.netty.client.sdk.container.RemoteContainer
import com.ixrivex.netty.client.sdk.remote.IdolClientSdkRemote
import com.ixrivex.netty.client.sdk.support.BaseIdolNettySendFactory
import com.ixrivex.netty.protocol.biz.BizMessage
import com.ixrivex.netty.protocol.biz.BizMessageConstants
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum
import com.ixrivex.netty.protocol.resolver.ActiveMessageResolver
import com.ixrivex.netty.protocol.resolver.MessageResolverFactory
import com.ixrivex.netty.protocol.resolver.PingMessageResolver
import com.ixrivex.netty.protocol.resolver.RequestMessageResolver
import io.netty.channel.ChannelFutureListener

/**
 * The app's side of the socket SDK: wires resolvers and send listeners, starts the one connect
 * loop, and keeps the listener pushed dialogues go to (com.ixrivex.android.ReceiveListener).
 */
object IdolConnectProxy {

    /** BizMessageDecode reads the ticket as exactly this many bytes. */
    private const val TICKET_LENGTH = 39

    interface ReceiveMessageListener {
        fun receiveDialogMessage(queryConfigData: QueryConfigData)
    }

    @Volatile
    var listener: ReceiveMessageListener? = null
        private set

    private var remote: IdolClientSdkRemote? = null

    fun init() {
        // Registration order decides the winner; EmptyMessageResolver (also PING) is left out.
        MessageResolverFactory.getInstance().registerResolver(PingMessageResolver())
        MessageResolverFactory.getInstance().registerResolver(RequestMessageResolver())
        MessageResolverFactory.getInstance().registerResolver(ActiveMessageResolver())
        val sendProxy = BaseIdolNettySendFactory.getSendProxy()
        sendProxy.addIdolNettyActiveListener { send(BizMessageTypeEnum.ACTIVE, null) }
        sendProxy.addIdolNettySendListener { text -> send(BizMessageTypeEnum.REQUEST, text.toByteArray(BizMessageConstants.CHARSET)) }
        // The closed channel is dropped; the next attempt's handler stores its own.
        sendProxy.addIdolNettyInitListener { RemoteContainer.getInstance().setRemoteSocket(null) }
    }

    /**
     * Returns at once: the loop runs on its own thread. A second call keeps the running loop and
     * says ACTIVE again, so the server keys the connection by the user now logged in.
     */
    @Synchronized
    fun connect() {
        if (remote != null) {
            // Not connected right now: the next connect's ACTIVE carries the current ticket.
            try { send(BizMessageTypeEnum.ACTIVE, null) } catch (e: IllegalStateException) { }
            return
        }
        remote = IdolClientSdkRemote(ApiConfig.baseHost, ApiConfig.socketPort, false).also { it.connect() }
    }

    fun setMessageListener(listener: ReceiveMessageListener) {
        this.listener = listener
    }

    /** The login token right-padded with spaces (cut) to 39 chars; the server trims it. */
    private fun ticket(): String = UserSession.token.padEnd(TICKET_LENGTH).take(TICKET_LENGTH)

    private fun send(type: BizMessageTypeEnum, body: ByteArray?) {
        val container = RemoteContainer.getInstance()
        val channel = container.getRemoteSocket() ?: throw IllegalStateException("socket not connected")
        // Kept for the handler's PINGs.
        container.setTicket(ticket())
        val msg = BizMessage()
        msg.setBizMessageType(type)
        msg.setTicket(container.getTicket())
        msg.setBytes(body)
        // A failed write closes the channel, so the loop reconnects.
        channel.writeAndFlush(msg).addListener(ChannelFutureListener.CLOSE_ON_FAILURE)
    }
}
