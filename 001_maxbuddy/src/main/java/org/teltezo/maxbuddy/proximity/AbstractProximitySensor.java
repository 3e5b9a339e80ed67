package org.teltezo.maxbuddy.proximity;

import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;

/**
 * Base for presence sensors: subclasses report activity, and the base keeps the time it was last
 * seen.
 */
public abstract class AbstractProximitySensor
{

   public static final Log log = LogFactory.getLog(AbstractProximitySensor.class);

   private final String _name;

   /**
    * Starts at construction time, so a new sensor counts as active until the first timeout has
    * passed.
    */
   private long _lastActivity = System.currentTimeMillis();

   public AbstractProximitySensor(String name)
   {
      super();
      _name = name;
   }

   /**
    * Execute proximity test. Returns true if activity was detected.
    */
   protected abstract boolean testProximity() throws Exception;

   /**
    * Test proximity, update last activity
    */
   public void update() throws Exception
   {
      if (testProximity())
         _lastActivity = System.currentTimeMillis();
   }

   /**
    * @return Timestamp in msecs of the last detected activity
    */
   public long getLastActivity()
   {
      return _lastActivity;
   }

   /**
    * Returns true if the last activity is older than the given time.
    */
   public boolean isLastActivityOlderThan(long time, TimeUnit unit)
   {
      // Strictly greater: with 30 minutes, exactly 1 800 000 ms since the last activity is not yet
      // older.
      return System.currentTimeMillis() - _lastActivity > unit.toMillis(time);
   }

   /**
    * Timer heartbeat - update, logging any error
    */
   void tick()
   {
      // Failures are only logged, so the timer keeps running; a failed test leaves the last
      // activity unchanged.
      try
      {
         update();
      }
      catch (Exception e)
      {
         log.error("Error updating proximity", e);
      }
   }

   /**
    * Return the name of the sensor for the selection dialog. *MUST* be immutable.
    */
   public String getName()
   {
      return _name;
   }

   /**
    * Create loader and saver objects
    */
   public abstract IConfigurationPanel getConfigurationPanel(IConfigParent parent);

}
