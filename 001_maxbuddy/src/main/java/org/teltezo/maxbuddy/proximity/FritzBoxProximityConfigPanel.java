/*
 * Swing settings panel for the router sensor, with an IP field, a password field, a test button
 * and a read-only output area. load() fills the fields from Settings and save() writes them back,
 * passing the password through Utils.decodePW and Utils.encodePW. The test button hands the typed
 * IP and password, not the saved ones, to the owning sensor's two-argument testProximity on a
 * SwingWorker background thread, so a connection can be checked before saving. The worker's
 * process() writes results into the output area, and done() re-enables the controls that the click
 * disabled.
 */
package org.teltezo.maxbuddy.proximity;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingWorker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.Utils;
import org.teltezo.maxbuddy.ui.settings.AbstractConfigurationPanel;
import org.teltezo.maxbuddy.ui.settings.IConfigParent;
import org.jdesktop.swingx.JXTitledSeparator;

public class FritzBoxProximityConfigPanel extends AbstractConfigurationPanel
{

   public static final Log log = LogFactory.getLog(FritzBoxProximityConfigPanel.class);

   /**
    * Sensor whose two-argument testProximity the test button calls with the current field values.
    */
   private final FritzBoxProximitySensor _owner;

   /** Creates new form FritzBoxProximityConfigPanel */
   public FritzBoxProximityConfigPanel(IConfigParent parent, FritzBoxProximitySensor owner)
   {
      super(parent);
      _owner = owner;
      // Must run in the constructor, because load() and save() write to txtIP and txtPassword,
      // which are null until the components exist.
      initComponents();
   }

   /**
    * This method is called from within the constructor to initialize the form.
    */
   @SuppressWarnings("unchecked")
   private void initComponents()
   {

      jLabel1 = new JLabel();
      txtIP = new JTextField();
      btnTest = new JButton();
      jXTitledSeparator1 = new JXTitledSeparator();
      jScrollPane1 = new JScrollPane();
      txtDetected = new JTextArea();
      jLabel4 = new JLabel();
      txtPassword = new JPasswordField();

      jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
      jLabel1.setText("IP:");

      btnTest.setText("Testen");
      // The anonymous listener only forwards the click to btnTestActionPerformed.
      btnTest.addActionListener(new ActionListener()
      {
         @Override
         public void actionPerformed(ActionEvent evt)
         {
            btnTestActionPerformed(evt);
         }
      });

      jXTitledSeparator1.setTitle("Testausgaben");

      txtDetected.setColumns(20);
      txtDetected.setEditable(false);
      txtDetected.setFont(new Font("Monospaced", Font.BOLD, 12));
      txtDetected.setRows(5);
      jScrollPane1.setViewportView(txtDetected);

      jLabel4.setText("Passwort:");

      GroupLayout layout = new GroupLayout(this);
      this.setLayout(layout);
      // Horizontally the two labels share one column sized to the wider label, and the IP and
      // password fields share a second column (password preferred 268 px). The button sits after a
      // flexible gap, and the separator and output area span the full width.
      layout.setHorizontalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 401, Short.MAX_VALUE)
                        .addComponent(jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(layout.createSequentialGroup()
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                              .addGap(10, 10, 10)
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(txtPassword, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)
                                    .addComponent(txtIP))
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                              .addComponent(btnTest)))
                  .addContainerGap())
      );
      // Vertically the IP row comes first, then the password row baseline-aligned with the button,
      // then the separator and the output area, which takes any extra height (preferred 196 px).
      layout.setVerticalGroup(
         layout.createParallelGroup(GroupLayout.Alignment.LEADING)
               .addGroup(layout.createSequentialGroup()
                  .addContainerGap()
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(txtIP, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                  .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                              .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                              .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                    .addComponent(btnTest)
                                    .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                              .addGap(8, 8, 8)
                              .addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)))
                  .addGap(13, 13, 13)
                  .addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                  .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                  .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 196, Short.MAX_VALUE)
                  .addContainerGap())
      );
   }

   private void txtIPFocusLost(FocusEvent evt)
   {
      if (btnTest.isEnabled())
         btnTestActionPerformed(null);
   }

   /**
    * Locks the panel, the IP field and the button while the test runs; done() unlocks them after
    * both success and failure.
    */
   private void btnTestActionPerformed(ActionEvent evt)
   {
      setEnabled(false);
      txtIP.setEnabled(false);
      btnTest.setEnabled(false);
      // The output starts as this line, and process() then appends each published chunk after a
      // newline.
      txtDetected.setText("Teste...");

      new SwingWorker<Object, String>() {

         @Override
         protected Object doInBackground() throws Exception
         {
            try
            {
               // Reads the fields rather than Settings, so unsaved input is what gets tested; the
               // password char array is turned into a String for the call.
               boolean result = _owner.testProximity(txtIP.getText(), new String(txtPassword.getPassword()));
               // The empty chunk leaves a blank line, so the area reads "Teste...", then
               // "Teste...\n", then "Teste...\n\nAktivität erkannt: true".
               publish(new String[] {""});
               publish(new String[] {"Aktivität erkannt: " + result});
            }
            catch (Throwable t)
            {
               // Throwable is caught so any failure, including runtime errors from parsing the
               // response, ends up as one "Fehler <type>: <message>" line in the output area.
               log.error("Failed to test sensor", t);
               publish(new String[] {"Fehler " + t.getClass().getSimpleName() + ": " + t.getMessage()});
            }
            return null;
         }

         @Override
         protected void process(List<String> chunks)
         {
            for (String chunk : chunks)
            {
               // process runs on the event thread and may receive several chunks at once; each one
               // is appended to the whole current text after a newline.
               txtDetected.setText(txtDetected.getText() + "\n" + chunk);
            }
         }

         @Override
         protected void done()
         {
            // done() runs on the event thread after doInBackground has returned, so the controls
            // come back after both the result line and the error line.
            setEnabled(true);
            txtIP.setEnabled(true);
            btnTest.setEnabled(true);
            btnTest.setText("Testen");
         }
      }.execute();

   }

   // Variables declaration
   private JButton btnTest;
   private JLabel jLabel1;
   private JLabel jLabel4;
   private JScrollPane jScrollPane1;
   private JXTitledSeparator jXTitledSeparator1;
   /**
    * Read-only output area; only btnTestActionPerformed and its worker write to it.
    */
   private JTextArea txtDetected;
   private JTextField txtIP;
   private JPasswordField txtPassword;

   @Override
   public void load()
   {
      txtIP.setText(Settings.get("proximity.fritz.ip", "192.168.178.1"));
      try
      {
         // With no stored password the field keeps its current text. A decode failure is logged
         // and shown in a dialog, and the IP set above stays.
         String pass = Settings.get("proximity.fritz.password", null);
         if (pass != null)
         {
            txtPassword.setText(Utils.decodePW(pass));
         }
      }
      catch (Exception e)
      {
         log.error("Error encoding password", e);
         JOptionPane
            .showMessageDialog(getParent(), "Fehler beim Laden des Passworts: " + e.getMessage(), "Fehler", JOptionPane.ERROR_MESSAGE);
      }
   }

   @Override
   public void save()
   {
      // The IP is written before the password, so if encoding throws, the new IP is already saved
      // while the stored password stays unchanged.
      Settings.put("proximity.fritz.ip", txtIP.getText());
      try
      {
         // Settings only ever holds the Utils.encodePW form, which load() and the sensor turn back
         // with Utils.decodePW.
         Settings.put("proximity.fritz.password", Utils.encodePW(new String(txtPassword.getPassword())));
      }
      catch (Exception e)
      {
         log.error("Error encoding password", e);
         JOptionPane.showMessageDialog(getParent(),
            "Fehler beim Speichern des Passworts: " + e.getMessage(),
            "Fehler",
            JOptionPane.ERROR_MESSAGE);
      }
   }

}
