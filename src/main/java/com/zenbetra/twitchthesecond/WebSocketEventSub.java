/*
 * Keeps one Twitch EventSub WebSocket session open and turns its notifications into TouchPortal
 * events. connect builds a client that hands each incoming text to a message processor, which is
 * created with processMessage as its work. When the socket closes, a new client is built after a
 * delay on a single scheduler thread. A session_welcome message stores the session id and
 * registers every subscription through subscribe, which keeps one handler per subscription type
 * and condition. Later notification messages find their handler by the same key, and each handler
 * copies event fields into a JSON object of states passed to tpCommRef.triggerEvent. link must
 * supply the communicator before events arrive, and close stops any further reconnect.
 */
package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;
import com.zenbetra.twitchthesecond.TouchPortal.TouchPortalCommunicator;
import com.zenbetra.twitchthesecond.WebSocket.GenericWebSocketClient;
import com.zenbetra.twitchthesecond.WebSocket.WebSocketEventListener;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Shared through the static get method, since the constructor is private. Connection state,
 * session data and handlers live in instance fields that the scheduler thread, the processor and
 * outside callers all reach.
 */
public class WebSocketEventSub {

    /**
     * Set by each createWebSocketClient call, and set back to null by close and by the reconnect
     * task before a new client is made.
     */
    private GenericWebSocketClient wsClient = null;
    /**
     * Every event handler below calls triggerEvent on this reference. close sets it to null, so it
     * is only usable between link and close.
     */
    private TouchPortalCommunicator tpCommRef = null;
    private TwitchEventListener twitchListener = null;
    /**
     * Once close sets this, reconnect, forceRefreshAndReconnect and createWebSocketClient all
     * return at once. Nothing in this class sets it back to false, so a closed instance never
     * connects again.
     */
    private AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * A single thread, so the reconnect task, including its two-second sleep, and the delayed
     * client creation run one after another and never overlap.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Takes the raw text that onMessage enqueues and is given processMessage as the work to run
     * for each message.
     */
    private WebSocketMessageProcessor processor = new WebSocketMessageProcessor(this::processMessage);
    /**
     * Maps each subscription, its type plus the non-empty values of its condition (see handlerKey),
     * to its handler. Entries are added only by subscribe after a successful request, and nothing
     * in this class removes them, including on revocation.
     */
    private final Map<String, Consumer<EventSubEventObject>> eventHandlers = new HashMap<>();
    /**
     * Empty until the first session_welcome. subscribe sends it with every request, and subscribe
     * is only called from the welcome branch, after this field has been set.
     */
    private String sessionId = "";
    /**
     * Defaults to 10 and is replaced by keepalive_timeout_seconds when a welcome message carries
     * it.
     */
    private Long sessionKeepAliveSeconds = 10L;
    /**
     * Empty unless a welcome message carries reconnect_url.
     */
    private String sessionReconnectUrl = "";
    private AtomicBoolean isLoading = new AtomicBoolean(false);

    private static WebSocketEventSub instance;
    private WebSocketEventSub(){}
    /**
     * Creates the instance lazily with a double check inside the class lock. load runs on any call
     * that saw a null instance before locking, so two threads racing on the very first call can
     * both run it.
     */
    public static WebSocketEventSub get(){
        if (instance == null) {
            synchronized (WebSocketEventSub.class) {
                if (instance == null) {
                    instance = new WebSocketEventSub();
                }
            }
            if (instance != null) {
                instance.load();
            }
        }
        return instance;
    }

    /////////////////////////////////////
    // Enable/Disable
    public void load(){
        // The flag is set and then cleared within the same call. When load returns, the flag is
        // false again, and the next call takes the same path.
        if (isLoading.compareAndSet(false, true)) {
            this.isLoading.set(false);
        }
    }

    /**
     * Sets the closed flag before closing the client. That way an onClose callback that fires
     * during wsClient.close() reaches reconnect(), finds the flag set and schedules nothing.
     */
    public void close(){
        isClosed.set(true);
        // Any handler that runs after this line fails on the null reference. Inside processMessage
        // that failure is logged by its outer catch, except in the ad-break handler, which catches
        // its own errors.
        this.tpCommRef = null;
        if (wsClient != null){
            try{
                // Errors from closing are swallowed so that wsClient is still cleared on the next
                // line.
                wsClient.close();
            }catch (Exception ex){
                // silent
            }
        }
        wsClient = null;
    }
    /////////////////////////////////////

    /////////////////////////////////////
    public void forceRefreshAndReconnect(){
        // Public entry point for a manual reconnect. It does nothing once close has run.
        if (isClosed.get()){
            return;
        }
        reconnect();
    }

    /**
     * Must run before any notification arrives, because the handlers use tpCommRef without a null
     * check.
     */
    public void link(TouchPortalCommunicator tpComm, TwitchEventListener twitchListener){
        this.tpCommRef = tpComm;
        this.twitchListener = twitchListener;
    }
    /////////////////////////////////////

    /////////////////////////////////////
    public void connect(){
        // Opens the socket only. Subscriptions are made later, when the server's session_welcome
        // message reaches processMessage.
        createWebSocketClient();
    }

    private void reconnect(){
        if (isClosed.get()){
            return;
        }
        // Timeline of one reconnect: the task starts after 1 second, closes the old client, sleeps
        // 2 seconds on the scheduler thread, then schedules creation 1 second later. A new client
        // is therefore built about 4 seconds after reconnect is called.
        scheduler.schedule(() -> {
            if (wsClient != null){
                try{
                    wsClient.close();
                }catch (Exception ex){
                    // silent
                }
            }
            // Cleared before the new client exists, so there is a window in which wsClient is
            // null.
            wsClient = null;

            try{
                // An interrupt cuts the pause short, but the task still goes on to create the
                // client.
                Thread.sleep(2000);
            }catch (InterruptedException ignored){}
            createWebSocketClientDelayed();
        }, 1, TimeUnit.SECONDS);
    }

    private void createWebSocketClientDelayed(){
        // Runs on the same scheduler. createWebSocketClient checks isClosed again, so a close that
        // happens during this delay still stops the new connection.
        scheduler.schedule(this::createWebSocketClient, 1, TimeUnit.SECONDS);
    }

    private void createWebSocketClient(){
        // Every path that creates a client, whether from connect or from a reconnect, stops here
        // after close.
        if (isClosed.get()){
            return;
        }
        try{
            URI wsUri = new URI(Twitch.URL_WS_EVENTSUB);
            // onOpen and onError take no action. Only onClose leads to a reconnect.
            wsClient = new GenericWebSocketClient(new WebSocketEventListener() {
                @Override
                public void onOpen() {
                }

                @Override
                public void onMessage(String message) {
                    // Only queues the text. Parsing, subscribing and event dispatch all happen
                    // later in processMessage, not inside the socket callback.
                    processor.enqueue(message);
                }

                @Override
                public void onError(Throwable error) {
                }

                @Override
                public void onClose(String reason, String code) {
                    // The case chosen only changes the log line. Every close, known code or not,
                    // falls through to reconnect().
                    switch (code) {
                        case "4000":
                            Logger.get().log("EventSub Closed (4000) - Twitch Server issues (" + reason + ")");
                            break;
                        case "4001":
                            Logger.get().log("EventSub Closed (4001) - Twitch received custom messages which is not allowed. (" + reason + ")");
                            break;
                        case "4002":
                            Logger.get().log("EventSub Closed (4002) - Twitch did not receive ping pong commmunication. (" + reason + ")");
                            break;
                        case "4003":
                            Logger.get().log("EventSub Closed (4003) - Twitch did not receive subscription within timeframe. (" + reason + ")");
                            break;
                        case "4004":
                            Logger.get().log("EventSub Closed (4004) - This connection has been disconnected within the reconnect procedure. (" + reason + ")");
                            break;
                        case "4005":
                            Logger.get().log("EventSub Closed (4005) - Transient network timeout. (" + reason + ")");
                            break;
                        case "4006":
                            Logger.get().log("EventSub Closed (4006) - Transient network error. (" + reason + ")");
                            break;
                        case "4007":
                            Logger.get().log("EventSub Closed (4007) - Reconnect URL is invalid. (" + reason + ")");
                            break;
                        default:
                            Logger.get().log("Twitch EventSub closing: " + code);
                            Logger.get().log("Twitch EventSub closing: " + reason);
                            break;
                    }

                    // reconnect returns at once after close(), so a close we started ourselves
                    // does not loop back into a new connection.
                    reconnect();
                }
            });

            // If the URI or the connection fails, the catch below logs it and nothing retries from
            // here. Only a later onClose or forceRefreshAndReconnect starts a new attempt.
            wsClient.connectToServer(wsUri);
        }catch (Exception e){
            Logger.get().logError("Could not create the websocket object for connection. Reason: " + e.getMessage());
        }
    }
    /////////////////////////////////////

    /////////////////////////////////////
    protected void processMessage(String message){
        // A plain substring test: keepalive messages are not logged, and neither is any other
        // message whose text happens to contain that word.
        if (!message.contains("session_keepalive")){
            Logger.get().log("Processing Event Sub message: " + message);
        }
        try {
            JSONParser parser = new JSONParser();
            // Text that is not valid JSON, or is not a JSON object, throws here. The outer catch
            // logs it and the message is dropped.
            JSONObject messageJson = (JSONObject) parser.parse(message);
            JSONObject messageMetaDataJson = null;
            if (messageJson.containsKey("metadata")){
                messageMetaDataJson = (JSONObject) messageJson.get("metadata");
            }
            JSONObject messagePayloadJson = null;
            JSONObject messagePayloadSessionJson = null;
            if (messageJson.containsKey("payload")){
                messagePayloadJson = (JSONObject) messageJson.get("payload");
            }
            JSONObject messagePayloadSubscriptionJson = null;
            JSONObject messagePayloadEventJson = null;

            // With no metadata or no message_type, the type stays empty and the default branch
            // ignores the message.
            String messageType = "";
            if (messageMetaDataJson != null){
                if (messageMetaDataJson.containsKey("message_type")){
                    messageType = (String) messageMetaDataJson.get("message_type");
                }
            }

            switch (messageType){
                case "session_welcome":
                    // A welcome with no payload leaves messagePayloadJson null. The call then
                    // throws, the outer catch logs it, and no subscriptions are made for the
                    // session.
                    if (messagePayloadJson.containsKey("session")){
                        messagePayloadSessionJson = (JSONObject) messagePayloadJson.get("session");
                    }
                    if (messagePayloadSessionJson != null){
                        // Each session field falls back when absent: the id to an empty string,
                        // the keepalive to 10 and the reconnect URL to an empty string.
                        sessionId = (messagePayloadSessionJson.get("id") == null) ? "" : (String) messagePayloadSessionJson.get("id");
                        sessionKeepAliveSeconds = (messagePayloadSessionJson.get("keepalive_timeout_seconds") == null) ? 10L : (Long) messagePayloadSessionJson.get("keepalive_timeout_seconds");
                        sessionReconnectUrl = (messagePayloadSessionJson.get("reconnect_url") == null) ? "" : (String) messagePayloadSessionJson.get("reconnect_url");

                        // Shared by most of the subscriptions below. With a user id of 123, for
                        // example, a poll begin is stored under the key
                        // "channel.poll.begin{broadcaster_user_id=123}".
                        JSONObject defaultCondition = new JSONObject();
                        defaultCondition.put("broadcaster_user_id", Twitch.userId);

                        // Counts failed requests among the first three prediction subscriptions
                        // only. The results of every later subscribe call are ignored.
                        int failCounter = 0;
                        // Predictions Started
                        if (!subscribe("channel.prediction.begin", "1", defaultCondition,(event) -> {
                            JSONObject localStates = new JSONObject();
                            // Prediction fields are copied as states. Each outcome becomes its own
                            // JSON string state, and no outcome count is stored; two outcomes give
                            // t2ndPredictionOption1 and t2ndPredictionOption2.
                            localStates.put("t2ndPredictionID", event.getString("id"));
                            localStates.put("t2ndPredictionTitle", event.getString("title"));
                            localStates.put("t2ndPredictionStartedAt", event.getString("started_at"));
                            localStates.put("t2ndPredictionLocksAt", event.getString("locks_at"));

                            int outcomesCount = -1;
                            if (event.get().containsKey("outcomes")) {
                                JSONArray choices = (JSONArray) event.get().get("outcomes");
                                outcomesCount = choices.size();
                                for (int i = 0; i < outcomesCount; i++) {
                                    localStates.put("t2ndPredictionOption" + (i + 1), ((JSONObject) choices.get(i)).toJSONString());
                                }
                            }

                            // Runs inside processMessage, so an exception here is caught and
                            // logged by its outer catch.
                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.prediction.begin", localStates);
                            Logger.get().log("Prediction started with title '" + event.getString("title") + "'");
                        })){
                            failCounter++;
                        }

                        // Predictions Progressed
                        if (!subscribe("channel.prediction.progress", "1", defaultCondition, (event) -> {
                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPredictionID", event.getString("id"));
                            localStates.put("t2ndPredictionTitle", event.getString("title"));
                            localStates.put("t2ndPredictionStartedAt", event.getString("started_at"));
                            localStates.put("t2ndPredictionLocksAt", event.getString("locks_at"));

                            int outcomesCount = -1;
                            if (event.get().containsKey("outcomes")) {
                                JSONArray choices = (JSONArray) event.get().get("outcomes");
                                outcomesCount = choices.size();
                                for (int i = 0; i < outcomesCount; i++) {
                                    localStates.put("t2ndPredictionOption" + (i + 1), ((JSONObject) choices.get(i)).toJSONString());
                                }
                            }

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.prediction.progress", localStates);
                            Logger.get().log("Prediction progressing with title '" + event.getString("title") + "'");
                        })){
                            failCounter++;
                        }

                        // Predictions Locked
                        if (!subscribe("channel.prediction.lock", "1", defaultCondition, (event) -> {
                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPredictionID", event.getString("id"));
                            localStates.put("t2ndPredictionTitle", event.getString("title"));
                            localStates.put("t2ndPredictionStartedAt", event.getString("started_at"));
                            // The lock event stores locked_at under the same LocksAt state that
                            // begin and progress use for locks_at.
                            localStates.put("t2ndPredictionLocksAt", event.getString("locked_at"));

                            int outcomesCount = -1;
                            if (event.get().containsKey("outcomes")) {
                                JSONArray choices = (JSONArray) event.get().get("outcomes");
                                outcomesCount = choices.size();
                                for (int i = 0; i < outcomesCount; i++) {
                                    localStates.put("t2ndPredictionOption" + (i + 1), ((JSONObject) choices.get(i)).toJSONString());
                                }
                            }

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.prediction.lock", localStates);
                            Logger.get().log("Prediction Locked with title '" + event.getString("title") + "'");
                        })){
                            failCounter++;
                        }

                        // True only when all three prediction requests failed, for example 3 > 2,
                        // while two failures (2 > 2) carry on. The break leaves the switch, skips
                        // every later subscription and schedules no reconnect.
                        if (failCounter > 2){
                            Logger.get().logError("Connection issue detected. Canceling subscriptions.");
                            break;
                        }

                        // Predictions Ended
                        subscribe("channel.prediction.end", "1", defaultCondition, (event) -> {
                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPredictionID", event.getString("id"));
                            localStates.put("t2ndPredictionTitle", event.getString("title"));
                            localStates.put("t2ndPredictionStartedAt", event.getString("started_at"));
                            // The end event adds ended_at, the winning outcome id and the status,
                            // which the begin and progress events do not set.
                            localStates.put("t2ndPredictionEndedAt", event.getString("ended_at"));
                            localStates.put("t2ndPredictionWinningId", event.getString("winning_outcome_id"));
                            localStates.put("t2ndPredictionStatus", event.getString("status"));

                            int outcomesCount = -1;
                            if (event.get().containsKey("outcomes")) {
                                JSONArray choices = (JSONArray) event.get().get("outcomes");
                                outcomesCount = choices.size();
                                for (int i = 0; i < outcomesCount; i++) {
                                    localStates.put("t2ndPredictionOption" + (i + 1), ((JSONObject) choices.get(i)).toJSONString());
                                }
                            }

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.prediction.end", localStates);
                            Logger.get().log("Prediction Ended with title '" + event.getString("title") + "' and state '" + event.getString("status") + "'");
                        });

                        // Ad Break Begin
                        subscribe("channel.ad_break.begin", "1", defaultCondition, (event) -> {
                            // The only handler that catches its own errors. Its failures are
                            // logged with an ad-break message, while the other handlers'
                            // exceptions reach processMessage's outer catch.
                            try{
                                // The + "" turns the number into a string. The boolean is also
                                // written as "true" or "false", so every state here is a string.
                                String duration = event.getInt(-1, "duration_seconds") + "";
                                String is_automatic = (event.getBoolean("is_automatic", false)) ? "true" : "false";

                                JSONObject localStates = new JSONObject();
                                localStates.put("t2ndAdBreakDuration", duration);
                                localStates.put("t2ndAdBreakIsAutomatic", is_automatic);

                                tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.adbreak_begins", localStates);
                                Logger.get().log("Ad Break started, duration: '" + duration + "' seconds");
                            }catch (Exception e){
                                Logger.get().logError("Could not process the ad break: " + e.getMessage());
                            }
                        });

                        // Poll Start
                        subscribe("channel.poll.begin", "1", defaultCondition, (event) -> {
                            String id = event.getString("id");
                            String title = event.getString("title");
                            String startedAt = event.getString("started_at");
                            String endsAt = event.getString("ends_at");
                            int bitsVotingAmount = event.getInt(-1, "bits_voting", "amount_per_vote");
                            int cpVotingAmount = event.getInt(-1, "channel_points_voting", "amount_per_vote");

                            // Stays -1 when the event has no choices key, so t2ndPollChoiceCount
                            // reads "-1" in that case.
                            int choicesCount = -1;
                            String option1Json = "{}";
                            String option2Json = "{}";
                            String option3Json = "{}";
                            String option4Json = "{}";
                            String option5Json = "{}";
                            if (event.get().containsKey("choices")) {
                                JSONArray choices = (JSONArray) event.get().get("choices");
                                choicesCount = choices.size();
                                // Fills at most five slots and ignores any further choices. With
                                // three choices, for example, Option1 to Option3 hold JSON and
                                // Option4 and Option5 stay "{}".
                                if (choicesCount > 0) {
                                    option1Json = ((JSONObject) choices.get(0)).toJSONString();
                                }
                                if (choicesCount > 1) {
                                    option2Json = ((JSONObject) choices.get(1)).toJSONString();
                                }
                                if (choicesCount > 2) {
                                    option3Json = ((JSONObject) choices.get(2)).toJSONString();
                                }
                                if (choicesCount > 3) {
                                    option4Json = ((JSONObject) choices.get(3)).toJSONString();
                                }
                                if (choicesCount > 4) {
                                    option5Json = ((JSONObject) choices.get(4)).toJSONString();
                                }
                            }

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPollID", id);
                            localStates.put("t2ndPollTitle", title);
                            localStates.put("t2ndPollStartedAt", startedAt);
                            // The poll end time comes from ends_at but is stored under an EndedAt
                            // state name.
                            localStates.put("t2ndPollEndedAt", endsAt);
                            localStates.put("t2ndPollBitsVote", bitsVotingAmount + "");
                            localStates.put("t2ndPollCpVote", cpVotingAmount + "");
                            localStates.put("t2ndPollChoiceCount", choicesCount + "");
                            localStates.put("t2ndPollOption1", option1Json);
                            localStates.put("t2ndPollOption2", option2Json);
                            localStates.put("t2ndPollOption3", option3Json);
                            localStates.put("t2ndPollOption4", option4Json);
                            localStates.put("t2ndPollOption5", option5Json);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.poll.begin", localStates);
                            Logger.get().log("Poll started with title '" + title + "'");
                        });

                        // Poll Progress
                        subscribe("channel.poll.progress", "1", defaultCondition, (event) -> {
                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPollID", event.getString("id"));
                            String title = event.getString("title");
                            localStates.put("t2ndPollTitle", title);
                            localStates.put("t2ndPollStartedAt", event.getString("started_at"));
                            localStates.put("t2ndPollEndedAt", event.getString("ends_at"));
                            localStates.put("t2ndPollBitsVote", event.getInt(-1, "bits_voting", "amount_per_vote") + "");
                            localStates.put("t2ndPollCpVote", event.getInt(-1, "channel_points_voting", "amount_per_vote") + "");

                            int choicesCount = -1;
                            if (event.get().containsKey("choices")) {
                                JSONArray choices = (JSONArray) event.get().get("choices");
                                choicesCount = choices.size();
                                // Unlike poll begin, the choice count is only set when choices
                                // exist, and missing options produce no states at all.
                                localStates.put("t2ndPollChoiceCount", choicesCount + "");
                                if (choicesCount > 0){
                                    JSONObject option = (JSONObject) choices.get(0);
                                    // Option values are stored as the objects they are in the
                                    // event, not converted to strings, unlike the top-level
                                    // states.
                                    localStates.put("t2ndPollOption1Id", option.get("id"));
                                    localStates.put("t2ndPollOption1Title", option.get("title"));
                                    localStates.put("t2ndPollOption1VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption1VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption1VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 1){
                                    JSONObject option = (JSONObject) choices.get(1);
                                    localStates.put("t2ndPollOption2Id", option.get("id"));
                                    localStates.put("t2ndPollOption2Title", option.get("title"));
                                    localStates.put("t2ndPollOption2VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption2VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption2VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 2){
                                    JSONObject option = (JSONObject) choices.get(2);
                                    localStates.put("t2ndPollOption3Id", option.get("id"));
                                    localStates.put("t2ndPollOption3Title", option.get("title"));
                                    localStates.put("t2ndPollOption3VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption3VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption3VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 3){
                                    JSONObject option = (JSONObject) choices.get(3);
                                    localStates.put("t2ndPollOption4Id", option.get("id"));
                                    localStates.put("t2ndPollOption4Title", option.get("title"));
                                    localStates.put("t2ndPollOption4VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption4VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption4VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 4){
                                    JSONObject option = (JSONObject) choices.get(4);
                                    localStates.put("t2ndPollOption5Id", option.get("id"));
                                    localStates.put("t2ndPollOption5Title", option.get("title"));
                                    localStates.put("t2ndPollOption5VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption5VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption5VotesTotal", option.get("votes"));
                                }
                            }

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.poll.progress", localStates);
                            Logger.get().log("Poll progress with title '" + title + "'");
                        });

                        // Poll Ended
                        subscribe("channel.poll.end", "1", defaultCondition, (event) -> {
                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndPollID", event.getString("id"));
                            String title = event.getString("title");
                            localStates.put("t2ndPollTitle", title);
                            String status = event.getString("status");
                            // Only the end event reports the poll status, under t2ndPollState.
                            localStates.put("t2ndPollState", status);
                            localStates.put("t2ndPollStartedAt", event.getString("started_at"));
                            localStates.put("t2ndPollEndedAt", event.getString("ends_at"));
                            localStates.put("t2ndPollBitsVote", event.getInt(-1, "bits_voting", "amount_per_vote") + "");
                            localStates.put("t2ndPollCpVote", event.getInt(-1, "channel_points_voting", "amount_per_vote") + "");

                            int choicesCount = -1;
                            if (event.get().containsKey("choices")) {
                                JSONArray choices = (JSONArray) event.get().get("choices");
                                choicesCount = choices.size();
                                localStates.put("t2ndPollChoiceCount", choicesCount + "");
                                if (choicesCount > 0){
                                    JSONObject option = (JSONObject) choices.get(0);
                                    localStates.put("t2ndPollOption1Id", option.get("id"));
                                    localStates.put("t2ndPollOption1Title", option.get("title"));
                                    localStates.put("t2ndPollOption1VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption1VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption1VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 1){
                                    JSONObject option = (JSONObject) choices.get(1);
                                    localStates.put("t2ndPollOption2Id", option.get("id"));
                                    localStates.put("t2ndPollOption2Title", option.get("title"));
                                    localStates.put("t2ndPollOption2VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption2VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption2VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 2){
                                    JSONObject option = (JSONObject) choices.get(2);
                                    localStates.put("t2ndPollOption3Id", option.get("id"));
                                    localStates.put("t2ndPollOption3Title", option.get("title"));
                                    localStates.put("t2ndPollOption3VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption3VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption3VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 3){
                                    JSONObject option = (JSONObject) choices.get(3);
                                    localStates.put("t2ndPollOption4Id", option.get("id"));
                                    localStates.put("t2ndPollOption4Title", option.get("title"));
                                    localStates.put("t2ndPollOption4VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption4VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption4VotesTotal", option.get("votes"));
                                }
                                if (choicesCount > 4){
                                    JSONObject option = (JSONObject) choices.get(4);
                                    localStates.put("t2ndPollOption5Id", option.get("id"));
                                    localStates.put("t2ndPollOption5Title", option.get("title"));
                                    localStates.put("t2ndPollOption5VotesBits", option.get("bits_votes"));
                                    localStates.put("t2ndPollOption5VotesCp", option.get("channel_points_votes"));
                                    localStates.put("t2ndPollOption5VotesTotal", option.get("votes"));
                                }
                            }

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.poll.end", localStates);
                            Logger.get().log("Poll Ends with title '" + title + "' and status '" + status + "'");
                        });

                        // New Bits message
                        subscribe("channel.bits.use", "1", defaultCondition,(event) -> {
                            // Could be anonymous.. So default is empty...
                            String userId = event.getString("user_id");
                            String userLogin = event.getString("user_login");
                            String userName = event.getString("user_name");
                            int bits = event.getInt(-1, "bits");
                            // Reads the text nested under message, as the path of two names shows.
                            String bitsMessage = event.getString("message", "text");

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndBitsUserID", userId);
                            localStates.put("t2ndBitsUserLogin", userLogin);
                            localStates.put("t2ndBitsUserName", userName);
                            localStates.put("t2ndBitsAmount", bits + "");
                            localStates.put("t2ndBitsMessage", bitsMessage);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newBits", localStates);
                            Logger.get().log(userName + " used " + bits + "!");
                        });

                        // New Subscription
                        subscribe("channel.subscribe", "1", defaultCondition,(event) -> {
                            String userId = event.getString("user_id");
                            String userLogin = event.getString("user_login");
                            String userName = event.getString("user_name");
                            String tier = event.getString("tier");
                            // Only is_gift is read from the event. Missing or false both give
                            // "false".
                            String is_gift = (event.getBoolean("is_gift", false)) ? "true" : "false";

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndSubUserID", userId);
                            localStates.put("t2ndSubUserLogin", userLogin);
                            localStates.put("t2ndSubUserName", userName);
                            // The tier string is passed through unchanged as the plan state.
                            localStates.put("t2ndSubPlan", tier);
                            localStates.put("t2ndSubIsGift", is_gift);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newSubscriber", localStates);
                            Logger.get().log(userName+ " subscribed to your channel!! ");
                        });

                        // Ended Subscription
                        subscribe("channel.subscription.end", "1", defaultCondition,(event) -> {
                            String userId = event.getString("user_id");
                            String userLogin = event.getString("user_login");
                            String userName = event.getString("user_name");
                            String tier = event.getString("tier");
                            String is_gift = (event.getBoolean("is_gift", false)) ? "true" : "false";

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndSubEndUserID", userId);
                            localStates.put("t2ndSubEndUserLogin", userLogin);
                            localStates.put("t2ndSubEndUserName", userName);
                            localStates.put("t2ndSubEndPlan", tier);
                            localStates.put("t2ndSubEndIsGift", is_gift);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.endSubscriber", localStates);
                            Logger.get().log(userName+ "'s subscription Ended ");
                        });

                        // New Follower
                        JSONObject condition = new JSONObject();
                        condition.put("broadcaster_user_id", Twitch.userId);
                        condition.put("moderator_user_id", Twitch.userId);
                        subscribe("channel.follow", "2", condition,(event) -> {
                            String userId = event.getString("user_id");
                            String userLogin = event.getString("user_login");
                            String userName = event.getString("user_name");

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndFollowUserId", userId);
                            localStates.put("t2ndFollowUserLogin", userLogin);
                            localStates.put("t2ndFollowUserName", userName);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newFollower", localStates);
                            Logger.get().log(userName + " is following you! ");
                        });

                        // Whisper subscription
                        condition = new JSONObject();
                        condition.put("user_id", Twitch.userId);
                        subscribe("user.whisper.message", "1", condition, (event) -> {
                            String whisperUserId = event.getString("from_user_id");
                            String whisperUserLogin = event.getString("from_user_login");
                            String whisperUserName = event.getString("from_user_name");
                            String whisperMessage = event.getString("whisper", "text");

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndWhisperMessage", whisperMessage);
                            localStates.put("t2ndWhisperSenderId", whisperUserId);
                            localStates.put("t2ndWhisperSenderLogin", whisperUserLogin);
                            localStates.put("t2ndWhisperSenderName", whisperUserName);

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.newwhisper", localStates);
                            Logger.get().log(whisperUserName + " send you a message: " + whisperMessage);
                        });

                        // Channel Point Redeemed
                        subscribe("channel.channel_points_custom_reward_redemption.add", "1", defaultCondition,(event) -> {
                            String CpUserId = event.getString("user_id");
                            String CpUserLogin = event.getString("user_login");
                            String CpUserName = event.getString("user_name");
                            // user_input is copied as-is. The custom and automatic reward handlers
                            // fill the same states and fire the same event, so one TouchPortal
                            // event covers both kinds of reward.
                            String CpUserInput = event.getString("user_input");
                            String CpRewardId = event.getString("reward", "id");
                            String CpRewardTitle = event.getString("reward", "title");
                            String CpRewardPrompt = event.getString("reward", "prompt");
                            int CpRewardCost = event.getInt(-1, "reward", "cost");

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndCpSenderId", CpUserId);
                            localStates.put("t2ndCpSenderLogin", CpUserLogin);
                            localStates.put("t2ndCpSenderName", CpUserName);
                            localStates.put("t2ndCpSenderInput", CpUserInput);
                            localStates.put("t2ndCpRewardId", CpRewardId);
                            localStates.put("t2ndCpRewardTitle", CpRewardTitle);
                            localStates.put("t2ndCpRewardPrompt", CpRewardPrompt);
                            localStates.put("t2ndCpRewardCost", CpRewardCost + "");

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.channelpointredemption", localStates);
                            Logger.get().log(CpUserName + " triggered channel point redemption of '" + CpRewardTitle + "'");
                        });

                        // channel.channel_points_automatic_reward_redemption.add.v2
                        //  A viewer has redeemed an automatic channel points reward on the specified channel.
                        subscribe("channel.channel_points_automatic_reward_redemption.add", "2", defaultCondition,(event) -> {
                            String CpUserId = event.getString("user_id");
                            String CpUserLogin = event.getString("user_login");
                            String CpUserName = event.getString("user_name");
                            String CpUserInput = event.getString("message", "text"); // could be optional if no message is added.
                            String CpRewardId = event.getString("reward", "type");
                            String CpRewardTitle = "";
                            // Known reward types get a readable title. Any other type is used as
                            // its own title, so a type "x" shows up as "x".
                            if (CpRewardId.equalsIgnoreCase("single_message_bypass_sub_mode")){
                                CpRewardTitle = "Send a Message in Sub Only Mode";
                            }else if (CpRewardId.equalsIgnoreCase("send_highlighted_message")){
                                CpRewardTitle = "Highlight My Message";
                            }else if (CpRewardId.equalsIgnoreCase("random_sub_emote_unlock")){
                                CpRewardTitle = "Unlock Random Sub Emote";
                            }else if (CpRewardId.equalsIgnoreCase("chosen_sub_emote_unlock")){
                                CpRewardTitle = "Choose an Emote to Unlock";
                            }else if (CpRewardId.equalsIgnoreCase("chosen_modified_sub_emote_unlock")){
                                CpRewardTitle = "Modify a Single Emote";
                            }else{
                                CpRewardTitle = CpRewardId;
                            }
                            // Automatic rewards have no prompt, so the prompt state is always
                            // empty. The cost comes from reward.channel_points instead of
                            // reward.cost.
                            String CpRewardPrompt = "";
                            int CpRewardCost = event.getInt(-1, "reward", "channel_points");

                            JSONObject localStates = new JSONObject();
                            localStates.put("t2ndCpSenderId", CpUserId);
                            localStates.put("t2ndCpSenderLogin", CpUserLogin);
                            localStates.put("t2ndCpSenderName", CpUserName);
                            localStates.put("t2ndCpSenderInput", CpUserInput);
                            localStates.put("t2ndCpRewardId", CpRewardId);
                            localStates.put("t2ndCpRewardTitle", CpRewardTitle);
                            localStates.put("t2ndCpRewardPrompt", CpRewardPrompt);
                            localStates.put("t2ndCpRewardCost", CpRewardCost + "");

                            tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.channelpointredemption", localStates);
                            Logger.get().log(CpUserName + " triggered channel point redemption of '" + CpRewardTitle + "'");
                        });

                        // The channels this user moderates plus the user's own id. Each id gets
                        // two raid subscriptions, so two moderated channels give six raid requests
                        // in total.
                        ArrayList<String> ids = Twitch.getModChannelIds();
                        ids.add(Twitch.userId);
                        for (String id : ids){
                            // Blank ids are skipped. Since handlerKey drops empty values, such an
                            // id would otherwise give the bare key "channel.raid{}".
                            if (id.trim().isEmpty()){
                                continue;
                            }
                            // Raids arriving at this broadcaster
                            JSONObject conditionToThisBroadcaster = new JSONObject();
                            conditionToThisBroadcaster.put("to_broadcaster_user_id", id);
                            subscribe("channel.raid", "1", conditionToThisBroadcaster,(event) -> {
                                String fromId = event.getString("from_broadcaster_user_id");
                                String fromLogin = event.getString("from_broadcaster_user_login");
                                String fromName = event.getString("from_broadcaster_user_name");
                                String toId = event.getString("to_broadcaster_user_id");
                                String toLogin = event.getString("to_broadcaster_user_login");
                                String toName = event.getString("to_broadcaster_user_name");
                                int viewers = event.getInt(-1, "viewers");

                                JSONObject localStates = new JSONObject();
                                localStates.put("t2ndRaidFromId", fromId);
                                localStates.put("t2ndRaidFromLogin", fromLogin);
                                localStates.put("t2ndRaidFromName", fromName);
                                localStates.put("t2ndRaidToId", toId);
                                localStates.put("t2ndRaidToLogin", toLogin);
                                localStates.put("t2ndRaidToName", toName);
                                localStates.put("t2ndRaidViewers", viewers + "");

                                // The lambda captures id from this pass of the loop. A raid on the
                                // user's own channel fires raid, and a raid on a moderated channel
                                // fires modraid.
                                if (id.equalsIgnoreCase(Twitch.userId)){
                                    tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.raid", localStates);
                                    Logger.get().log(fromName + " raided " + toName);
                                }else{
                                    tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.modraid", localStates);
                                    Logger.get().log("[Mod Event] " + fromName + " raided " + toName);
                                }
                            });

                            // Raids started by this broadcaster
                            JSONObject conditionFromThisBroadcaster = new JSONObject();
                            conditionFromThisBroadcaster.put("from_broadcaster_user_id", id);
                            subscribe("channel.raid", "1", conditionFromThisBroadcaster,(event) -> {
                                String fromId = event.getString("from_broadcaster_user_id");
                                String fromLogin = event.getString("from_broadcaster_user_login");
                                String fromName = event.getString("from_broadcaster_user_name");
                                String toId = event.getString("to_broadcaster_user_id");
                                String toLogin = event.getString("to_broadcaster_user_login");
                                String toName = event.getString("to_broadcaster_user_name");
                                int viewers = event.getInt(-1, "viewers");

                                JSONObject localStates = new JSONObject();
                                localStates.put("t2ndRaidFromId", fromId);
                                localStates.put("t2ndRaidFromLogin", fromLogin);
                                localStates.put("t2ndRaidFromName", fromName);
                                localStates.put("t2ndRaidToId", toId);
                                localStates.put("t2ndRaidToLogin", toLogin);
                                localStates.put("t2ndRaidToName", toName);
                                localStates.put("t2ndRaidViewers", viewers + "");

                                // Same choice for outgoing raids: the user's own id fires
                                // from_raid, any other id fires from_modraid.
                                if (id.equalsIgnoreCase(Twitch.userId)){
                                    tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.from_raid", localStates);
                                    Logger.get().log(fromName + " raided " + toName);
                                }else{
                                    tpCommRef.triggerEvent("com.zenbetra.twitchthesecond.from_modraid", localStates);
                                    Logger.get().log("[Mod Event] " + fromName + " raided " + toName);
                                }

                            });
                        }
                        // Ends the welcome case after all subscriptions have been attempted.
                        break;
                    }else{
                        Logger.get().logError("Session object could not be found?");
                    }
                    break;
                case "session_keepalive":
                    // Can be safely ignored.
                    break;
                // No action is taken for this message. Reconnection in this class comes only from
                // onClose and forceRefreshAndReconnect.
                case "session_reconnect":
                    break;
                case "notification":
                    if (messagePayloadJson.containsKey("subscription")){
                        messagePayloadSubscriptionJson = (JSONObject) messagePayloadJson.get("subscription");
                    }
                    if (messagePayloadJson.containsKey("event")){
                        messagePayloadEventJson = (JSONObject) messagePayloadJson.get("event");
                    }
                    String subscriptionType = "";
                    if (messagePayloadSubscriptionJson != null && messagePayloadSubscriptionJson.containsKey("type")){
                        subscriptionType = (String) messagePayloadSubscriptionJson.get("type");
                    }
                    // Dispatch is by subscription type and condition. A missing subscription object
                    // or type has no handler and is logged as a warning.
                    Consumer<EventSubEventObject> handler = eventHandlers.get(handlerKey(subscriptionType, (messagePayloadSubscriptionJson == null) ? null : (JSONObject) messagePayloadSubscriptionJson.get("condition")));
                    if (handler != null) {
                        // The handler runs synchronously here, so its exceptions reach the outer
                        // catch. If the payload has no event, the wrapper is built around null.
                        handler.accept(new EventSubEventObject(messagePayloadEventJson));
                    }else{
                        Logger.get().logWarn("Received event not subscribed to: " + messagePayloadJson.toJSONString());
                    }
                    break;
                case "revocation":
                    if (messagePayloadJson.containsKey("subscription")){
                        messagePayloadSubscriptionJson = (JSONObject) messagePayloadJson.get("subscription");
                    }
                    if (messagePayloadSubscriptionJson != null){
                        // Only logs. Missing status or type fields are reported as "Unknown".
                        String status = (messagePayloadSubscriptionJson.get("status") == null) ? "Unknown" : (String) messagePayloadSubscriptionJson.get("status");
                        String type = (messagePayloadSubscriptionJson.get("type") == null) ? "Unknown" : (String) messagePayloadSubscriptionJson.get("type");
                        Logger.get().log("Twitch EventSub subscription partly be revoked, [Status] " + status + " [Type] " + type);
                    }else{
                        Logger.get().logError("Twitch EventSub revoke message does not have a subscription object. Received payload:\n" + messagePayloadJson.toJSONString());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Catches everything from parsing, casting and the handlers, so one bad message never
            // stops the processor from handling the next.
            Logger.get().logError("Failed to process Event Sub message. Message not processed. Reason: " + e.getMessage());
        }
    }

    /**
     * Sends the request with the current session id. The handler is stored only when
     * Twitch.subscribeToEventSub reports success, and that result is returned so the caller can
     * count failures.
     */
    private boolean subscribe(String type, String version, JSONObject condition, Consumer<EventSubEventObject> handler){
        boolean result = Twitch.subscribeToEventSub(sessionId, type, version, condition);
        if (result){
            Logger.get().log("Storing event listener for: " + type);
            // The key is built from the same condition object that was sent. A later welcome that
            // subscribes again replaces the handler under that key instead of adding a second one.
            this.eventHandlers.put(handlerKey(type, condition), handler);
        }
        return result;
    }

    /**
     * The key of one subscription: its type plus the non-empty values of its condition with their
     * names, so that the raids to and from each channel keep a handler of their own.
     */
    private static String handlerKey(String type, JSONObject condition){
        // A sorted map makes the key independent of the order in which the JSON object lists its
        // keys, so the subscribe-side and notification-side conditions build the same string.
        TreeMap<String, Object> values = new TreeMap<>();
        if (condition != null){
            for (Object key : condition.keySet()){
                Object value = condition.get(key);
                // Null and empty values are dropped, so a condition with extra empty-valued keys
                // still gives the same key as the one stored.
                if (value != null && !value.toString().isEmpty()){
                    values.put(key.toString(), value);
                }
            }
        }
        // Relies on TreeMap's string form, for example "channel.raid" plus
        // "{to_broadcaster_user_id=555}". With no usable condition values, the result is the type
        // followed by "{}".
        return type + values;
    }
}
