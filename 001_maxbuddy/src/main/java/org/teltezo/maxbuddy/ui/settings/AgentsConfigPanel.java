/*
 * Builds the agents settings page: a list on the left with one row for each agent in
 * Agents.AGENTS, and a detail area on the right. Each row holds an enable check box and an
 * underlined name. Every agent's configuration panel is registered as a sub-panel, so load and
 * save reach all of them whether or not they are shown. Clicking a name highlights its row and
 * swaps that agent's panel into the detail area. The check box writes the enabled flag to the
 * agent at once, apart from save.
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

import org.teltezo.maxbuddy.agents.AbstractAgent;
import org.teltezo.maxbuddy.agents.Agents;
import org.jdesktop.swingx.VerticalLayout;

public class AgentsConfigPanel extends AbstractConfigurationPanel {

    public AgentsConfigPanel(IConfigParent parent) {
        super(parent);
        initComponents();

        // Replaces the GroupLayout set by initComponents, so rows stack top to bottom with 10
        // pixels between them.
        pnlAgentList.setLayout(new VerticalLayout(10));

        // Shared by the click handlers of all rows, so any click can clear the highlight of every
        // row built in this loop.
        final List<JPanel> panels = new LinkedList<JPanel>();

        for (final AbstractAgent agent : Agents.AGENTS) {
            IConfigurationPanel config = agent.getConfigurationPanel(_parent);
            final JPanel configPanel = config.getPanel();
            // Registering here means load, save, loadCube and saveCube reach every agent's panel,
            // even one that was never opened.
            addSubPanel(config);

            final JCheckBox chkEnabler = new JCheckBox();
            chkEnabler.setFocusPainted(false);
            // Transparent, so a highlighted row's background shows through the check box.
            chkEnabler.setOpaque(false);

            chkEnabler.setSelected(agent.isEnabled());
            chkEnabler.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Applies immediately on toggle and is not deferred to save.
                    agent.setEnabled(chkEnabler.isSelected());
                }
            });

            final JPanel pnl = new JPanel(new BorderLayout());
            pnl.add(chkEnabler, BorderLayout.WEST);
            panels.add(pnl);

            final JLabel lblAgentName = new JLabel(agent.getAgentName());
            // The underline plus the hand cursor marks the name as clickable.
            Map<TextAttribute, Integer> fontAttributes = new HashMap<TextAttribute, Integer>();
            fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            lblAgentName.setFont(lblAgentName.getFont().deriveFont(fontAttributes));
            lblAgentName.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            lblAgentName.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // deselect all other panels
                    for (JPanel p : panels) {
                        // A panel that is not opaque paints no background, so this removes the
                        // highlight.
                        p.setOpaque(false);
                    }
                    // and select this one.
                    pnl.setOpaque(true);
                    // from the list's own colour, so clicking again does not brighten it further
                    pnl.setBackground(pnlAgentList.getBackground().brighter());
                    pnlAgentList.repaint();

                    // Emptying the area first leaves exactly one agent panel in it; revalidate
                    // then lays out the newly added one.
                    pnlAgentPanel.removeAll();
                    pnlAgentPanel.add(configPanel);
                    pnlAgentPanel.revalidate();
                    pnlAgentPanel.repaint();
                }
            });

            pnl.add(lblAgentName, BorderLayout.CENTER);

            pnlAgentList.add(pnl);

        }

    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated layout: the list at its preferred width, then a vertical separator, then the
        // detail panel taking all remaining width and height.
        jSeparator1 = new JSeparator();
        pnlAgentPanel = new JPanel();
        pnlAgentList = new JPanel();

        jSeparator1.setOrientation(SwingConstants.VERTICAL);

        pnlAgentPanel.setLayout(new BorderLayout());

        // The constructor replaces this GroupLayout, so these gaps do not govern the final list
        // layout.
        GroupLayout pnlAgentListLayout = new GroupLayout(pnlAgentList);
        pnlAgentList.setLayout(pnlAgentListLayout);
        pnlAgentListLayout.setHorizontalGroup(
                pnlAgentListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 246, Short.MAX_VALUE)
        );
        pnlAgentListLayout.setVerticalGroup(
                pnlAgentListLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGap(0, 0, Short.MAX_VALUE)
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(pnlAgentList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(pnlAgentPanel, GroupLayout.DEFAULT_SIZE, 516, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(pnlAgentPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 428, Short.MAX_VALUE)
                                        .addComponent(jSeparator1)
                                        .addComponent(pnlAgentList, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private JSeparator jSeparator1;
    private JPanel pnlAgentList;
    private JPanel pnlAgentPanel;
    // End of variables declaration//GEN-END:variables
}
