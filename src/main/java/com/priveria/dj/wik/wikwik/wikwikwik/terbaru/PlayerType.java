/*
 * Lists the player kinds a screen can ask for; STREAM is the one constant.
 */
package com.priveria.dj.wik.wikwik.wikwikwik.terbaru;

/**
 * The kind of player the screens use. Streaming through AudioService is the only kind.
 */
public enum PlayerType {
	STREAM
}
