package quarivia;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedList;

// thread that loads the webcam library and lists the available webcams
public class webcamlister extends Thread 
{
  Settings core = null;
  private int state=0; // 0:not initialized, 1:initialization started, 2:thread started, 3:webcamlib loaded, 4:wecamlib ready, -1: failed, 5: destroyed

  public boolean stopped=false;

  public webcamlister(Settings l)
  {
    core = l;
    state=1;
  }
  
  public static native int getdevices(byte[] webcams);

  @Override
  public void run() 
  {
    try
    {
    try
    {
    try
    {
      state=2;
      // thread init 
      core.initThread("webcamlister");
      core.log(5,"EVENT,webcam thread started");

      boolean wok=false;
      
      if (core.webcamInitFailed)
      {
        core.log(5,"WARNING,skip webcam because init failed before");
      }
      else    
      {
      if (core.videoInitTime==0) 
      {
        core.videoInitTime=Settings.now();
      }
      
      // load library (first call) and list the webcams
      synchronized(core.webcamLock)
      {
        if (initWebcam()==true) { wok=true;} else { wok=false; }
      
      if (wok==true) 
      {
        state=3;
        core.webcamState=2;     // thread ready
// get list of webcams

        byte[] webcams = new byte[4500];
        int wcount=getdevices(webcams);        
        core.log(5,"EVENT,webcam count found "+Settings.intToStr(wcount));
// names move to global list
        if (wcount>=0)
        {
          if (wcount==0)
          {
            if (core.webcamNames==null) { core.webcamNames=new LinkedList<String>(); }
            core.webcamNames.clear();
            String info="NoWebcamFound";
            core.webcamNames.add(info);
          }
          else
          { 
            if (core.webcamNames==null) { core.webcamNames=new LinkedList<String>(); }
            core.webcamNames.clear();
            String swebcams = Settings.bytesToString(webcams,0,wcount);
            String wcam="";
            for (int wa=0; wa<swebcams.length(); wa++)
            {
              if (swebcams.charAt(wa)=='\r' || swebcams.charAt(wa)=='\n')
              {
                if (wcam.length()>0)
                {
                 wcam=wcam.trim();
                 core.log(5,"EVENT,webcam name "+wcam);
                 core.webcamNames.add(wcam);
                 wcam="";
                }
              }
              else { wcam=wcam+swebcams.charAt(wa); }
            } 
          }
        }
        
        state=4; // lib testing passed
      }
      else
      {
        state=-1;       // thread cannot be initialized
      }
      } // synchronized block
      

      if (core.videoInitTime==0 || core.videoInitTime==1)
      {
      }   
      else
      {
        core.videoInitTime=0;
      }

      }
    }   // try 
    catch (Throwable t)
    {
      core.webcamInitFailed=true;
      core.logError(3,"webcam.runinner",t);
    }
    
    if (state!=4) { core.webcamInitFailed=true; }

    core.log(5,"EVENT,webcam thread init finished");

    // -------------- end of init
    try
    {
      this.setPriority(Thread.MIN_PRIORITY);
    } catch (Throwable t) {}

    core.log(5,"EVENT,webcam thread autoterminated");
    terminate();
    stopped=true;
    while (!stopped) { Settings.sleep(1000); }
    
  }
  catch (Throwable t) 
  {
    core.webcamInitFailed=true;
    core.logError(3,"webcam.run",t);   
  }
  try
    {
      core.log(5,"EVENT,webcam thread terminated");   
      terminate();  
      stopped=true;
    }     // try 
    catch (Throwable t) { }
  }
  catch (Throwable t) 
  {
    Settings.printLog("FATALCATCH: h5vg3e4rcwrfq"); 
  }
  
  } // run 
  
  public void terminate()
  {
    try
    {
      core.log(5,"EVENT,webcam destroy");
      state=5;
      stopped=true;
    }
    catch (Throwable t) 
    { 
      core.logError(5,"webcam.Destroy",t); 
    }    
  }
  
  // load the library from the file cache or download it from the server
  boolean loadFromWeb(String name)
  {
   int debugpoint=0;
   String host="";
   try
    {
      core.log(5,"EVENT,webcam load from web starting...");  
      debugpoint=1; 

      String JSMname=name+"."+core.getDownloadExtension();
      String SharedName=name+"."+core.getLibraryExtension();
      
      host=core.tempDir;
 
      if (host.length() < 1)   // use system temp dir
        host = System.getProperty("java.io.tmpdir")+core.pathSeparator;

      host=core.normalizePath(host);

      if (++core.libCounter>8) { core.libCounter=1; }      
      String TmpShared = name+Settings.intToStr(core.libCounter)+"."+core.getLibraryExtension();  // shared lib name based on counter
      
      core.log(5,"EVENT,webcam load from web checking file cache1 "+host+TmpShared);        

      if (core.fileExists(host+TmpShared,50000) && !core.isFileBlocked(host+TmpShared))
      {
        try
        {
            core.log(5,"EVENT,webcam load from web load from file cache1 "+host+TmpShared);

            System.load(host+TmpShared);   
            core.log(5,"EVENT,webcam loaded1 from "+host+TmpShared);   
          
            return true;
        }
        catch(Throwable t)  
        {   
           core.reportError(3,"webcamloadlib0 from "+host+TmpShared,t);               
        } 
      } 
      core.log(5,"EVENT,webcam load from web checking file cache2 "+host+SharedName);   

      if (core.fileExists(host+SharedName,50000) && !core.isFileBlocked(host+SharedName))
      {
        core.log(5,"EVENT,webcam load from web copy file cache2 "+host+SharedName);   

        if (core.copyFile(host+SharedName, host+TmpShared))
        {
          try
          {
           core.log(5,"EVENT,webcam load from web load file cache2 "+host+SharedName);        
                        
           System.load(host+TmpShared);  
           core.log(5,"EVENT,webcam loaded2 from "+host+TmpShared);   
           return true;        
          }
          catch(Throwable t)  
          {
            core.reportError(3,"loadlib1 from "+ host+TmpShared,t);          
          }   
        }  
        try
        {
           core.log(5,"EVENT,webcam load from web load file cache3 "+host+SharedName);        
                          
          System.load(host+SharedName);    
          core.log(5,"EVENT,webcam loaded3 from "+host+SharedName);   
          return true;        

        }
        catch(Throwable t)  
        {
          core.reportError(3,"loadlib2 from "+ host+SharedName,t);  
        }            
      }  
      
      debugpoint=2;
      core.log(5,"EVENT,webcam load from web 3");  
     
      debugpoint=510;
      String tmpserver = core.getServerAddress();
      
      core.log(5,"EVENT,webcam load from web4  "+tmpserver);  
      
      if (tmpserver.length()<3 || tmpserver.indexOf("file")==0 || tmpserver.charAt(1)==':') // local file or windows drive path
      {
        tmpserver=core.baseAddress+"/";
      }
      
      if ( tmpserver.length()>0 && tmpserver.charAt(tmpserver.length()-1)!='/' ) { tmpserver=tmpserver+"/"; }
      
      String libUrl=tmpserver;
      
      libUrl=libUrl+JSMname;   
      
      debugpoint=511;
     
      URL url=core.createUrl(libUrl);
      
      URLConnection connection=url.openConnection();
      debugpoint=512;
      connection.setConnectTimeout(6000);  
      connection.setReadTimeout(14000);
      debugpoint=513;

      core.log(5,"EVENT,webcam load from web5");      

      InputStream input=null;
      try
      {
       debugpoint=514; 
       input=connection.getInputStream();   
      }
      catch (Throwable t)
      {
        core.traceError(3,"loadlib from "+libUrl,t);      
      }
      
      debugpoint=515;
      if (input==null && libUrl.indexOf("quarivia-host.example")<1)
      {
        core.log(5,"EVENT,webcam load from web6");      
 
         debugpoint=516;
         URL Durl=null;

         URLConnection Dconnection=null;
         InputStream Dinput=null;    

         libUrl=core.baseAddress;      

         libUrl = libUrl+"/"+JSMname;

         Durl=core.createUrl(libUrl);
         debugpoint=517;
         Dconnection=Durl.openConnection();
                       
         Dconnection.setConnectTimeout(6000); 
         Dconnection.setReadTimeout(14000);
         
         debugpoint=518;
         
         Dinput=Dconnection.getInputStream();     
         input=Dinput;
      }
            
      debugpoint=519;
      if (input!=null)
      {       
        core.log(5,"EVENT,webcam download from "+libUrl);          
        debugpoint=520;

        DataInputStream di = new DataInputStream(new BufferedInputStream(input));
        byte[] bytes = new byte[1024];           
        
        core.log(5,"EVENT,webcam load from web6");      
        
      debugpoint=3;

      File dst_fn = new File(host+SharedName);
        
      debugpoint=4;
      OutputStream os = new FileOutputStream(dst_fn);
      debugpoint=5;
        int readLength = 0;
        try
        {
        while( (readLength=di.read(bytes)) > 0 )
        {
            os.write(bytes, 0, readLength);
        }            
        }
        finally
        {
        try { debugpoint=6; di.close(); input.close(); } catch (Throwable t) { }
        try { debugpoint=66; os.close(); } catch (Throwable t) { }
        }
        // downloaded code runs with the program's rights: only the library whose SHA-256 digest
        // is the configured webcamlibsha256 is loaded
        String libHash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(dst_fn.toPath()))));
        if (!libHash.equalsIgnoreCase(core.getStr("webcamlibsha256","").trim()))
        {
          core.log(2,"WARNING,webcam library from "+libUrl+" does not match webcamlibsha256, not loaded");
          dst_fn.delete();
          return false;
        }
        debugpoint=7;
        core.log(5,"EVENT,webcam load from web7 from "+host+SharedName+" to "+host+TmpShared);   
      
          if (core.copyFile(host+SharedName, host+TmpShared))
          {
            try
            {
               core.log(5,"EVENT,webcam load from web8");  

              System.load(host+TmpShared);   
              core.log(5,"EVENT,webcam loaded5 from "+host+TmpShared);   
              return true;                

            }
            catch (Throwable t) { core.traceError(3,"loadlib5 from "+host+TmpShared,t); }      
          } 
      
        try
        {
       core.log(5,"EVENT,webcam load from web9");  
      
          System.load(host+SharedName);  
          core.log(5,"EVENT,webcam loaded6 from "+host+SharedName);   
          return true;
        }
        catch (Throwable t) { core.traceError(3,"webcamloadlib6 from "+host+SharedName,t); }   
           core.log(5,"EVENT,webcam load from web ready");    
          debugpoint=77;          
      } 
      else
      {
        core.log(3,"WARNING,webcam cannot download "+libUrl);
      }
    }
    catch (Throwable t)
    {
      if (core.logLevel>3)
      {
       core.logError(3,"loadlib from "+host+" ("+Settings.intToStr(debugpoint)+")",t);
      }
    }
    return false;
  }      

  boolean initWebcam()
  {
      int debugpoint=0;
      try
      {
        core.log(5,"EVENT,webcam instance initx");   

        debugpoint=1;  
        if (core.webcamInitFailed==true) { return false; }
     
        String webcamlib="webcamenum";

        debugpoint=2;          
        
      long fsv=Settings.now();
      
        if (core.isEnabled(core.webcamLoadSetting)==true)
        {
          core.log(5,"EVENT,webcam load from web "+core.webcamLoadSetting);   
          if (loadFromWeb(webcamlib)== false)
          {
            core.log(5,"EVENT,webcam  load from web failed");
            return false;     
          }
        }
        else
        {
          core.log(5,"EVENT,webcam load from system "+webcamlib);   
          System.loadLibrary(webcamlib);
          core.log(5,"EVENT,webcam load from system finished");

        } 

        if ((Settings.now()-fsv)>10000)
        {

        debugpoint=3456;
          core.log(5,"WARNING,webcam download took too much time to complete "+Settings.longToStr(Settings.now()-fsv));
          return false;          
        }
        debugpoint=3;

        core.log(5,"EVENT,webcam load ready");   

        return true;
      }
      catch (Throwable t)
      {
        if (core.logLevel>3)
        {
          core.logError(3,"webcam Load "+Settings.intToStr(debugpoint),t);
        }
      }
      return false;
  }
  
}
