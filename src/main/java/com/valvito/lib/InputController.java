package com.valvito.lib;

/**
 * Receives the pointer and the Up/Down keys of a screen that moves a cursor over its items.
 */
public interface InputController {

	void touch(int x, int y);

	void release(int x, int y);

	void moveUp();

	void moveDown();
}
