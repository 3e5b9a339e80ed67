/*
 * Base class for periodic agents. A caller invokes tick repeatedly, and tick runs runAgent only
 * when the agent is enabled and its interval has passed since the last run. Any failure is logged
 * rather than propagated. Agents order themselves by name.
 */
package org.teltezo.maxbuddy.agents;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

public abstract class AbstractAgent implements Comparable<AbstractAgent>
{
    /** Logger */
	public static final Log log = LogFactory.getLog(AbstractAgent.class);

	/**
	 * Set at construction, so the first run waits a full interval after the agent is created.
	 */
	private long _lastExecution = System.currentTimeMillis();

	public long getLastExecution()
	{
		return _lastExecution;
	}
	
	/**
	 * Returns the time interval between two executions of runAgent in the given format
	 * @param unit time format
	 */
	protected abstract long getInterval(TimeUnit unit);
	
    public abstract void runAgent(BuddyConnection connection) throws Exception;
    public abstract String getAgentName();
    public abstract IConfigurationPanel getConfigurationPanel(IConfigParent parent);

    /**
     * Handle timing
     * @param connection
     */
	public void tick(BuddyConnection connection)
	{
	    if (!isEnabled())
	        return;
	    
		// With a 30 s interval, a tick 29,999 ms after the last stamp returns, while one at 30,000
		// ms runs the agent.
		if (System.currentTimeMillis() - _lastExecution < getInterval(TimeUnit.MILLISECONDS))
		{
			return;
		}
		
		try
		{
			log.debug("runAgent()");
			runAgent(connection);
		}
		catch (Exception e)
		{
			log.error("Error in tick()", e);
		}
		
		// Stamped after the run, including a failed one, so a failing agent retries only after
		// another full interval, measured from the end of the previous run.
		_lastExecution = System.currentTimeMillis();
	}

    public abstract boolean isEnabled();
    public abstract void setEnabled(boolean enabled);

    @Override
    public int compareTo(AbstractAgent o)
    {
        return getAgentName().compareTo(o.getAgentName());
    }
}
