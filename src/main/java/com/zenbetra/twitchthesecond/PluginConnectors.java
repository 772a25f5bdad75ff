/*
 * Declares an empty class with no fields or methods.
 */
package com.zenbetra.twitchthesecond;

public class PluginConnectors {

}
