/*
 * A single-value enum naming the player's one way of taking audio.
 */
package com.dalrevik.chilat.sa;

/**
 * How the player takes its audio: streamed through AudioService.
 */
public enum PlayerType {
  STREAM
}
