/*
 * Closes the program when the main window is closing. It sets the static stop flag, hides the
 * frame and the quarivia instance reached through the GUI startup runnable, and marks that
 * instance's settings as exiting. It then stops and destroys the instance, disposes of the frame,
 * clears the static references and runs Settings.cleanup. Each step has its own catch, so a
 * failing step does not skip the ones after it.
 */
package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class quarivia_2$2$1 extends WindowAdapter 
{
  final quarivia_2$2 owner;

  quarivia_2$2$1(quarivia_2$2 outer) 
  {
    super();
    owner=outer;        
  }
  
  @Override
  public void windowClosing(WindowEvent e)
  {
    quarivia.stopfromapi=2;
      
    try
    {
      if (quarivia.mainframe!=null) { try { quarivia.mainframe.setVisible(false); } catch (Throwable t) {}  }


      // The quarivia instance is torn down only while quarivia.appletx is set; its shutdown flags
      // are set before stop and destroy are called.
      if (quarivia.appletx!=null)
      {
        try { owner.owner.setVisible(false);  } catch (Throwable t) {}                    
        if (owner.owner.common!=null) 
        {
          try 
          {
            owner.owner.common.exiting=true;                           
            if (owner.owner.common!=null) owner.owner.common.shuttingDown = true;
          } 
          catch (Throwable t) { } 
        }

        try { owner.owner.stop(); } catch (Throwable t) {}                                
        try { owner.owner.destroy(); }  catch (Throwable t) {}                
      }
    }
    catch (Throwable t) {}
                      
    // Dispose comes after stop and destroy, and the static references are cleared only after that,
    // so both branches above can still use them.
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
