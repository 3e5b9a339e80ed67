/*
 * Renders a combo box entry in two ways: the closed box shows a bold "title: " label beside the
 * value text, and the popup list shows the value text alone. Subclasses supply only the text,
 * through getDisplayValue.
 */
package org.teltezo.maxbuddy.ui.settings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

import org.teltezo.maxbuddy.UIUtils;

public abstract class AbstractRenderer extends JPanel implements ListCellRenderer {

    private final String _strTitle;

    private JLabel _title = new JLabel("", JLabel.RIGHT);
    private JLabel _value = new JLabel();

    private final Color _backgroundColor;

    public AbstractRenderer(String title) {
        super();
        setBorder(new EmptyBorder(2, 2, 2, 2));

        this._strTitle = title;

        _title.setText(_strTitle + ": ");
        _title.setFont(UIUtils.FONT_BOLD);

        // Captured once, so a selected row is brightened from the original colour rather than from
        // an already brightened one.
        _backgroundColor = getBackground();

    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {
        removeAll();
        setBackground(isSelected ? _backgroundColor.brighter() : _backgroundColor);
        // Swing passes index -1 when it paints the closed box's own value area. The same panel is
        // rebuilt on each call, which is why removeAll above runs first: it keeps old labels from
        // stacking up.
        if (index < 0) {
            // combobox display
            setLayout(new GridLayout(1, 2, 5, 0));
            add(_title);
            add(_value);
        } else {
            // combobox popup
            setLayout(new BorderLayout());
            add(_value, BorderLayout.CENTER);
        }
        validate();
        _value.setText(getDisplayValue(value));
        return this;
    }

    protected abstract String getDisplayValue(Object value);

}
