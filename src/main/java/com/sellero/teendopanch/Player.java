/*
 * Names the three players; Card.thrownBy holds one of them.
 */
package com.sellero.teendopanch;

public enum Player
{
    PLAYER_1,
    PLAYER_2,
    PLAYER_3
}
