package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.Timer;

/** The phone's 100 ms tick: each timer event runs QuariviaTick, until the engine has exited. */
public class TickListener implements ActionListener {

    final quarivia phone;

    public TickListener(quarivia phone) {
        this.phone = phone;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (phone.common != null && phone.common.exited) {
            ((Timer) e.getSource()).stop();
            return;
        }
        try {
            phone.QuariviaTick();
        } catch (Throwable t) {
            if (phone.common != null) phone.common.logError(3, "tick", t);
        }
    }
}
