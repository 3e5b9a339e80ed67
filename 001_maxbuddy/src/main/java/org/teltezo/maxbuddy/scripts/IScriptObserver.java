/*
 * Receives a script's debug text, errors and reload resets.
 */
package org.teltezo.maxbuddy.scripts;

import javax.script.ScriptException;

public interface IScriptObserver {
	void pushDebug( String str );
	void pushException( ScriptException ex );
	void reset();
}
