package ralleren.ncs

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketClient {
    private var client: OkHttpClient? = null                            // okhttp client
    private var webSocket: WebSocket? = null                            // socket object
    private var socketUrl = ""                                          // socket connection url.
    private var socketListener: SocketListener? = null                  // socket event listener
    @Volatile var isConnected = false
    @Volatile private var bReconnect = true
    private val webSocketListener: WebSocketListener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {

            /// call when socket is opened and connected
            isConnected = true

            // call listener function to notify
            socketListener?.onConnect()
            Log.d("VLUWebsocket", "--- SOCKET OPENED ---")
            TaxiPlexer.WriteinLogFile("VLUWebsocket", "\n" + AVL_Service.get_HHMMSSsss() + " --- SOCKET OPENED ---")

        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            /// Reading message here,
            isConnected = true

            // call listener function to notify of new message
            socketListener?.onMessage(text)
            Log.d("VLUWebsocket", "${text}")
            TaxiPlexer.WriteinLogFile("VLUWebsocket", "\n" + AVL_Service.get_HHMMSSsss() + " - ${text}")

        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // answer the server's close, so that onClosed follows and reconnects
            webSocket.close(1000, null)
            // a socket that connect() has since replaced ends without touching the current link
            if (webSocket !== this@WebSocketClient.webSocket) return
            isConnected = false

            // call listener function to notify
            socketListener?.onDisconnect()
            Log.d("VLUWebsocket", "socket closing")
            TaxiPlexer.WriteinLogFile("VLUWebsocket", "\n" + AVL_Service.get_HHMMSSsss() + " - socket closing - ${reason}")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== this@WebSocketClient.webSocket) return
            isConnected = false

            // call listener function to notify
            socketListener?.onDisconnect()
            Log.d("VLUWebsocket", "socket failure")
            TaxiPlexer.WriteinLogFile("VLUWebsocket", "\n" + AVL_Service.get_HHMMSSsss() + " - socket failure - ${response}")

            // reconnect
            if (bReconnect) {
                reconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket !== this@WebSocketClient.webSocket) return
            isConnected = false

            // call listener function to notify
            socketListener?.onDisconnect()
            Log.d("VLUWebsocket", "--- SOCKET CLOSED ---")
            TaxiPlexer.WriteinLogFile("VLUWebsocket", "\n" + AVL_Service.get_HHMMSSsss() + " - socket closed - ${reason}")

            // reconnect
            if (bReconnect) {
                reconnect()
            }
        }
    }




    companion object {

        private var instance: WebSocketClient? = null
        @JvmStatic
        @Synchronized
        fun getInstance(): WebSocketClient {
            // The lock makes creation happen once even when several threads ask at the same time.
            synchronized(WebSocketClient::class) {
                if (instance == null) {
                    instance = WebSocketClient()
                }
            }
            return instance!!
        }
    }


    fun setListener(listener: SocketListener) {
        socketListener = listener
    }


    fun setSocketUrl(socketUrl: String) {
        this.socketUrl = socketUrl
    }


    private fun initWebSocket() {
        Log.d("VLUWebsocket", "initWebSocket() " + "socketurl = " + socketUrl)
        client = OkHttpClient()
        val request: Request = Request.Builder().url(socketUrl).build()
        // Every call replaces the stored socket with a new one; the previous socket is not closed
        // here, so callers should reach this only after a close or failure.
        webSocket = client!!.newWebSocket(request, webSocketListener)
        // Shutting down the dispatcher's executor lets its threads exit once idle; the open socket
        // keeps its own reader thread, and each reconnect builds a fresh client, so the shut-down
        // executor is never reused.
        client!!.dispatcher().executorService().shutdown()
    }


    fun connect(shouldReconnect: Boolean) {
        Log.d("VLUWebsocket", "connect()")
        bReconnect = shouldReconnect
        initWebSocket()
    }


    fun reconnect() {
        val closed = webSocket
        // Run it after 1000ms (1s), unless reconnecting was turned off or connect() opened a new socket meanwhile
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (!bReconnect || webSocket !== closed) return
                Log.d("VLUWebsocket", "reconnect()")
                initWebSocket()
            }
        }, 1000L)
    }


    fun sendMessage(message: String) {
        Log.d("VLUWebsocket", "sendMessage($message)")
        // Messages sent while disconnected are dropped silently, not queued.
        if (webSocket != null && isConnected) {
            webSocket!!.send(message)
        }
    }


    fun disconnect() {

        if (webSocket != null) webSocket!!.close(1000, "Do not need connection anymore.")
        // The flag is cleared after close() is requested; since close is asynchronous, onClosed
        // normally runs later and sees false, stopping the retry.
        bReconnect = false
    }


    //Listener interface to pass data between socket and activities
    interface SocketListener {

        // on new message receive
        fun onMessage(message: String?)

        // on connected to socket
        fun onConnect()

        fun onDisconnect()
    }
}
