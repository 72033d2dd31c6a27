package com.minonix.iportal.events;

/**
 * Posted after the conversations were fetched over HTTP, so unread counts are recomputed.
 */
public class HttpQueryConvsEvent {
}
