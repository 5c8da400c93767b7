package quarivia;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class quarivia_2$3 extends WindowAdapter 
  {
    @Override
    public void windowClosing(WindowEvent e)
    {
      quarivia_2.stopfromapi=2;
      
      try
      {
         if (quarivia_2.mainframe!=null) { try { quarivia_2.mainframe.setVisible(false); } catch (Throwable t) {}  }


         if (quarivia_2.appletx!=null)
        {
                try { quarivia_2.appletx.setVisible(false);  } catch (Throwable t) {}                    
                if (quarivia_2.appletx.common!=null) 
                {
                  try 
                  {
                    quarivia_2.appletx.common.exiting=true;                           
                    if (quarivia_2.appletx.common!=null) quarivia_2.appletx.common.shuttingDown = true;
                  } 
                  catch (Throwable t) { } 
                }

                try { quarivia_2.appletx.stop(); } catch (Throwable t) {}                                
                try { quarivia_2.appletx.destroy(); }  catch (Throwable t) {}                
        }
      } catch (Throwable t) {}
                      
      try
      {
           if (quarivia_2.mainframe!=null) quarivia_2.mainframe.dispose();
      } catch (Throwable t) {}                
      try
      {
        quarivia_2.appletx=null;
        quarivia_2.mainframe=null;
      } catch (Throwable t) {}        
      try
      {      
        Settings.cleanup();
      } catch (Throwable t) {}                      
    }          
  };
