package com.minonix.iportal.events;

/**
 * Asks MainActivity to recompute its unread badge.
 */
public class RefreshMainActivityEvent {
}
