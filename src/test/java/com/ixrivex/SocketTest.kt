package com.ixrivex

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravevo.withme.HomePageActivity
import com.bravevo.withme.R
import com.bravevo.withme.TestSupport
import com.bravevo.withme.model.ApiConfig
import com.bravevo.withme.model.ChatRepository
import com.bravevo.withme.model.response.QueryConfigData
import com.bravevo.withme.module.chat.ChatFragment
import com.bravevo.withme.stubserver.StubServer
import com.ixrivex.netty.client.sdk.container.RemoteContainer
import com.ixrivex.netty.client.sdk.remote.IdolClientSdkRemote
import com.ixrivex.netty.client.sdk.remote.handler.TcpClientSdkRemoteHandler
import com.ixrivex.netty.protocol.biz.BizMessage
import com.ixrivex.netty.protocol.biz.BizMessageConstants
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum.ACTIVE
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum.PING
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum.PONG
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum.REQUEST
import com.ixrivex.netty.protocol.biz.BizMessageTypeEnum.RESPONSE
import com.ixrivex.netty.protocol.codec.BizMessageDecode
import com.ixrivex.netty.protocol.codec.BizMessageEncode
import com.ixrivex.netty.protocol.resolver.EmptyMessageResolver
import com.ixrivex.netty.protocol.resolver.MessageResolverFactory
import io.netty.buffer.ByteBuf
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelDuplexHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelPromise
import io.netty.channel.embedded.EmbeddedChannel
import io.netty.handler.codec.LengthFieldBasedFrameDecoder
import io.netty.handler.codec.LengthFieldPrepender
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.DataOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Socket SDK: codec, resolvers, and the app's one connect loop (per JVM, so each test logs in and
 * connects as its own user) against the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
class SocketTest {

    private fun padded(token: String) = token.padEnd(39)

    private fun message(type: BizMessageTypeEnum, body: ByteArray? = null) =
        BizMessage().apply { bizMessageType = type; ticket = padded("t"); bytes = body }

    /** Logs in and waits until the server has the app's connection as this user. */
    private fun connect(token: String, open: () -> Unit = { IdolConnectProxy.connect() }): StubServer {
        val server = TestSupport.server()
        TestSupport.login(token)
        open()
        TestSupport.waitFor { server.isConnected(token) }
        return server
    }

    /** "in/out TYPE|ticket" of each BizMessage passing the app's handler on the live channel. */
    private fun record(): List<String> {
        val seen = CopyOnWriteArrayList<String>()
        val pipeline = RemoteContainer.getInstance().remoteSocket.pipeline()
        pipeline.addBefore(pipeline.context(TcpClientSdkRemoteHandler::class.java).name(), null, object : ChannelDuplexHandler() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                seen += "in ${(msg as BizMessage).bizMessageType}|${msg.ticket}"
                ctx.fireChannelRead(msg)
            }

            override fun write(ctx: ChannelHandlerContext, msg: Any, promise: ChannelPromise) {
                seen += "out ${(msg as BizMessage).bizMessageType}|${msg.ticket}"
                ctx.write(msg, promise)
            }
        })
        return seen
    }

    @Test
    fun codecRoundTripsFramesWithAndWithoutBody() {
        val channel = EmbeddedChannel(
            LengthFieldBasedFrameDecoder(65536, 0, 4, 0, 4), LengthFieldPrepender(4), BizMessageDecode(), BizMessageEncode()
        )
        for (body in listOf("晚安".toByteArray(BizMessageConstants.CHARSET), null)) {
            assertTrue(channel.writeOutbound(message(REQUEST, body)))
            val frame = Unpooled.wrappedBuffer(*generateSequence { channel.readOutbound<ByteBuf?>() }.toList().toTypedArray())
            assertEquals(4 + 1 + 39 + (body?.size ?: 0), frame.readableBytes())
            channel.writeInbound(frame)
            val back = channel.readInbound<BizMessage>()
            assertEquals(REQUEST, back.bizMessageType)
            assertEquals(padded("t"), back.ticket)
            assertArrayEquals(body, back.bytes)
        }
    }

    @Test
    fun firstRegisteredResolverWins() {
        IdolConnectProxy.init()
        val factory = MessageResolverFactory.getInstance()
        // Also takes PING, but registered after Ping it never wins.
        factory.registerResolver(EmptyMessageResolver())
        val replies = listOf(PING, REQUEST, ACTIVE, PONG).map { factory.getMessageResolver(message(it)).resolve(message(it)).bizMessageType }
        assertEquals(listOf(PONG, RESPONSE, ACTIVE, PONG), replies)
    }

    @Test
    fun idleClientPingsWithItsTicketAndServerAnswersPong() {
        connect("socket-ping")
        val seen = record()
        TestSupport.waitFor { seen.containsAll(listOf("out PING|${padded("socket-ping")}", "in PONG|${padded("socket-ping")}")) }
    }

    @Test
    fun homeConnectsAndAPushedDialogueReachesTheChatOnceOnTheMainThread() {
        lateinit var home: HomePageActivity
        connect("socket-home") { home = Robolectric.buildActivity(HomePageActivity::class.java).setup().get() }
        val seen = record()
        val chat = home.supportFragmentManager.fragments.filterIsInstance<ChatFragment>().single().requireView()
        val list = chat.findViewById<RecyclerView>(R.id.msgRv).adapter!!
        val title = chat.findViewById<TextView>(R.id.titleTv)
        val before = list.itemCount
        val homeListener = IdolConnectProxy.listener!!
        val onMain = CopyOnWriteArrayList<Boolean>()
        IdolConnectProxy.setMessageListener(object : IdolConnectProxy.ReceiveMessageListener {
            override fun receiveDialogMessage(queryConfigData: QueryConfigData) {
                onMain += Looper.myLooper() == Looper.getMainLooper()
                homeListener.receiveDialogMessage(queryConfigData)
            }
        })
        // Scene 2 (two texts and a button row): the server pushes it to this user's socket.
        ChatRepository.sendSceneId("2", "SocketTest")
        TestSupport.waitFor { onMain.isNotEmpty() }
        assertEquals("对方正在输入中...", title.text)
        Thread.sleep(300)
        TestSupport.advance(20_000)
        assertEquals(listOf(true), onMain)
        assertEquals(before + 3, list.itemCount)
        assertEquals("小星", title.text)
        TestSupport.waitFor { seen.containsAll(listOf("in REQUEST|${padded("socket-home")}", "out RESPONSE|${padded("socket-home")}")) }
    }

    @Test
    fun aSecondConnectEndsTheFirstLoop() {
        fun loops() = Thread.getAllStackTraces().values.count { frames ->
            frames.any { it.className == IdolClientSdkRemote::class.java.name && it.methodName == "start" }
        }
        val container = RemoteContainer.getInstance()
        val (socket, remote) = container.remoteSocket to container.idolClientSdkRemote
        val before = loops()
        // Nothing listens on this port, so a loop retries every 2 s.
        val port = ServerSocket(0).use { it.localPort }
        val sdk = IdolClientSdkRemote()
        try {
            sdk.connect(StubServer.HOST, port, false)
            sdk.connect(StubServer.HOST, port, false)
            Thread.sleep(500)
            assertEquals(before + 1, loops())
        } finally {
            sdk.disconnect()
            TestSupport.waitFor { loops() == before }
            container.remoteSocket = socket
            container.idolClientSdkRemote = remote
        }
    }

    @Test
    fun loopConnectsAgainAfterTheServerClosesTheConnection() {
        val server = connect("socket-loop")
        val closed = RemoteContainer.getInstance().remoteSocket
        // A second connection of the same user: the server closes the app's one.
        Socket(StubServer.HOST, ApiConfig.socketPort).use {
            val out = DataOutputStream(it.getOutputStream())
            out.writeInt(1 + 39)
            out.writeByte(ACTIVE.type.toInt())
            out.write(padded("socket-loop").toByteArray())
            out.flush()
            TestSupport.waitFor { !closed.isActive }
        }
        // The init listener drops the closed channel, then the loop connects again.
        TestSupport.waitFor { RemoteContainer.getInstance().remoteSocket == null }
        TestSupport.waitFor { server.isConnected("socket-loop") }
        assertNotSame(closed, RemoteContainer.getInstance().remoteSocket)
    }
}
