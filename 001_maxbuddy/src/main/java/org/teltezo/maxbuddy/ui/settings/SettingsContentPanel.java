/*
 * Holds the settings tabs. The constructor creates eight configuration panels with the same
 * parent, hands each one to addSubPanel and then places them in a tabbed pane in a fixed order,
 * with the first tab selected. Any change of the selected tab calls requestRefresh on the parent;
 * in SettingsWindowBuilder that saves the settings page and then loads it again.
 */
package org.teltezo.maxbuddy.ui.settings;

import javax.swing.GroupLayout;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SettingsContentPanel extends AbstractConfigurationPanel
{
	private final BasicConfigPanel          _basicConfigPanel;
	private final AllRoomsConfigPanel       _roomsConfigPanel;
	private final VirtualRoomConfigPanel    _virtualRoomsConfigPanel;
	private final ThermostatsConfigPanel    _thermostatConfigPanel;
	private final TemperatureProviderConfigPanel _tempProviderConfigPanel;
	private final AgentsConfigPanel         _agentsConfigPanel;
	private final EventsConfigPanel         _eventsConfigPanel;
	private final ProximityConfigPanel      _proximityConfigPanel;
	private JTabbedPane tabPane;
	/**
	 * Creates the settings content panel with all its tabs.
	 * @param parent
	 */
	public SettingsContentPanel(final IConfigParent parent)
	{
		super(parent);
		// instantiate subpanels
		addSubPanel(_basicConfigPanel = new BasicConfigPanel(parent));
		addSubPanel(_roomsConfigPanel = new AllRoomsConfigPanel(parent));
		addSubPanel(_virtualRoomsConfigPanel = new VirtualRoomConfigPanel(parent));
		addSubPanel(_thermostatConfigPanel = new ThermostatsConfigPanel(parent));
		addSubPanel(_tempProviderConfigPanel = new TemperatureProviderConfigPanel(parent));
		addSubPanel(_agentsConfigPanel = new AgentsConfigPanel(parent));
		addSubPanel(_eventsConfigPanel = new EventsConfigPanel(parent));
		addSubPanel(_proximityConfigPanel = new ProximityConfigPanel(parent));

		// Must come before the addTab calls, since tabPane is created here; the change listener is
		// attached before any tab exists.
		initComponents();

		// Adding the first tab moves the selection from none to index 0 and fires the change
		// listener; SettingsWindowBuilder.requestRefresh ignores that call, because its _mainPage
		// is not yet assigned while this constructor runs.
		tabPane.addTab("Allgemein", _basicConfigPanel);
		tabPane.addTab("Räume", _roomsConfigPanel);
		tabPane.addTab("Virtuelle Räume", _virtualRoomsConfigPanel);
		tabPane.addTab("Thermostate", _thermostatConfigPanel);
		tabPane.addTab("IST-Sensoren", _tempProviderConfigPanel);
		tabPane.addTab("Tasks", _agentsConfigPanel);
		tabPane.addTab("Skripte", _eventsConfigPanel);
		tabPane.addTab("EcoSense", _proximityConfigPanel);
		// The selection is already 0 after the first addTab, so this fires no further change.
		tabPane.setSelectedIndex(0);
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents()
	{
		this.tabPane = new JTabbedPane();

		this.tabPane.addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(final ChangeEvent evt)
			{
				SettingsContentPanel.this.tabChange(evt);
			}
		});

		final GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.tabPane, GroupLayout.DEFAULT_SIZE, 625, Short.MAX_VALUE)
								.addContainerGap())
		);
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(this.tabPane, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
								.addContainerGap())
		);
	}

	private void tabChange(final ChangeEvent evt)
	{
		// Called on every selection change, including changes made from code, not only on user
		// clicks.
		_parent.requestRefresh();
	}
}
