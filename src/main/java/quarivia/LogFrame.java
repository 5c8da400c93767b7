package quarivia;

import java.awt.TextArea;
import javax.swing.JFrame;

/** A plain log window: the phone's log lines, appended as the tick hands them over. */
public class LogFrame extends JFrame {

    final TextArea text = new TextArea(25, 100);

    public LogFrame(String title) {
        super(title);
        text.setEditable(false);
        add(text);
        pack();
    }

    void append(String lines) {
        if (lines.length() > 0) text.append(lines);
    }
}
