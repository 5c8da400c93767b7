package quarivia;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/** The phone's 100 ms tick: each timer event runs QuariviaTick. */
public class TickListener implements ActionListener {

    final quarivia phone;

    public TickListener(quarivia phone) {
        this.phone = phone;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            phone.QuariviaTick();
        } catch (Throwable t) {
            if (phone.common != null) phone.common.logError(3, "tick", t);
        }
    }
}
