/*
 * Shuts the program down when a window closes, following the same order as quarivia_2$2$1. It sets
 * the stop flag, hides the frame and the instance, sets the exiting and shuttingDown flags, then
 * stops and destroys the instance, disposes of the frame and clears the statics. Settings.cleanup
 * runs last. It reads the instance only from the static quarivia.appletx rather than an outer
 * reference, so it needs no constructor argument. Every step has its own catch, so later steps
 * still run when one fails.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class quarivia_2$3 extends WindowAdapter 
  {
    @Override
    public void windowClosing(WindowEvent e)
    {
      quarivia.stopfromapi=2;
      
      try
      {
         if (quarivia.mainframe!=null) { try { quarivia.mainframe.setVisible(false); } catch (Throwable t) {}  }


         // All uses of appletx in this branch happen before it is set to null further down.
         if (quarivia.appletx!=null)
        {
                try { quarivia.appletx.setVisible(false);  } catch (Throwable t) {}                    
                if (quarivia.appletx.common!=null) 
                {
                  try 
                  {
                    quarivia.appletx.common.exiting=true;                           
                    if (quarivia.appletx.common!=null) quarivia.appletx.common.shuttingDown = true;
                  } 
                  catch (Throwable t) { } 
                }

                try { quarivia.appletx.stop(); } catch (Throwable t) {}                                
                try { quarivia.appletx.destroy(); }  catch (Throwable t) {}                
        }
      } catch (Throwable t) {}
                      
      try
      {
           if (quarivia.mainframe!=null) quarivia.mainframe.dispose();
      } catch (Throwable t) {}                
      try
      {
        quarivia.appletx=null;
        quarivia.mainframe=null;
      } catch (Throwable t) {}        
      try
      {      
        Settings.cleanup();
      } catch (Throwable t) {}                      
    }          
  };
