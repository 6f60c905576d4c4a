// Stand-in for Amazon GameCircle's AmazonGamesStatus (state of the games service).
package com.amazon.ags.api;

public enum AmazonGamesStatus {
    INITIALIZING, SERVICE_CONNECTED, SERVICE_NOT_OPTED_IN, NOT_AUTHENTICATED, CANNOT_BIND
}
