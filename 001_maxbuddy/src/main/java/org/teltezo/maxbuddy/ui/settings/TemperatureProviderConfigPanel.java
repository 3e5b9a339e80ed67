/*
 * Builds the settings page for measurement providers: a left list with one row per entry of
 * MeasurementProviders.PROVIDERS, and a right area showing the configuration panel of whichever
 * row's name was last clicked. Each row pairs an enable checkbox, which writes straight to its
 * provider, with an underlined name label that acts as a link. The provider configuration panels
 * are created once in the constructor and registered through addSubPanel. initComponents must run
 * first, because the loop fills the list and display panels it creates.
 */
package org.teltezo.maxbuddy.ui.settings;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;

import org.teltezo.maxbuddy.measurements.AbstractMeasurementProvider;
import org.teltezo.maxbuddy.measurements.MeasurementProviders;
import org.jdesktop.swingx.VerticalLayout;

/**
 * Panel Klasse für die Konfiguration der Temperatur Provider.
 * @see org.teltezo.maxbuddy.measurements.AbstractMeasurementProvider
 * @see IConfigurationPanel
 */
public class TemperatureProviderConfigPanel extends AbstractConfigurationPanel {

    public TemperatureProviderConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();
        // Replaces the empty GroupLayout that initComponents set on the list, so the rows added
        // below stack vertically with a 10 pixel gap.
        pnlProviderList.setLayout(new VerticalLayout(10));
        
        // create Provider configuration panels and place the on the panel list.
        final List<JPanel> panels = new LinkedList<JPanel>();
        for(final AbstractMeasurementProvider provider : MeasurementProviders.PROVIDERS) {
            // Each provider supplies its own configuration panel, built against the parent held by
            // the base class; the panel is shown only after its name is clicked.
            final IConfigurationPanel config = provider.getConfigurationPanel(_parent);
            final JPanel configPanel = config.getPanel();
            addSubPanel(config);
            final JCheckBox chkEnabler = new JCheckBox();
            chkEnabler.setFocusPainted(false);
            chkEnabler.setOpaque(false);
            chkEnabler.setSelected(provider.isEnabled());
            chkEnabler.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The enabled flag is written to the provider as soon as the box is toggled,
                    // not when save runs.
                    provider.setEnabled(chkEnabler.isSelected());
                }
            });
            final JPanel pnl = new JPanel(new BorderLayout());
            pnl.add(chkEnabler, BorderLayout.WEST);
            // Every row's click listener captures this list, and the list keeps growing during the
            // loop, so a click always sees all rows, including rows added after that listener.
            panels.add(pnl);
            final JLabel lblProviderName = new JLabel(provider.getProviderName());
            // deriveFont takes an attribute map; only the underline attribute is set, so the label
            // keeps its size and style and just gains the link look.
            final Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            lblProviderName.setFont(lblProviderName.getFont().deriveFont(fontAttributes));
            lblProviderName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblProviderName.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) { // just show a provider configuration when clicking a name link.
                    // Clearing opacity on every row before highlighting this one means at most one
                    // row shows a background at a time.
                    for(JPanel p : panels) { p.setOpaque(false); }
                    pnl.setOpaque(true);
                    // from the list's own colour, so clicking again does not brighten it further
                    pnl.setBackground(pnlProviderList.getBackground().brighter());
                    pnlProviderList.repaint();
                    // The display area holds one panel at a time; before the first click it stays
                    // empty.
                    pnlProviderPanel.removeAll();
                    pnlProviderPanel.add(configPanel);
                    // revalidate makes the BorderLayout lay out the swapped child, and repaint
                    // clears what the previous panel drew.
                    pnlProviderPanel.revalidate();
                    pnlProviderPanel.repaint();
                }
            });
            pnl.add(lblProviderName, BorderLayout.CENTER);
            pnlProviderList.add(pnl);
        }
        
    }

    private JSeparator jSeparator1;
    private JPanel pnlProviderPanel;
    private JPanel pnlProviderList;

    private void initComponents() {
        jSeparator1 = new JSeparator();
        pnlProviderPanel = new JPanel();
        pnlProviderList = new JPanel();

        //======== jSeparator1 ========
        {
            jSeparator1.setOrientation(SwingConstants.VERTICAL);
        }

        //======== pnlProviderPanel ========
        {
            pnlProviderPanel.setLayout(new BorderLayout());
        }

        //======== pnlProviderList ========
        {

            GroupLayout pnlProviderListLayout = new GroupLayout(pnlProviderList);
            pnlProviderList.setLayout(pnlProviderListLayout);
            pnlProviderListLayout.setHorizontalGroup(
                pnlProviderListLayout.createParallelGroup()
                    .addGap(0, 246, Short.MAX_VALUE)
            );
            pnlProviderListLayout.setVerticalGroup(
                pnlProviderListLayout.createParallelGroup()
                    .addGap(0, 0, Short.MAX_VALUE)
            );
        }

        // The list column keeps its preferred width, the vertical separator sits next to it, and
        // the provider area takes all remaining width and height, starting from 516 by 428.
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(pnlProviderList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                    .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(pnlProviderPanel, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                    .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup()
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup()
                        .addComponent(pnlProviderPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
                        .addComponent(jSeparator1)
                        .addComponent(pnlProviderList, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addContainerGap())
        );
    }
}
