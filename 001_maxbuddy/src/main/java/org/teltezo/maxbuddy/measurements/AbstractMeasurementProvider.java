/*
 * Holds the latest readings from one data source and limits how often they are refreshed. A
 * periodic caller invokes tick, which does nothing while the provider is disabled or while less
 * than the subclass's interval has passed since the last attempt; otherwise it runs
 * updateTemperatures. Subclasses publish results through update, which replaces the list returned
 * by getSensors. Providers order themselves by provider name.
 */
package org.teltezo.maxbuddy.measurements;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public abstract class AbstractMeasurementProvider implements Comparable<AbstractMeasurementProvider>
{
    public static final Log log = LogFactory.getLog(AbstractMeasurementProvider.class);
    private List<TemperatureMeasurement> _temperatures = new LinkedList<TemperatureMeasurement>();
    private long _lastUpdate = 0;

    public List<TemperatureMeasurement> getSensors()
    {
        return _temperatures;
    }

    protected void update(List<TemperatureMeasurement> sensors)
    {
        _temperatures = sensors;
    }

    public long getLastUpdate()
    {
        return _lastUpdate;
    }

    protected abstract long getInterval(TimeUnit unit);

    public abstract void updateTemperatures() throws Exception;

    public abstract String getProviderName();

    public abstract IConfigurationPanel getConfigurationPanel(IConfigParent configParent);

    public void tick()
    {
        if ( !isEnabled() ) return;
        // _lastUpdate starts at 0, so the first tick after enabling always runs an update.
        if ( (System.currentTimeMillis() - _lastUpdate) < getInterval(TimeUnit.MILLISECONDS) ) return;
        try
        {
            log.debug("updateTemperatures()");
            updateTemperatures();
        }
        catch (Exception e)
        {
            log.error("Error in tick()", e);
        }
        // Set after the catch, so a failed update also waits a full interval before it is retried.
        _lastUpdate = System.currentTimeMillis();
    }

    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean enabled);

    public int compareTo(AbstractMeasurementProvider o)
    {
        return getProviderName().compareTo(o.getProviderName());
    }
}
