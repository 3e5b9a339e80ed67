/*
 * Shows general application options as check boxes and copies them between the widgets and the
 * Settings store. load reads each key with its default. save writes the keys back, together with
 * the current connection's host and port as the autoconnect target. Starting minimized forces
 * autoconnect on and locks its check box; this rule is applied both on load and whenever the
 * minimized box is toggled. The autostart option can only be changed on Windows in an install that
 * is not portable.
 */
package org.teltezo.maxbuddy.ui.settings;

import com.sun.jna.Platform;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.LayoutStyle;

import org.teltezo.maxbuddy.Settings;
import org.teltezo.maxbuddy.launcher.Launcher;
import org.jdesktop.swingx.JXTitledSeparator;

public class BasicConfigPanel extends AbstractConfigurationPanel {

    public BasicConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
        // On other platforms or a portable launch the box stays visible but disabled. load still
        // sets its checked state from the stored value, and save writes that value back unchanged.
        chkLaunchWithWindows.setEnabled(Platform.isWindows() && !Launcher.isPortable());
    }

    @Override
    public void load() {
        // Defaults apply when a key is absent: hiding on close and honouring the offset start on,
        // all other options start off.
        chkHideOnClose.setSelected(Settings.getBoolean("background.active", true));
        chk3ColLayout.setSelected(Settings.getBoolean("three.col.layout", false));
        chkShowProfileInTitle.setSelected(Settings.getBoolean("title.display.profile", false));
        chkAutoconnect.setSelected(Settings.getBoolean("autoconnect.enabled", false));
        chkLaunchMinimized.setSelected(Settings.getBoolean("launch.minimized", false));
        chkLaunchWithWindows.setSelected(Settings.getBoolean("launch.autostart", false));
        chkHonorOffset.setSelected(Settings.getBoolean("honor.offset", true));

        // Same rule as the minimized-box handler. Example: launch.minimized stored true and
        // autoconnect.enabled stored false gives a checked, greyed-out autoconnect box, and the
        // next save stores autoconnect.enabled as true.
        chkAutoconnect.setEnabled(!chkLaunchMinimized.isSelected());
        chkAutoconnect.setSelected(chkAutoconnect.isSelected() || chkLaunchMinimized.isSelected());
    }

    @Override
    public void save() {
        Settings.putBoolean("background.active", chkHideOnClose.isSelected());
        Settings.putBoolean("three.col.layout", chk3ColLayout.isSelected());
        Settings.putBoolean("title.display.profile", chkShowProfileInTitle.isSelected());
        // While the minimized box is checked, the autoconnect box is always checked too, so these
        // two writes never store minimized on with autoconnect off.
        Settings.putBoolean("launch.minimized", chkLaunchMinimized.isSelected());
        Settings.putBoolean("autoconnect.enabled", chkAutoconnect.isSelected());
        Settings.putBoolean("launch.autostart", chkLaunchWithWindows.isSelected());
        Settings.putBoolean("honor.offset", chkHonorOffset.isSelected());

        // Host and port come from the parent's current connection at save time. They are stored
        // even when autoconnect is unchecked, so the autoconnect target is whatever connection was
        // active when settings were last saved.
        Settings.put("autoconnect.host", _parent.getConnection().getHostname());
        Settings.putInt("autoconnect.port", _parent.getConnection().getPort());
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        chk3ColLayout = new JCheckBox();
        chkAutoconnect = new JCheckBox();
        chkLaunchMinimized = new JCheckBox();
        chkLaunchWithWindows = new JCheckBox();
        chkHideOnClose = new JCheckBox();
        chkShowProfileInTitle = new JCheckBox();
        jXTitledSeparator1 = new JXTitledSeparator();
        jXTitledSeparator2 = new JXTitledSeparator();
        chkHonorOffset = new JCheckBox();

        chk3ColLayout.setText("3-Spalten-Layout");

        chkAutoconnect.setText("Beim Start automatisch verbinden");

        chkLaunchMinimized.setText("Minimiert starten");
        chkLaunchMinimized.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                chkLaunchMinimizedActionPerformed(evt);
            }
        });

        chkLaunchWithWindows.setText("MAX!Buddy automatisch starten");

        chkHideOnClose.setText("Hauptfenster verstecken beim Schlie\u00DFen");

        chkShowProfileInTitle.setText("Zuletzt aktiviertes Profil im Titel anzeigen");

        jXTitledSeparator1.setTitle("Layout");

        jXTitledSeparator2.setTitle("Sonstiges");

        chkHonorOffset.setLabel("Offset bei der Temperaturberechnung berücksichtigen");

        // Generated layout: one column of check boxes in the order autostart, minimized,
        // autoconnect, hide on close, followed by the Layout group and then the Sonstiges group,
        // each under its titled separator.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jXTitledSeparator1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(jXTitledSeparator2, GroupLayout.DEFAULT_SIZE, 633, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(chkLaunchWithWindows)
                                                        .addComponent(chkLaunchMinimized)
                                                        .addComponent(chkAutoconnect)
                                                        .addComponent(chkHideOnClose)
                                                        .addComponent(chkShowProfileInTitle)
                                                        .addComponent(chk3ColLayout, GroupLayout.PREFERRED_SIZE, 245, GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(chkHonorOffset))
                                                .addGap(0, 0, Short.MAX_VALUE)))
                                .addGap(14, 14, 14))
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(chkLaunchWithWindows)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkLaunchMinimized)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkAutoconnect)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkHideOnClose)
                                .addGap(18, 18, 18)
                                .addComponent(jXTitledSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chk3ColLayout)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkShowProfileInTitle)
                                .addGap(18, 18, 18)
                                .addComponent(jXTitledSeparator2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(chkHonorOffset)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs only when the user clicks the minimized box, because setSelected in load fires no
     * action event. That is why load repeats these two lines itself.
     */
    private void chkLaunchMinimizedActionPerformed(ActionEvent evt) {//GEN-FIRST:event_chkLaunchMinimizedActionPerformed
        // Unchecking minimized re-enables autoconnect but leaves it checked, so the user must
        // clear it by hand.
        chkAutoconnect.setEnabled(!chkLaunchMinimized.isSelected());
        chkAutoconnect.setSelected(chkAutoconnect.isSelected() || chkLaunchMinimized.isSelected());
    }//GEN-LAST:event_chkLaunchMinimizedActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JCheckBox chk3ColLayout;
    private JCheckBox chkAutoconnect;
    private JCheckBox chkHideOnClose;
    private JCheckBox chkHonorOffset;
    private JCheckBox chkLaunchMinimized;
    private JCheckBox chkLaunchWithWindows;
    private JCheckBox chkShowProfileInTitle;
    private JXTitledSeparator jXTitledSeparator1;
    private JXTitledSeparator jXTitledSeparator2;
    // End of variables declaration//GEN-END:variables
}
