/*
 * Switches every room to its eco temperature once the active sensor has seen no activity for the
 * configured number of minutes, and back when activity returns. create() wraps tick() in a
 * TimerTask. tick() only reads the sensor's last-activity time, so the sensor's own task from
 * ProximitySensors.create() must also be running for that time to change. _isEnergySaving
 * remembers the current mode, so room changes and the notification badge happen only on a
 * transition, not on every tick.
 */
package org.teltezo.maxbuddy.proximity;

import de.eq3.max.al.core.cubestate.IRoom;

import java.awt.EventQueue;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.connection.BuddyConnection;
import org.teltezo.maxbuddy.connection.Order;
import org.teltezo.maxbuddy.ui.MainWindowBuilder;
import org.teltezo.maxbuddy.ui.notifications.NotificationBadge;
import org.teltezo.maxbuddy.ui.notifications.NotificationFactory;

public class ProximityObserver
{

   public static final Log log = LogFactory.getLog(ProximityObserver.class);

   private MainWindowBuilder _main;

   private NotificationBadge _badge;

   public ProximityObserver(MainWindowBuilder main)
   {
      super();

      _main = main;
   }

   public TimerTask create()
   {

      return new TimerTask() {
         @Override
         public void run()
         {
            tick();
         }
      };
   }

   private boolean _isEnergySaving = false;

   private void tick()
   {
      BuddyConnection connection = _main.getConnection();

      final AbstractProximitySensor sensor = ProximitySensors.getActiveProximitySensor();
      if (sensor == null)
         return;

      // The timeout defaults to 30 minutes and the comparison is strict. Activity last seen 31
      // minutes ago gives true, while exactly 1,800,000 ms still gives false.
      final boolean shouldEnergySave = sensor.isLastActivityOlderThan(Settings.getInt("proximity.timeout", 30),
         TimeUnit.MINUTES);
      if (shouldEnergySave && !_isEnergySaving)
      {
         _isEnergySaving = true;

         // Badge changes are posted to the event thread, while the room changes below run on the
         // timer thread.
         EventQueue.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               // The badge is created once and reused, so removeBadge later receives the same
               // instance that was added.
               if (_badge == null)
               {
                  _badge = NotificationFactory.createWarning("EcoSense: Eco-Modus aktiviert!");
               }
               _main.getNotificationController().addBadge(_badge);
            }
         });

         log.debug("Proximity-Observer transition to eco mode...");
         for (IRoom room : connection.getLastState().getRooms())
         {
            _main.changeRoomTemp(room, new Order(room.getEcoTemperature()));
         }
      }

      if (_isEnergySaving && !shouldEnergySave)
      {
         _isEnergySaving = false;

         EventQueue.invokeLater(new Runnable() {
            @Override
            public void run()
            {
               if (_badge != null)
                  _main.getNotificationController().removeBadge(_badge);
            }
         });

         log.debug("Proximity-Observer transition to auto mode...");
         for (IRoom room : connection.getLastState().getRooms())
         {
            // An Order with no temperature is what this class sends on the way back, logged as the
            // return to auto mode.
            _main.changeRoomTemp(room, new Order());
         }
      }
   }

   public static TimerTask create(MainWindowBuilder mainWindowBuilder)
   {
      return new ProximityObserver(mainWindowBuilder).create();
   }
}
