/*
 * Holds the fixed list of available sensors and picks the active one by comparing each sensor's
 * name with the "proximity.sensor" setting on every call. create() returns the TimerTask that
 * calls the active sensor's tick(), which is what advances its last-activity time.
 */
package org.teltezo.maxbuddy.proximity;

import java.util.TimerTask;

import org.teltezo.maxbuddy.Settings;

public class ProximitySensors
{

   public static final AbstractProximitySensor[] SENSORS = new AbstractProximitySensor[] {new FritzBoxProximitySensor()};

   public static AbstractProximitySensor getActiveProximitySensor()
   {
      for (AbstractProximitySensor s : SENSORS)
         if (s.getName().equals(Settings.get("proximity.sensor", null)))
            return s;

      return null;
   }

   public static void setActiveProximitySensor(AbstractProximitySensor sensor)
   {
      // Clearing stores "NONE", which matches no name in SENSORS, so getActiveProximitySensor then
      // returns null, as it does when the setting is absent.
      String name = "NONE";
      if (sensor != null)
         name = sensor.getName();

      Settings.put("proximity.sensor", name);
   }

   public static TimerTask create()
   {
      return new TimerTask() {
         @Override
         public void run()
         {
            AbstractProximitySensor sensor = getActiveProximitySensor();
            if (sensor != null)
               sensor.tick();
         }
      };
   }

}
