package com.norrivik.thirdpartylibs;

/**
 * The game's log, the engine's log under the name the game's classes import.
 */
public class Log extends com.norrivik.mge.log.Log {
}
