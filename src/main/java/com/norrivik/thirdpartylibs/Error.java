package com.norrivik.thirdpartylibs;

/**
 * The game's exception handling, the engine's under the name the game's classes use.
 */
public class Error extends com.norrivik.mge.log.Error {
}
