package unnamed;

import javax.swing.JFrame;

/**
 * The converter's window: closing it disposes it, which ends the converter.
 */
public class ConverterFrame extends JFrame {
    public ConverterFrame() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }
}
