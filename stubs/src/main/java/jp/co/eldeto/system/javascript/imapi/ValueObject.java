package jp.co.eldeto.system.javascript.imapi;

import org.mozilla.javascript.ScriptableObject;

/**
 * Stands in for the host platform's plain script object. Written against Rhino's own package,
 * it moves to jp.co.eldeto.system.javascript with Rhino when the stubs jar is shaded.
 */
public class ValueObject extends ScriptableObject
{
	public String getClassName()
	{
		return "Object";
	}
}
