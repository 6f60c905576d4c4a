/*
 * Event name patterns in which XX marks a variable part that getComplexEvent matches by prefix.
 */
package com.norrivik.analytics.impl;

public enum ComplexGameEvent {
    xp_level_XX,
    FIRST_m_coins_XX_level,
    m_coins_XX_level;
}
