/*
 * Empty base type returned by MessageParser; PlayCommand extends it.
 */
package com.bravovio.player2;

public abstract class ParsedMessage {

}
