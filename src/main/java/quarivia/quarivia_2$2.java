package quarivia;

class quarivia_2$2 implements Runnable 
{
  final quarivia_2 owner;

  quarivia_2$2(quarivia_2 outer) 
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
              
      quarivia_2.mainex();         
    } 
    catch (Throwable t) 
    {
      if (owner.common!=null) try { owner.common.logError(1,"API_StartGUI f "+Settings.intToStr(debugpoint),t);  } catch (Throwable t1) { }
      Settings.printError("ERROR: API_StartGUIF",t); 
    }                      
  }    
  
  }
