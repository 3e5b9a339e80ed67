/*
 * Holds the fixed set of agents, sorted by name, and builds a timer task. On every run, that task
 * ticks each currently enabled agent with one shared connection.
 */
package org.teltezo.maxbuddy.agents;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;

import org.teltezo.maxbuddy.connection.BuddyConnection;

public class Agents
{
    /**
     * Available "Agents"
     */
	public static final List<AbstractAgent> AGENTS = new LinkedList<AbstractAgent>();
	
	/**
	 * Runs once at class load; sorting uses AbstractAgent.compareTo, so the list is ordered by
	 * agent name.
	 */
	static
	{
		AGENTS.add(new FileExport());
		AGENTS.add(new HTTPExport());
		AGENTS.add(new ValveObserver());
		AGENTS.add(new ETHRLYObserver());
		
		Collections.sort(AGENTS);
	}
	
	/**
	 * Returns list of enabled providers
	 * @return
	 */
	public static List<AbstractAgent> getActiveAgents()
	{
		List<AbstractAgent> agents = new LinkedList<AbstractAgent>();

		Iterator<AbstractAgent> it = AGENTS.iterator();
		while (it.hasNext())
		{
			AbstractAgent agent = it.next();
			if (agent.isEnabled())
				agents.add(agent);
		}
		
		return agents;
	}
	
	/**
	 * Creates the timer task that ticks all enabled agents
	 * @param connection
	 */
	public static TimerTask create(final BuddyConnection connection)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				// The enabled list is rebuilt on every run, so enabling or disabling an agent
				// takes effect on the next timer run; tick checks isEnabled again.
				Iterator<AbstractAgent> it = getActiveAgents().iterator();
				while (it.hasNext())
				{
					AbstractAgent agent = it.next();
					agent.tick(connection);
				}
			}
		};
	}
}
