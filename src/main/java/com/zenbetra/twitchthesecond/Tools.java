/*
 * Static helpers that open a URL in the system browser, draw text inside a box of fixed inner
 * width, cut out the text between two markers, and sleep without a checked exception. The methods
 * share no state, and each works on its own. openWebsite reports failures only through the logger.
 * parseFrom returns an empty string when a marker is missing. sleep swallows any exception.
 */
package com.zenbetra.twitchthesecond;

import com.zenbetra.twitchthesecond.TouchPortal.Logger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class Tools {

    // ---------------------------------------------
    //
    // Open website in System Default browser
    //
    public static void openWebsite(String url) {
        // Deals with linux and spaces in url
        url = url.replace(" ", "%20");
        if (OS.isLinuxOs()) {
            Runtime runtime = Runtime.getRuntime();
            try {
                // Runtime.exec splits this single command string on whitespace, which is why
                // spaces are encoded first. A raw space would cut the URL into separate arguments
                // for xdg-open.
                runtime.exec("xdg-open " + url);
            } catch (IOException e) {
                Logger.get().logError("Could not load " + url + " (IOException): " + e.getLocalizedMessage());
            } catch (Exception e1) {
                Logger.get().logError("Could not load " + url + " (Exception): " + e1.getLocalizedMessage());
            }
        }
        // Other OS than Linux
        else {
            // Both checks are needed because the desktop integration as a whole and its BROWSE
            // action can each be missing. getDesktop is only reached once the first check reports
            // support.
            if (Desktop.isDesktopSupported()) {
                if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        // new URI parses strictly, so illegal characters other than spaces are not
                        // encoded here and end in the URISyntaxException branch instead.
                        URI oURL = new URI(url);
                        desktop.browse(oURL);
                    } catch (IOException error) {
                        Logger.get().logError("Could not load " + url + " (IOException): " + error.getLocalizedMessage());
                    } catch (URISyntaxException e1) {
                        Logger.get().logError("Could not load " + url + " (URISyntaxException): " + e1.getLocalizedMessage());
                    } catch (Exception e) {
                        Logger.get().logError("Could not load " + url + " (Exception): " + e.getLocalizedMessage());
                    }
                } else {
                    Logger.get().logError("Could not load url because no default browser is available on your system. ");
                }
            } else {
                Logger.get().logError("Could not load url because no default browser is available on your system. ");
            }
        }
    }

    // ---------------------------------------------
    //
    // Boxed log rendering
    //
    public static String renderBoxedLog(int width, String text) {
        // split drops trailing empty strings, so text ending in newlines adds no blank rows. Empty
        // text still yields one blank row.
        String[] rawLines = text.split("\n");
        //
        // First we need to match the width
        //
        List<String> lines = new ArrayList<>();
        for(String raw : rawLines) {
            // Wraps hard at width with no regard to words: with width 5, "abcdefgh" becomes
            // "abcde" and "fgh", while a line of exactly 5 characters stays whole.
            while (raw.length() > width) {
                String newLine = raw.substring(0, width);
                raw = raw.substring(width);
                lines.add(newLine);
            }
            lines.add(raw);
        }
        //
        // Render box
        //
        StringBuilder sb = new StringBuilder();
        sb.append("╔");
        // The border is width+2 long to cover the single space on each side of the content. For
        // width 5, the top reads ╔, then seven ═, then ╗.
        for(int i = 0; i < width+2; i++) { sb.append("═"); }
        sb.append("╗\n");
        for(String line : lines) {
            sb.append("║ " + line);
            // Pads each row up to width so the right edge lines up. After wrapping no row is
            // longer than width, so this loop never has to shorten one.
            for(int i = 0; i < width - line.length(); i++) { sb.append(" "); }
            sb.append(" ║\n");
        }
        sb.append("╚");
        for(int i = 0; i < width+2; i++) { sb.append("═"); }
        // The bottom border ends without a newline, unlike the rows above it.
        sb.append("╝");
        return sb.toString();
    }

    // ---------------------------------------------
    //
    // Parsing Tools
    //
    public static String parseFrom(String wholeString, String startString, String endString) {
        // Uses the first startString only. For example, "a=1;b=2;" with "b=" and ";" gives "2".
        int start = wholeString.indexOf(startString);
        if (start > -1) {
            // The end search starts after the whole start marker, so a start marker that itself
            // contains endString cannot end the match at once.
            int end = wholeString.indexOf(endString, start+startString.length());
            if (end > -1) {
                return wholeString.substring(start+startString.length(), end);
            }
        }
        // An empty result means either that a marker is missing or that the value between the
        // markers is empty; callers cannot tell these apart.
        return "";
    }

    // ---------------------------------------------
    //
    // Sleep Tool
    //
    public static void sleep(int millis) {
        try {
            // Any exception, including an interruption, ends the wait early and is swallowed, so
            // the call always returns normally.
            Thread.sleep(millis);
        }
        catch (Exception ignored) {}
    }

}
