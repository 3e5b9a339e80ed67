/*
 * Keeps the shared list of loaded scripts and builds the timer tasks that run and refresh it. The
 * list is filled once at class initialization and rebuilt by checkScripts, which the observer task
 * calls. The run task iterates the list and lets each script decide whether to execute. A
 * copy-on-write list lets both tasks iterate while the other replaces its contents.
 */
package org.teltezo.maxbuddy.scripts;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.launcher.Launcher;

public class Scripts {

	private final static Log log = LogFactory.getLog( Scripts.class );

	public static final List<JavaScript> SCRIPTS = new CopyOnWriteArrayList<JavaScript>();

	static {
		checkScripts();
	}

	/**
	 * Snapshot of the scripts enabled in settings at the moment of the call.
	 */
	public static List<JavaScript> getActiveScripts() {
		List<JavaScript> activeScripts = new LinkedList<JavaScript>();
		for( JavaScript script : SCRIPTS ) {
			if( script.isEnabled() ) {
				activeScripts.add( script );
			}
		}
		return activeScripts;
	}

	/**
	 * Checks for updates/new scripts
	 */
	public static void checkScripts() {
		File[] scriptFiles = Launcher.SCRIPT_DIR.listFiles();
		// A missing or empty directory drops every script.
		if( scriptFiles == null || scriptFiles.length == 0 ) {
			SCRIPTS.clear();
			return;
		}

		// Starts from the current objects, so existing scripts keep their load state instead of
		// being evaluated again.
		List<JavaScript> newScripts = new LinkedList<JavaScript>( SCRIPTS );

		for( File f : scriptFiles ) {
			if(f.getName().endsWith(".js")) {
				boolean alreadyAdded = false;
				for( JavaScript js : newScripts ) {
					// Matched by File equality, that is, by the same path.
					if( js.getScriptFile().equals( f ) ) {
						alreadyAdded = true;
					}
				}

				if( !alreadyAdded ) {
					try {
						newScripts.add( new JavaScript( f ) );
					} catch( Exception ex ) {
						log.error( "Script evaluation failed", ex );
					}
				}
			}
		}

		// Remove all deleted scripts
		for( JavaScript js : newScripts.toArray( new JavaScript[newScripts.size()] ) ) {
			// Iterates an array copy, because removing from the list while iterating it would
			// throw ConcurrentModificationException.
			if( !js.getScriptFile().isFile() ) {
				newScripts.remove( js );
			}
		}

		// Orders by script info name, falling back to file names.
		Collections.sort( newScripts );

		SCRIPTS.clear();
		SCRIPTS.addAll( newScripts );
	}

	/**
	 * Create timer task that runs active scripts
	 *
	 * @param connection Connection to pass to scripts
	 * @return Task
	 */
	public static TimerTask create( final BuddyConnection connection ) {
		return new TimerTask() {

			@Override
			public void run() {

				// Runs every script, not only enabled ones, since execute also runs observed
				// scripts.
				for( JavaScript script : SCRIPTS ) {
					try {
						script.execute( connection );
					} catch( Exception ex ) {
						log.error( "Error while executing script", ex );
					}
				}

			}
		};
	}

	/**
	 * Creates task that observes scripts directory for new, changed or deleted scripts
	 *
	 * @param connection Connection
	 * @return Task
	 */
	public static TimerTask createObserver( final BuddyConnection connection ) {
		return new TimerTask() {

			@Override
			public void run() {
				checkScripts();
			}
		};
	}

}
