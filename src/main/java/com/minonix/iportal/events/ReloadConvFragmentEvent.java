package com.minonix.iportal.events;

/**
 * Asks the message screens to switch back to the conversation list.
 */
public class ReloadConvFragmentEvent {
}
