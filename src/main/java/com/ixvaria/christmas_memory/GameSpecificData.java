package com.ixvaria.christmas_memory;

/**
 * Marks the data that a game screen keeps for itself. GameBase implements it; it has no member,
 * as nothing calls one.
 */
public interface GameSpecificData {
}
