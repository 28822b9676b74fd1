package org.sytavik.wbpalmstar.plugin.uexim;

/**
 * Plays voice messages of the chat service (the service only creates it).
 */
public class VoicePlayer {
}
