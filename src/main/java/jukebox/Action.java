/*
 * Declares an abstract command whose subclasses do their work in a no-argument execute().
 */
package jukebox;

public abstract class Action
{
	public Action()
	{
	}
	
	public abstract void execute();
}
