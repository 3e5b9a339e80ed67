/*
 * Keeps a fixed registry of five measurement providers, built once and sorted by the providers'
 * natural order. Also creates a TimerTask that, on each run, ticks every provider whose enabled
 * flag is currently set.
 */
package org.teltezo.maxbuddy.measurements;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

public class MeasurementProviders {
	public static final List< AbstractMeasurementProvider > PROVIDERS = new LinkedList< AbstractMeasurementProvider >();

	static {
		PROVIDERS.add( new IPWEMeasurementProvider() );
		PROVIDERS.add( new TFAMeasurementProvider() );
		PROVIDERS.add( new DWDMeasurementProvider() );
		PROVIDERS.add( new YahooMeasurementProvider() );
		PROVIDERS.add( new WUTMeasurementProvider() );
		// Requires AbstractMeasurementProvider to be Comparable; the resulting order is the
		// iteration order for every caller.
		Collections.sort( PROVIDERS );
	}

    /**
     * Re-reads each provider's enabled flag on every call, so toggling a provider takes effect on
     * the next timer run.
     */
    public static List< AbstractMeasurementProvider > getActiveMeasurementProviders() {
		final List< AbstractMeasurementProvider> providers = new LinkedList<AbstractMeasurementProvider>();
		for( final AbstractMeasurementProvider p : PROVIDERS ) {
			if( p.isEnabled() ) {
				providers.add( p );
			}
		}
		return providers;
	}

	public static TimerTask create() {
		return new TimerTask() {

			@Override
			public void run() {
				for( final AbstractMeasurementProvider provider : getActiveMeasurementProviders() ) {
					provider.tick();
				}
			}
		};
	}
}
