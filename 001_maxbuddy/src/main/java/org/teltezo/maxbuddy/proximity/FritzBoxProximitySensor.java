/*
 * Detects presence by asking a router over UPnP/SOAP how many WLAN clients are associated and
 * whether any of them has a nonzero signal strength and speed. The no-argument testProximity,
 * reached through the base class's update(), reads the IP and the encoded password from Settings.
 * The two-argument form is also called directly by the configuration panel's test button. Each
 * check builds a new UPNP client on port 49000 and sends one request for the count, plus one
 * request per device.
 */
package org.teltezo.maxbuddy.proximity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.teltezo.maxbuddy.ui.settings.IConfigurationPanel;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class FritzBoxProximitySensor extends AbstractProximitySensor
{

   public static final Log log = LogFactory.getLog(FritzBoxProximitySensor.class);

   public FritzBoxProximitySensor()
   {
      super("Fritz!Box (UPNP)");
   }

   @Override
   protected boolean testProximity() throws Exception
   {
      String ip = Settings.get("proximity.fritz.ip", null);
      String pass = Settings.get("proximity.fritz.password", null);
      // Without a stored IP or password the sensor reports activity, so the last-activity time
      // keeps advancing and the observer never enters eco mode.
      if (ip == null || pass == null)
      {
         log.warn("ProximitySensor unconfigured");
         return true;
      }
      else
      {
         return testProximity(ip, Utils.decodePW(pass));
      }
   }

   public boolean testProximity(String ip, String password) throws Exception
   {
      log.debug("testProximity()");
      UPNP upnp = new UPNP(ip, 49000);
      upnp.setPassword(password);

      String ns = "urn:dslforum-org:service:WLANConfiguration:1";

      Document envelope = upnp.createEnvelope(new Element("GetTotalAssociations", Namespace.getNamespace("u", ns)));
      Document response = upnp.getSOAP(envelope, ns + "#GetTotalAssociations");
      Element root = response.getRootElement();
      // jdom's getChild returns null for a missing element, so a response without this
      // Body/response structure fails here with a NullPointerException. A non-numeric count fails
      // below with a NumberFormatException.
      Element data = root.getChild("Body", root.getNamespace("s")).getChild(
         "GetTotalAssociationsResponse",
         root.getNamespace("u"));
      String text = data.getChild("NewTotalAssociations").getText();
      int devices = Integer.parseInt(text);

      boolean activity = false;
      // Devices are queried by index 0 to count-1; a count of 0 skips the loop and returns false.
      for (int i = 0; i < devices; i++)
      {
         envelope = upnp.createEnvelope(new Element("GetGenericAssociatedDeviceInfo",
            Namespace.getNamespace("u", ns)).addContent(new Element("NewAssociatedDeviceIndex").setText(String.valueOf(i))));
         response = upnp.getSOAP(envelope, ns + "#GetGenericAssociatedDeviceInfo");
         root = response.getRootElement();
         data = root.getChild("Body", root.getNamespace("s")).getChild(
            "GetGenericAssociatedDeviceInfoResponse",
            root.getNamespace("u"));
         String signal = data.getChild("NewX_AVM-DE_SignalStrength").getText();
         String speed = data.getChild("NewX_AVM-DE_Speed").getText();
         // A device counts only when both strings differ from "0". For example, signal "45" with
         // speed "0" adds nothing, while "45" with "54" makes the result true. All devices are
         // still queried after a hit.
         activity |= !"0".equals(signal) && !"0".equals(speed);
      }

      log.debug("testProximity() " + activity);
      return activity;
   }

   @Override
   public IConfigurationPanel getConfigurationPanel(IConfigParent parent)
   {
      return new FritzBoxProximityConfigPanel(parent, this);
   }

}
