/*
 * Acts as a JPanel-based settings page that passes each lifecycle call (load, save, loadCube,
 * saveCube) on to its registered sub-panels, in the order they were added. saveCube hands one
 * shared command list down, so every sub-panel appends to the same list. Subclasses that override
 * these methods must call super to keep the forwarding.
 */
package org.teltezo.maxbuddy.ui.settings;

import de.eq3.max.al.core.command.ClientCommand;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

public abstract class AbstractConfigurationPanel extends JPanel implements IConfigurationPanel {

    protected final IConfigParent _parent;

    private final List<IConfigurationPanel> _subPanels = new LinkedList<>();

    public AbstractConfigurationPanel(IConfigParent parent) {
        super();
        this._parent = parent;
    }

    /**
     * Adding the same panel twice makes it receive every call twice.
     */
    protected void addSubPanel(IConfigurationPanel subPanel) {
        _subPanels.add(subPanel);
    }

    protected void removeSubPanel(IConfigurationPanel subPanel) {
        _subPanels.remove(subPanel);
    }

    protected void clearSubPanels() {
        _subPanels.clear();
    }

    @Override
    public final JPanel getPanel() {
        return this;
    }

    @Override
    public void load() {
        for (IConfigurationPanel sub : _subPanels) {
            sub.load();
        }
    }

    @Override
    public void loadCube() {
        for (IConfigurationPanel sub : _subPanels) {
            sub.loadCube();
        }
    }

    @Override
    public void saveCube(List<ClientCommand> commands) {
        for (IConfigurationPanel sub : _subPanels) {
            sub.saveCube(commands);
        }
    }

    @Override
    public void save() {
        for (IConfigurationPanel sub : _subPanels) {
            sub.save();
        }
    }

}
