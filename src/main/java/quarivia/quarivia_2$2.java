/*
 * Runnable that starts the GUI. It registers its thread, publishes the owning quarivia instance as
 * quarivia.appletx and calls mainex. Then it attaches the closing listener to quarivia.mainframe,
 * so mainex must have set that frame first. Errors are logged through the owner's settings when
 * present and are always printed.
 */
package quarivia;

class quarivia_2$2 implements Runnable 
{
  final quarivia owner;

  quarivia_2$2(quarivia outer) 
  {
    owner=outer;
  }
  
  public void run()
  {
    int debugpoint=1881;
    try
    {
      owner.common.initThread("swing_gui2");
              
      if (!Settings.silentMode)
      {    

      }
              
      quarivia.appletx = owner;
      quarivia.mainex();         
      quarivia.mainframe.addWindowListener(new quarivia_2$2$1(this));
    } 
    catch (Throwable t) 
    {
      if (owner.common!=null) try { owner.common.logError(1,"API_StartGUI f "+Settings.intToStr(debugpoint),t);  } catch (Throwable t1) { }
      Settings.printError("ERROR: API_StartGUIF",t); 
    }                      
  }    
  
  }
