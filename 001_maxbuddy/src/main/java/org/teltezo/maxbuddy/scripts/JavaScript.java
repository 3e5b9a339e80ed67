/*
 * Wraps one script file: it loads the file into a JavaScript engine, reads its metadata through
 * the script's getInfo function, and runs the script's run function on a schedule. execute is the
 * entry point. Each call first checks the file's modification time through reload, which
 * re-evaluates the file when it has changed, and then decides whether to run now. An attached
 * observer receives debug text, errors and resets, and its presence makes the script run even when
 * it is disabled in settings. execute and setListener are synchronized, so reloads and runs on one
 * instance never interleave.
 */
package org.teltezo.maxbuddy.scripts;

import de.eq3.max.al.core.cubestate.IDevice;
import de.eq3.max.al.core.cubestate.IRoom;
import de.eq3.max.al.core.cubestate.devices.IShutterContactDeviceState;

import java.io.File;
import java.util.Random;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.DummyConnection;

public class JavaScript implements Comparable<JavaScript> {

	/**
	 * A loaded script keeps these defaults unless its getInfo sets the fields. interval is in
	 * seconds, since executeNow multiplies it by 1000.
	 */
	public static class ScriptInfo {
		public String name = "Unbenannt";
		public String description = "Keine Beschreibung";
		public int interval = 30;

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public int getInterval() {
			return interval;
		}
	}

	public final static Log log = LogFactory.getLog( JavaScript.class );

	private final File _scriptFile;
	private long _lastReload;
	private Invocable _invocable;
	private ScriptInfo _info = new ScriptInfo();
	private IScriptObserver _observer;
	/**
	 * Set by setListener so the next execute runs at once and ignores the schedule. It is cleared
	 * only on that path, which needs an observer.
	 */
	private boolean _executeOnce;
	/**
	 * Wall-clock time in milliseconds before which a scheduled run is skipped.
	 */
	private long _nextExecution;

	public JavaScript( File scriptFile ) throws Exception {
		_scriptFile = scriptFile;
		reload();
	}

	public File getScriptFile() {
		return _scriptFile;
	}

	public ScriptInfo getInfo() {
		return _info;
	}

	@Override
	public int compareTo( JavaScript o ) {
		// A script's getInfo can set name to null, so such pairs are ordered by file name instead.
		if( _info.name == null || o._info.name == null ) {
			return _scriptFile.getName().compareTo( o._scriptFile.getName() );
		}
		return _info.name.compareTo( o._info.name );
	}

	public boolean isEnabled() {
		// Stored per file name with a default of false, so a newly found script starts disabled.
		return Settings.getBoolean("script.enabled." + _scriptFile.getName(), false);
	}

	public void setEnabled( boolean selected ) {
		Settings.putBoolean( "script.enabled." + _scriptFile.getName(), selected );
	}

	public synchronized void execute( BuddyConnection connection ) throws Exception {

		// reload runs first on every call. With an observer attached, a changed file or a pending
		// setListener request runs the script immediately, whatever the interval.
		if( ( reload() || _executeOnce ) && _observer != null ) {
			_executeOnce = false;
			executeNow( connection );

		} else if( isEnabled() || _observer != null ) {

			// Reached when the script is enabled or observed. Calls are skipped until the interval
			// set by the last run has passed; for example, an interval of 30 skips calls for 30000
			// ms.
			if (System.currentTimeMillis() < _nextExecution) {
				return;
			}

			executeNow(connection);
		}
	}

	private void executeNow(BuddyConnection connection) throws Exception {
		IScriptObserver observer = _observer;
		try {

			// The next time is set before invoking, so a run that throws still waits a full
			// interval.
			_nextExecution = System.currentTimeMillis() + _info.interval * 1000L;

			if( _invocable != null ) {
				log.debug( "executeScript(" + _scriptFile.getName() + ")" );
				if( observer != null ) {
					observer.pushDebug( "Skript ausf\u00fchren..." );
				}
				// A fresh helper is made for each run. util and buddy name the same object, and
				// all three bindings are in the engine before run is called.
				ScriptUtil util = new ScriptUtil( connection );
				((ScriptEngine) _invocable).put( "util", util );
				((ScriptEngine) _invocable).put( "buddy", util );
				((ScriptEngine) _invocable).put( "connection", connection );
				_invocable.invokeFunction( "run" );
			}
		} catch( ScriptException ex ) {
			if( observer != null ) {
				observer.pushException( ex );
			}
			throw ex;
		}
	}

	private boolean reload() throws Exception {
		// File.lastModified is 0 for a missing file. An unchanged time keeps the loaded state as
		// it is and returns false.
		if( _lastReload == _scriptFile.lastModified() ) {
			return false;
		}

		_lastReload = _scriptFile.lastModified();
		// Cleared first so a failed evaluation leaves nothing to run, and an earlier failure's
		// info does not outlive it.
		_invocable = null;
		_info = new ScriptInfo();
		IScriptObserver observer = _observer;
		if( observer != null ) {
			observer.reset();
		}

		log.debug( "Loading script: " + _scriptFile.getName() );
		String script = FileUtils.readFileToString( _scriptFile, "UTF-8" );
		// Appended so scripts can call debug(str), which reaches this object's debug method
		// through the _mbscript binding put into the engine below.
		script += "\n\nfunction debug( str ) { _mbscript.debug( str ); }";

		ScriptEngineManager manager = new ScriptEngineManager();
		ScriptEngine engine = manager.getEngineByName( "JavaScript" );
		engine.put( "_mbscript", this );

		try {
			engine.eval( script );
			_invocable = (Invocable) engine;
			// The script fills the fresh ScriptInfo in place; fields it leaves unset keep their
			// defaults.
			_invocable.invokeFunction( "getInfo", _info );
		} catch( ScriptException ex ) {
			log.error( "Error evaluating script", ex );

			// The failure is shown as the script's info, named after its file. true is still
			// returned because the file did change.
			_info.name = _scriptFile.getName();
			_info.description = "Skript konnte nicht geladen werden, da es  fehlerhaft ist!";
			_info.interval = 24 * 60 * 60 * 1000; // Dont execute

			if( observer != null ) {
				observer.pushException( ex );
			}
		}

		return true;
	}

	/**
	 * Scripts call this through the appended debug function. The message is always logged and is
	 * forwarded only when an observer is attached.
	 */
	public void debug( String message ) {
		log.debug( "Script debug (" + _scriptFile.getName() + "): " + message );
		IScriptObserver observer = _observer;
		if( observer == null ) {
			return;
		}
		observer.pushDebug( message );
	}

	public static void main( String[] args ) throws Exception {
		// Manual test loop against a DummyConnection. Each second the script is offered a run
		// while the first room's second device, cast to a shutter contact, gets a random window
		// state. No observer is set, so runs happen only when the script is enabled and due.
		JavaScript script = new JavaScript( new File( "./tools/scripts/window_open_alarm.js" ) );

		DummyConnection connection = new DummyConnection();
		connection.connect();

		Random rng = new Random();

		while( true ) {
			script.execute( connection );

			// Update window state
			IRoom room = connection.getLastState().getRooms().get( 0 );
			IDevice window = room.getDevices().get( 1 );
			IShutterContactDeviceState windowState = (IShutterContactDeviceState) window.getState();
			windowState.setWindowOpen( rng.nextBoolean() );

			Thread.sleep( 1000 );
		}
	}

	/**
	 * Exceptions from reload are dropped here; the next execute reloads or runs once regardless.
	 * Synchronized like execute, so a reload here never overlaps a run.
	 */
	public synchronized void setListener( IScriptObserver observer ) {
		_observer = observer;
		try {
			reload();
		} catch( Exception ex ) {

		}
		_lastReload = 0; // the next execute reloads, so a new observer also sees a load error
		_executeOnce = true;
	}

}
