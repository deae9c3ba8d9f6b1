/*
 * Declares no members; Launcher extends it.
 */
package jukebox;

public abstract class Base {
}
