/*
 * Holds one parsed chat line: its text, its sender name and its message id, all defaulting to
 * empty strings. from() is the parser. It builds an instance, takes the text and sender from
 * positions around the PRIVMSG command, and then lets parseId read the id from the tag block when
 * one is present.
 */
package com.zenbetra.twitchthesecond;

public class TwitchChatMessage {
    private String textMessage = "";
    private String textSender = "";
    private String id = "";

    // ------------------------------------------------------
    //
    // Constructor
    //
    public TwitchChatMessage() {}

    // ------------------------------------------------------
    //
    // Parse Chat messages
    //
    public static TwitchChatMessage from(String message) {
        //
        // Split the incoming message into 2 messages, the before and after
        // Like :user!user@user.tmi.twitch.tv PRIVMSG #channel :test
        //
        TwitchChatMessage msg = new TwitchChatMessage();
        // Any failure while parsing makes from() return null instead of a partial message. For
        // example, a line without PRIVMSG makes indexOf return -1, and substring then throws.
        try {
            int section2Start = message.indexOf("PRIVMSG");
            String sub = message.substring(section2Start);
            int sectionMsg = sub.indexOf(" :");
            String chatMessage = sub.substring(sectionMsg+2).replaceAll("(\\r|\\n)","");
            // Without a leading tag block the line itself starts with ":" and the sender.
            int section1Start = message.startsWith(":") ? -1 : message.indexOf(" :");
            // With section1Start at -1, indexOf searches from index 0 and the substring starts at
            // 1, just past the leading ":". With tags, the first " :" ends the tag block and +2
            // skips it. Both cases give "user".
            int sectionEndName = message.indexOf("!", section1Start);
            String sender = message.substring(section1Start+2, sectionEndName);
            msg.setTextMessage(chatMessage);
            msg.setTextSender(sender);
            msg.parseId(message);
            return msg;
        }
        catch(Exception e) { return null; }
    }

    // ------------------------------------------------------
    //
    // Try to parse the ID if available.
    //
    private void parseId(String incomingString) {
        // @badge-info=...;id=2f8af633-f053-4a4a-bb31-acb251cf9335;...
        int start = incomingString.indexOf(";id=");
        // The end is searched after ";id=", so the id runs to the next ";". An id that is the
        // first tag (right after "@"), or the last one with no ";" after it, leaves id empty.
        int end = incomingString.indexOf(";", start+4);
        if ((start == -1) || (end == -1) || (start >= end)) {
            return;
        }
        id = incomingString.substring(start+4, end);
    }

    // ------------------------------------------------------
    //
    // Getters / Setters
    //
    public String getTextMessage()                        { return textMessage;        }
    public void setTextMessage(String textMessage)        { this.textMessage = textMessage;        }

    public String getTextSender()                         { return textSender;     }
    public void setTextSender(String textSender)          { this.textSender = textSender;    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
