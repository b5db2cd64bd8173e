package unnamed;

import ani.Stage;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseWheelEvent;

import javax.swing.JScrollBar;

/**
 * Scrolls a scrollbar with the mouse wheel over a sprite: one unit per notch.
 */
public class ScrollbarMouseListener extends MouseAdapter {
    private final JScrollBar bar;
    private final Stage stage;

    public ScrollbarMouseListener(JScrollBar bar, Stage stage) {
        this.bar = bar;
        this.stage = stage;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent e) {
        bar.setValue(bar.getValue() + e.getWheelRotation() * bar.getUnitIncrement());
        stage.requestRepaint();
    }
}
