/*
 * Runs the same connection loop for one channel that is fixed at construction. connect() builds a
 * client, the open callback sends PASS and NICK, and processMessage answers the server by joining
 * currentChannelName and requesting capabilities. Chat lines and gift-sub bombs go out through
 * tpCommRef under mod-prefixed keys that also carry the channel name. Each close callback leads to
 * reconnect() on this instance's own scheduler, unless close() or a failed login has set isClosed.
 * forceRefreshAndReconnect clears that flag again while the instance is still linked.
 */
package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;
import com.zenbetra.twitchthesecond.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.twitchthesecond.WebSocket.GenericWebSocketClient;
import com.zenbetra.twitchthesecond.WebSocket.WebSocketEventListener;

import java.net.URI;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.simple.JSONObject;

public class WebSocketChatModChannel{

    /**
     * Set on the first "Connection failed" error and cleared on open, so that a run of failures is
     * logged once and the "Connecting" line stays quiet meanwhile.
     */
    private AtomicBoolean msgHandlerNotConnectMentioned = new AtomicBoolean(false);
    /**
     * Set by close() and by a failed login, and cleared only by forceRefreshAndReconnect.
     * Creation, reconnect and sending all return while it is set.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Cleared at each authentication and set on the JOIN echo. The ten-second timer task reads it.
     */
    private AtomicBoolean isJoinSequenceFinished = new AtomicBoolean(false);
    private GenericWebSocketClient wsClient = null;
    /**
     * One Timer per instance, and each open adds another one-shot task to it.
     */
    private Timer ensureChatJoinedTimer = new Timer();
    private TouchPortalCommunicator tpCommRef = null;
    private TwitchEventListener twitchListener = null;
    /**
     * Each instance has its own single-thread scheduler, so reconnects of different channels do
     * not wait on each other.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Received lines are enqueued here, and each is handed to this instance's processMessage.
     */
    private WebSocketMessageProcessor processor = new WebSocketMessageProcessor(this::processMessage);
    /**
     * The channel that is joined, written to, and reported in every event and log line; it is set
     * only by the constructor.
     */
    private String currentChannelName = "";

    // ------------------------------------------------------------
    //
    // Constructor
    //
    public WebSocketChatModChannel(String channelName)
    {
        // The name is used exactly as given, without a "#" and without trimming, in JOIN and
        // PRIVMSG.
        currentChannelName = channelName;
    }

    // ------------------------------------------------------------
    //
    // Linker
    //
    public void link(TouchPortalCommunicator tpComm, TwitchEventListener twitchListener) {
        // tpCommRef must be set before chat lines arrive, since processMessage forwards events
        // through it.
        this.tpCommRef = tpComm;
        this.twitchListener = twitchListener;
    }

    // ------------------------------------------------------------
    //
    // Closer
    //
    public void close() {
        // isClosed is set before the socket is closed so that any later reconnect path returns at
        // once.
        isClosed.set(true);
        this.tpCommRef = null;
        if (this.wsClient != null) {
            try {
                wsClient.close();
            } catch (Exception ignored) {}
        }
        this.wsClient = null;
    }

    // ------------------------------------------------------------
    //
    // Reconnect the services.
    //
    public void forceRefreshAndReconnect() {
        // Only close() drops tpCommRef, and after it nothing connects again. After a failed
        // login, isClosed is cleared here and the connection is made anew.
        if (tpCommRef == null) {
            return;
        }
        // Clearing isClosed has to come first, because reconnect returns immediately while it is
        // set.
        isClosed.set(false);
        reconnect();
    }

    // ------------------------------------------------------------
    //
    // Create the WebSocket Client
    //
    private void createWebSocketClient() {
        if (isClosed.get()) {
            return;
        }
        // Unlike the singleton chat, this class does not wait for a login name before connecting;
        // NICK is sent with whatever Twitch.userLogin holds.
        try {
            URI wsUri = new URI(Twitch.URL_WS_CHAT);
            if (!msgHandlerNotConnectMentioned.get()) {
                Logger.get().log("Connecting to Twitch Chat Channel " + currentChannelName, true);
            }
            wsClient = new GenericWebSocketClient(new WebSocketEventListener() {
                @Override
                public void onOpen() {
                    // Clearing the flag lets the next failure run be announced again.
                    msgHandlerNotConnectMentioned.set(false);
                    startAuthenticationCommunication();
                }
                @Override
                public void onMessage(String message) {
                    // The socket callback only queues the line; parsing happens in processMessage.
                    processor.enqueue(message);
                }
                @Override
                public void onError(Throwable error) {
                    // onError never calls reconnect; only onClose does.
                    if (error.getMessage().contains("Connection failed")) {
                        if (msgHandlerNotConnectMentioned.compareAndSet(false, true)) {
                            Logger.get().log("Received Connection Failed error, trying to reconnect every 2 seconds.", true);
                        }
                    }
                    else {
                        Logger.get().logError("WebSocket Error: " + error.getMessage());

                    }
                }
                @Override
                public void onClose(String reason, String code) {
                    // If this is called, try to reconnect through executor
                    if (wsClient != null) {
                        Logger.get().log("Closing WebSocket (code = " + code + ") (reason = '" + reason + "')");
                        try { wsClient.close(); } catch (Exception ignored) {}
                        // Nulling wsClient makes the join timer and doSendChatMessage skip this
                        // client.
                        wsClient = null;
                    }
                    if (reason.contains("Authentication failed")) {
                        Logger.get().log("Authentication failed...", true);
                    }
                    else {
                        Logger.get().log("WebSocket is closed (reason=" + reason + "). Trying to reconnect... ", false);
                    }
                    // Reconnects after every close, including authentication failure, unless
                    // close() has been called or the login failed.
                    reconnect();
                }
            });
            // Exceptions from building or connecting are caught below and only logged, so no
            // reconnect follows them.
            wsClient.connectToServer(wsUri);
        } catch (Exception e) {
            Logger.get().logError("Could not create the websocket object for connection. Reason: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------
    //
    // Delayed creation of the WebSocket Client
    //
    private void createWebSocketClientDelayed() {
        // Adds one second on the scheduler before the client is built.
        scheduler.schedule(()-> createWebSocketClient(), 1, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------
    //
    // Authenticate to the chat servers
    //
    protected void startAuthenticationCommunication() {
        Logger.get().log("Twitch connection opened to Chat Services (" + currentChannelName + "), processing authentication...");
        // Each connection has a join sequence of its own.
        isJoinSequenceFinished.set(false);
        // PASS goes before NICK, as in IRC registration. Both use the shared token and login, not
        // anything of the joined channel.
        this.wsClient.sendMessage("PASS oauth:" + Twitch.accessToken);
        this.wsClient.sendMessage("NICK " + Twitch.userLogin);
        // After ten seconds, PASS and NICK are resent once, if the JOIN echo has not come and a
        // client still exists.
        ensureChatJoinedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!isJoinSequenceFinished.get() && (wsClient != null)) {
                    Logger.get().log("Twitch trying to complete join sequence second time...");
                    wsClient.sendMessage("PASS oauth:" + Twitch.accessToken);
                    wsClient.sendMessage("NICK " + Twitch.userLogin);
                }
            }
        }, 10000);
    }

    // ------------------------------------------------------------
    //
    // Process Message events
    //
    protected void processMessage(String message) {
        Logger.get().log("Processing Chat message: " + message);
        // The phrases of the control lines are looked for only before the command of a chat line
        // or notice, so that the text a viewer writes never passes for one.
        String commandPart = message.split(" PRIVMSG | USERNOTICE ")[0];
        // Matching only commandPart keeps chat text such as "PING :tmi.twitch.tv" from being taken
        // for a server PING.
        if (commandPart.contains("PING :tmi.twitch.tv")) {
            wsClient.sendMessage("PONG :tmi.twitch.tv");
        }
        else if (commandPart.contains("PONG tmi.twitch.tv")) {
            Logger.get().log("Chat: Received PONG");
        }
        else if (commandPart.contains("tmi.twitch.tv 376")) {
            // Joins on reply 376, which ends the login greeting.
            wsClient.sendMessage("JOIN #" + currentChannelName);
        }
        else if (commandPart.contains("tmi.twitch.tv JOIN")) {
            // The JOIN echo ends the sequence. The tags capability requested here supplies the tag
            // block that the id and gift-sub parsing read.
            wsClient.sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
            isJoinSequenceFinished.set(true);
        }
        else if (commandPart.contains("NOTICE * :Login authentication failed")) {
            // This branch must stay before the generic NOTICE branch below, which would also match
            // this line.
            Logger.get().logError("Chat Authentication failed, please reconnect your account to get a new proper access token. As soon as you change your access token, the connection is retried again.");
            // This ends every further reconnect attempt for this channel until
            // forceRefreshAndReconnect (a new access token).
            isClosed.set(true);
        }
        else if (commandPart.contains(":tmi.twitch.tv NOTICE *")) {
            // Strips the server prefix so that only the notice text is logged.
            String errMsg = message.trim().replace(":tmi.twitch.tv NOTICE * :","");
            if (errMsg.toLowerCase().contains("invalid nick")) {
                Logger.get().logError("Failed to log into the proper channel. Seems like the user information is not present. See errors before.");
            }
            else {
                Logger.get().logError("Error from Chat received: " + errMsg);
            }
        }
        else if (message.contains("PRIVMSG") && (!message.contains("is now hosting you"))) {
            TwitchChatMessage twitchMessage = TwitchChatMessage.from(message);
            // Carries the same three fields as the own-channel event, plus the channel name, so
            // listeners can tell channels apart.
            JSONObject localStates = new JSONObject();
            localStates.put("t2ndModChatMessage", twitchMessage.getTextMessage());
            localStates.put("t2ndModChatSender", twitchMessage.getTextSender());
            localStates.put("t2ndModChatId", twitchMessage.getId());
            localStates.put("t2ndModChatChannel", currentChannelName);
            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newModChannelmessage", localStates);
        }
        else if ((message.contains("PRIVMSG") && (message.contains("is now hosting you"))) && (!message.contains("@badge-info"))) {
            // Hosting notice without tags, ignored
        }
        else if (message.contains("USERNOTICE") && (message.contains("msg-id=raid;"))) {
            // Raid notice, ignored
        }
        else if (message.contains("USERNOTICE") && (message.contains("msg-id=submysterygift;"))) {
            // Gift sub bomb: read gifter, amount, tier and all-time count from the tags
            String gifter = Tools.parseFrom(message, "display-name=", ";");
            // Each value is the text after the first occurrence of its tag name, up to the next
            // ";".
            String amountGiftedThisTime = Tools.parseFrom(message, "msg-param-mass-gift-count=", ";");
            String tierGiftedThisTime = Tools.parseFrom(message, "msg-param-sub-plan=", ";");
            String amountGiftedEverInChannel = Tools.parseFrom(message, "msg-param-sender-count=", ";");
            // Only gifter and amount are required. Tier and all-time count may be sent as empty
            // strings.
            if ((!gifter.isEmpty()) && (!amountGiftedThisTime.isEmpty())) {
                JSONObject localStates = new JSONObject();
                localStates.put("t2ndModGiftSubBombName", gifter);
                localStates.put("t2ndModGiftSubBombAmountThisTime", amountGiftedThisTime);
                localStates.put("t2ndModGiftSubBombAmountAllTime", amountGiftedEverInChannel);
                localStates.put("t2ndModGiftSubBombTierGiftedThisTime", tierGiftedThisTime);
                localStates.put("t2ndModGiftSubBombInChatChannel", currentChannelName);
                tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.modgiftsubbomb", localStates);
            }
            else {
                Logger.get().logWarn("Detected a 'Gift Sub Bomb' but message was not complete. Cannot process the event. \n[RAW Message] " + message);
            }
        }
    }

    // ------------------------------------------------------------
    //
    // Connect to chat
    //
    public void connect() {
        // connect does not clear isClosed, so it does nothing after close().
        createWebSocketClient();
    }

    // ------------------------------------------------------------
    //
    // Reconnect
    //
    private void reconnect() {
        // A close or a failed login ends the loop here.
        if (isClosed.get()) {
            return;
        }
        // About four seconds pass before the next attempt: a one-second schedule, a two-second
        // sleep, then one more second in createWebSocketClientDelayed.
        scheduler.schedule(()-> {
            if (wsClient != null) {
                try {
                    wsClient.close();
                } catch (Exception ignored) {}
            }
            wsClient = null;
            try { Thread.sleep(2000); } catch (InterruptedException ignored) {}
            createWebSocketClientDelayed();
        }, 1, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------
    //
    // Send out messages to chat
    //
    public void doSendChatMessage(String chatMessage) {
        // Nothing is sent, and nothing is logged, while the instance is closed or has no client.
        if (isClosed.get()) {
            return;
        }
        if (wsClient != null) {
            // Writes to this instance's channel as an IRC PRIVMSG.
            wsClient.sendMessage("PRIVMSG #" + currentChannelName + " :" + chatMessage);
            // Logs only that the send was issued; nothing here confirms delivery.
            Logger.get().log("Message send to " + currentChannelName, true);
        }
    }

}
