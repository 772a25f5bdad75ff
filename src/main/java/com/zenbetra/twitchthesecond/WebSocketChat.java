/*
 * Keeps one chat connection alive through a loop of callbacks. connect() builds a client, the open
 * callback sends PASS and NICK, each received line is queued to processMessage, and the server's
 * replies drive JOIN and the capability request. A close callback calls reconnect(), which on the
 * single-thread scheduler drops the old client and queues a new createWebSocketClient. The socket
 * callbacks, the join timer and the scheduler all read and replace wsClient and the atomic flags.
 * isClosed is the gate that creation, reconnect and sending check. link() has to come before
 * traffic arrives, since events go out through tpCommRef.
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

/**
 * Singleton Twitch IRC-over-WebSocket connection for the user's own channel, or for
 * Twitch.chatChannelForMods when that is set. Chat and gift-sub events are forwarded to Touch
 * Portal. The connection reconnects after every close until close() is called, which is final, or
 * until a failed login, after which only forceRefreshAndReconnect connects again.
 */
public class WebSocketChat {

    /**
     * Set on the first "Connection failed" error so that a run of failures is logged once, and
     * cleared on the next successful open. While it is set, the "Connecting" line is also
     * suppressed.
     */
    private AtomicBoolean msgHandlerNotConnectMentioned = new AtomicBoolean(false);
    /**
     * Set by close() and by a failed login, and cleared only in forceRefreshAndReconnect. While it
     * is set, createWebSocketClient, reconnect and doSendChatMessage return at once.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Cleared at the start of each authentication and set when the JOIN echo arrives. The
     * ten-second timer task reads it to decide whether to resend the login.
     */
    private AtomicBoolean isJoinSequenceFinished = new AtomicBoolean(false);
    private GenericWebSocketClient wsClient = null;
    /**
     * One Timer serves every connection, and each open schedules another one-shot task on it.
     */
    private Timer ensureChatJoinedTimer = new Timer();
    private TouchPortalCommunicator tpCommRef = null;
    private TwitchEventListener twitchListener = null;
    /**
     * A single thread runs the reconnect tasks and the delayed creations one after another, so the
     * two-second sleep inside reconnect holds up whatever is queued behind it.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Socket frames are only enqueued here, and each queued line is handed to processMessage.
     */
    private WebSocketMessageProcessor processor = new WebSocketMessageProcessor(this::processMessage);
    /**
     * Extra wait, in milliseconds, while no login name is known. Traced: the waits are 2000, 4000,
     * 6000, 8000, then 10000 each time after that, because waitTime stops growing at 8000.
     */
    private int waitTime = 0;
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    // ------------------------------------------------------------
    //
    // Singleton
    //
    private static WebSocketChat instance;
    private WebSocketChat() {}
    /**
     * Creates the single instance on the first call under a class lock, then calls load() outside
     * the lock.
     */
    public static WebSocketChat get() {
        if (instance == null) {
            synchronized (WebSocketChat.class) {
                if (instance == null) {
                    instance = new WebSocketChat();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    // ------------------------------------------------------------
    //
    // Loader
    //
    public void load() {
        if (isLoading.compareAndSet(false, true)) {
            isLoading.set(false);
        }
    }

    // ------------------------------------------------------------
    //
    // Linker
    //
    public void link(TouchPortalCommunicator tpComm, TwitchEventListener twitchListener) {
        // processMessage forwards events through tpCommRef, and forceRefreshAndReconnect refuses
        // to run while it is null, so link is expected before connect.
        this.tpCommRef = tpComm;
        this.twitchListener = twitchListener;
    }

    // ------------------------------------------------------------
    //
    // Closer
    //
    public void close() {
        // isClosed is set before the socket is closed so that any reconnect path that runs
        // afterwards returns at once.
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
        // Validate incoming base information
        if (Twitch.userLogin.trim().isEmpty()) {
            Logger.get().logError("Can't start chat connection as no proper user object is available. Are your credentials still valid?");
            // This waits and then retries by calling itself on the same thread. That thread stays
            // blocked until a login name appears or close() sets isClosed.
            try {
                Thread.sleep(2000 + waitTime);
            } catch (InterruptedException ignored) { }
            if (waitTime < 8000) waitTime += 2000;
            createWebSocketClient();
            return;
        }
        // A present login resets the backoff, so the next missing-login run starts again at two
        // seconds.
        waitTime = 0;
        try {
            URI wsUri = new URI(Twitch.URL_WS_CHAT);
            // Stays quiet while a series of connection failures has already been announced.
            if (!msgHandlerNotConnectMentioned.get()) {
                Logger.get().log("Connecting to Twitch Chat", true);
            }
            wsClient = new GenericWebSocketClient(new WebSocketEventListener() {
                @Override
                public void onOpen() {
                    // Clearing the flag lets the next run of failures be announced again and
                    // brings back the "Connecting" log line.
                    msgHandlerNotConnectMentioned.set(false);
                    startAuthenticationCommunication();
                }
                @Override
                public void onMessage(String message) {
                    processor.enqueue(message);
                }
                @Override
                public void onError(Throwable error) {
                    // onError itself never calls reconnect; in this class only onClose does.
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
                        // Nulling wsClient makes the join timer and doSendChatMessage skip the
                        // dead client.
                        wsClient = null;
                    }
                    // An authentication failure is only logged differently here; reconnect is
                    // still called below.
                    if (reason.contains("Authentication failed")) {
                        Logger.get().log("Authentication failed...", true);
                    }
                    else {
                        Logger.get().log("WebSocket is closed (reason=" + reason + "). Trying to reconnect... ", false);
                    }
                    // This returns without scheduling anything if close() ran or a failed login
                    // notice set isClosed.
                    reconnect();
                }
            });
            wsClient.connectToServer(wsUri);
        } catch (Exception e) {
            // A failure here is only logged; this catch schedules no further attempt.
            Logger.get().logError("Could not create the websocket object for connection. Reason: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------
    //
    // Delayed creation of the WebSocket Client
    //
    private void createWebSocketClientDelayed() {
        // Adds one more second on the scheduler before the client is built.
        scheduler.schedule(()-> createWebSocketClient(), 1, TimeUnit.SECONDS);
    }

    // ------------------------------------------------------------
    //
    // Authenticate to the chat servers
    //
    protected void startAuthenticationCommunication() {
        Logger.get().log("Twitch connection opened to Chat Services, processing authentication...");
        // Each connection has a join sequence of its own.
        isJoinSequenceFinished.set(false);
        // PASS has to precede NICK, as in IRC registration. The token is sent after the "oauth:"
        // prefix.
        this.wsClient.sendMessage("PASS oauth:" + Twitch.accessToken);
        this.wsClient.sendMessage("NICK " + Twitch.userLogin);
        // A one-shot task fires ten seconds after this open and resends PASS and NICK, but only if
        // no JOIN echo arrived and a client still exists.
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
        if (commandPart.contains("PING :tmi.twitch.tv")) {
            // Answering each server PING keeps the connection from being dropped by the server.
            wsClient.sendMessage("PONG :tmi.twitch.tv");
        }
        else if (commandPart.contains("PONG tmi.twitch.tv")) {
            Logger.get().log("Chat: Received PONG");
        }
        else if (commandPart.contains("tmi.twitch.tv 376")) {
            // Reply 376 ends the server's login greeting. Only after it is the channel joined,
            // either the user's own channel or, when it is set, the trimmed chatChannelForMods.
            if ((Twitch.chatChannelForMods == null) || Twitch.chatChannelForMods.trim().isEmpty()) {
                wsClient.sendMessage("JOIN #" + Twitch.userLogin);
            }
            else {
                wsClient.sendMessage("JOIN #" + Twitch.chatChannelForMods.trim());
            }
        }
        else if (commandPart.contains("tmi.twitch.tv JOIN")) {
            // The echo of the JOIN ends the sequence. The tags capability requested here is what
            // makes later lines carry the @ tag block that parseId and the gift-sub parsing read.
            wsClient.sendMessage("CAP REQ :twitch.tv/tags twitch.tv/commands");
            isJoinSequenceFinished.set(true);
        }
        else if (commandPart.contains("NOTICE * :Login authentication failed")) {
            // This branch must stay ahead of the generic NOTICE branch below, whose pattern also
            // matches this login failure line.
            Logger.get().logError("Chat Authentication failed, please reconnect your account to get a new proper access token. As soon as you change your access token, the connection is retried again.");
            // This stops all further reconnects until forceRefreshAndReconnect (a new access token).
            isClosed.set(true);
        }
        else if (commandPart.contains(":tmi.twitch.tv NOTICE *")) {
            // Example: ":tmi.twitch.tv NOTICE * :Improperly formatted auth" leaves "Improperly
            // formatted auth" to be logged.
            String errMsg = message.trim().replace(":tmi.twitch.tv NOTICE * :","");
            if (errMsg.toLowerCase().contains("invalid nick")) {
                Logger.get().logError("Failed to log into the proper channel. Seems like the user information is not present. See errors before.");
            }
            else {
                Logger.get().logError("Error from Chat received: " + errMsg);
            }
        }
        else if (message.contains("PRIVMSG") && (!message.contains("is now hosting you"))) {
            // :user!user@user.tmi.twitch.tv PRIVMSG #channel :test
            TwitchChatMessage twitchMessage = TwitchChatMessage.from(message);
            JSONObject localStates = new JSONObject();
            localStates.put("t2ndChatMessage", twitchMessage.getTextMessage());
            localStates.put("t2ndChatSender", twitchMessage.getTextSender());
            localStates.put("t2ndChatId", twitchMessage.getId());
            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newmessage", localStates);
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
            // Only gifter and amount are required. A missing tier or all-time count is sent as an
            // empty string, and the raw tier value is passed on unchanged.
            if ((!gifter.isEmpty()) && (!amountGiftedThisTime.isEmpty())) {
                JSONObject localStates = new JSONObject();
                localStates.put("t2ndGiftSubBombName", gifter);
                localStates.put("t2ndGiftSubBombAmountThisTime", amountGiftedThisTime);
                localStates.put("t2ndGiftSubBombAmountAllTime", amountGiftedEverInChannel);
                localStates.put("t2ndGiftSubBombTierGiftedThisTime", tierGiftedThisTime);
                tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.giftsubbomb", localStates);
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
        // connect does not clear isClosed, so after close() it does nothing.
        createWebSocketClient();
    }

    // ------------------------------------------------------------
    //
    // Reconnect
    //
    private void reconnect() {
        // A close or a failed login stops the loop here.
        if (isClosed.get()) {
            return;
        }
        // Traced: 1 s before this task, a 2 s sleep, then 1 s in createWebSocketClientDelayed, so
        // about four seconds pass between a close and the next attempt.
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
        if (isClosed.get()) {
            return;
        }
        if (wsClient != null) {
            // Always sends to the user's own channel as an IRC PRIVMSG. The text is dropped
            // without notice while closed or while no client exists.
            wsClient.sendMessage("PRIVMSG #" + Twitch.userLogin + " :" + chatMessage);
        }
    }

}
