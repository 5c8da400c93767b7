/*
 * Runs once on its own thread to load the native webcam library and fill core.webcamNames, then
 * ends itself. Under core.webcamLock, run calls initWebcam, which loads the library either from
 * the system library path or through loadFromWeb. Only after a successful load does run call the
 * native getdevices and split its text into names. loadFromWeb tries two file-cache steps before
 * downloading, and it loads a download only when its SHA-256 digest matches the configured value.
 * Any result other than state 4 sets core.webcamInitFailed, which makes every later initWebcam
 * call return false at once.
 */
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
  /**
   * After initialization only state 4 counts as success; the check below the first catch marks
   * every other value as a failed init.
   */
  private int state=0; // 0:not initialized, 1:initialization started, 2:thread started, 3:webcamlib loaded, 4:wecamlib ready, -1: failed, 5: destroyed

  /**
   * Set by terminate and at the end of run; terminate only sets flags and logs, and does not
   * interrupt the thread.
   */
  public boolean stopped=false;

  public webcamlister(Settings settings)
  {
    core = settings;
    state=1;
  }
  
  /**
   * Fills the buffer with names separated by CR or LF; run treats the return value as the number
   * of bytes to decode, 0 as no webcam, and a negative value leaves the name list untouched.
   */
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

      boolean webcamOk=false;
      
      // A failure recorded earlier skips loading entirely, so the name list keeps whatever it held
      // before.
      if (core.webcamInitFailed)
      {
        core.log(5,"WARNING,skip webcam because init failed before");
      }
      else    
      {
      // videoInitTime is stamped only if it is 0, and it is set back to 0 after the locked block
      // unless it holds 0 or 1.
      if (core.videoInitTime==0) 
      {
        core.videoInitTime=Settings.now();
      }
      
      // load library (first call) and list the webcams
      synchronized(core.webcamLock)
      {
        // Loading and listing run while holding core.webcamLock, so they never overlap with other
        // code that locks the same object.
        if (initWebcam()==true) { webcamOk=true;} else { webcamOk=false; }
      
      if (webcamOk==true) 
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
          // A zero count leaves one placeholder entry, "NoWebcamFound", so readers always see at
          // least one entry in the list.
          if (wcount==0)
          {
            if (core.webcamNames==null) { core.webcamNames=new LinkedList<String>(); }
            core.webcamNames.clear();
            core.webcamNames.add("NoWebcamFound");
          }
          else
          { 
            if (core.webcamNames==null) { core.webcamNames=new LinkedList<String>(); }
            core.webcamNames.clear();
            String webcamText = Settings.bytesToString(webcams,0,wcount);
            String webcamName="";
            // A name is added only when a CR or LF follows it, and empty pieces between CR and LF
            // are skipped; for example "Cam A\r\nCam B\r\n" yields "Cam A" and "Cam B".
            for (int i=0; i<webcamText.length(); i++)
            {
              if (webcamText.charAt(i)=='\r' || webcamText.charAt(i)=='\n')
              {
                if (webcamName.length()>0)
                {
                 webcamName=webcamName.trim();
                 core.log(5,"EVENT,webcam name "+webcamName);
                 core.webcamNames.add(webcamName);
                 webcamName="";
                }
              }
              else { webcamName=webcamName+webcamText.charAt(i); }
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
    
    // This runs after both success and caught errors, so anything short of a finished listing
    // blocks later attempts.
    if (state!=4) { core.webcamInitFailed=true; }

    core.log(5,"EVENT,webcam thread init finished");

    // -------------- end of init
    try
    {
      this.setPriority(Thread.MIN_PRIORITY);
    } catch (Throwable t) {}

    core.log(5,"EVENT,webcam thread autoterminated");
    // terminate sets state 5, so the state check above must come before this call.
    terminate();
    stopped=true;
    while (!stopped) { Settings.sleep(1000); }
    
  }
  catch (Throwable t) 
  {
    core.webcamInitFailed=true;
    core.logError(3,"webcam.run",t);   
  }
  // Runs even after an error in the block above; calling terminate a second time only logs again
  // and sets the same flags.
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
  
  /**
   * The only place that sets state 5; it can be called more than once.
   */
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
   String libDir="";
   try
    {
      core.log(5,"EVENT,webcam load from web starting...");  
      debugpoint=1; 

      // The download uses the download extension, while the cached and loaded files use the
      // library extension.
      String downloadName=name+"."+core.getDownloadExtension();
      String sharedName=name+"."+core.getLibraryExtension();
      
      libDir=core.tempDir;
 
      // An empty core.tempDir falls back to the JVM temp directory with core.pathSeparator
      // appended, and normalizePath then tidies the result.
      if (libDir.length() < 1)   // use system temp dir
        libDir = System.getProperty("java.io.tmpdir")+core.pathSeparator;

      libDir=core.normalizePath(libDir);

      // The counter cycles 1 to 8, so 8 becomes 9 and is reset to 1; each load uses a name such as
      // webcamenum3 plus the library extension.
      if (++core.libCounter>8) { core.libCounter=1; }      
      String tmpSharedName = name+Settings.intToStr(core.libCounter)+"."+core.getLibraryExtension();  // shared lib name based on counter
      
      core.log(5,"EVENT,webcam load from web checking file cache1 "+libDir+tmpSharedName);        

      // Cache step one loads the counter-named copy when it exists and is not blocked; a load
      // error is reported and the next step runs.
      if (core.fileExists(libDir+tmpSharedName,50000) && !core.isFileBlocked(libDir+tmpSharedName))
      {
        try
        {
            core.log(5,"EVENT,webcam load from web load from file cache1 "+libDir+tmpSharedName);

            System.load(libDir+tmpSharedName);   
            core.log(5,"EVENT,webcam loaded1 from "+libDir+tmpSharedName);   
          
            return true;
        }
        catch(Throwable t)  
        {   
           core.reportError(3,"webcamloadlib0 from "+libDir+tmpSharedName,t);               
        } 
      } 
      core.log(5,"EVENT,webcam load from web checking file cache2 "+libDir+sharedName);   

      // Cache step two copies the plain cached file to the counter name and loads that copy; if
      // copying or loading fails, it loads the plain file directly.
      if (core.fileExists(libDir+sharedName,50000) && !core.isFileBlocked(libDir+sharedName))
      {
        core.log(5,"EVENT,webcam load from web copy file cache2 "+libDir+sharedName);   

        if (core.copyFile(libDir+sharedName, libDir+tmpSharedName))
        {
          try
          {
           core.log(5,"EVENT,webcam load from web load file cache2 "+libDir+sharedName);        
                        
           System.load(libDir+tmpSharedName);  
           core.log(5,"EVENT,webcam loaded2 from "+libDir+tmpSharedName);   
           return true;        
          }
          catch(Throwable t)  
          {
            core.reportError(3,"loadlib1 from "+ libDir+tmpSharedName,t);          
          }   
        }  
        try
        {
           core.log(5,"EVENT,webcam load from web load file cache3 "+libDir+sharedName);        
                          
          System.load(libDir+sharedName);    
          core.log(5,"EVENT,webcam loaded3 from "+libDir+sharedName);   
          return true;        

        }
        catch(Throwable t)  
        {
          core.reportError(3,"loadlib2 from "+ libDir+sharedName,t);  
        }            
      }  
      
      debugpoint=2;
      core.log(5,"EVENT,webcam load from web 3");  
     
      debugpoint=510;
      String serverUrl = core.getServerAddress();
      
      core.log(5,"EVENT,webcam load from web4  "+serverUrl);  
      
      // A server address shorter than 3 characters, one starting with "file", or one like "C:\dir"
      // whose second character is ':' is replaced by core.baseAddress.
      if (serverUrl.length()<3 || serverUrl.indexOf("file")==0 || serverUrl.charAt(1)==':') // local file or windows drive path
      {
        serverUrl=core.baseAddress+"/";
      }
      
      if ( serverUrl.length()>0 && serverUrl.charAt(serverUrl.length()-1)!='/' ) { serverUrl=serverUrl+"/"; }
      
      String libUrl=serverUrl;
      
      libUrl=libUrl+downloadName;   
      
      debugpoint=511;
     
      URL url=core.createUrl(libUrl);
      
      URLConnection connection=url.openConnection();
      debugpoint=512;
      connection.setConnectTimeout(6000);  
      connection.setReadTimeout(14000);
      debugpoint=513;

      core.log(5,"EVENT,webcam load from web5");      

      InputStream input=null;
      // A failure to open the stream is only traced and leaves input null, which triggers the
      // fallback below.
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
      // The fallback to core.baseAddress happens only when the first URL does not contain the host
      // string after index 0; an error here reaches the outer catch, and the method returns false.
      if (input==null && libUrl.indexOf("quarivia-host.example")<1)
      {
        core.log(5,"EVENT,webcam load from web6");      
 
         debugpoint=516;
         URL fallbackUrl=null;

         URLConnection fallbackConnection=null;

         libUrl=core.baseAddress;      

         libUrl = libUrl+"/"+downloadName;

         fallbackUrl=core.createUrl(libUrl);
         debugpoint=517;
         fallbackConnection=fallbackUrl.openConnection();
                       
         fallbackConnection.setConnectTimeout(6000); 
         fallbackConnection.setReadTimeout(14000);
         
         debugpoint=518;
         
         input=fallbackConnection.getInputStream();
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

      // The download overwrites the plain cached file, which the cache steps of later calls can
      // then reuse.
      File libFile = new File(libDir+sharedName);
        
      debugpoint=4;
      OutputStream os = new FileOutputStream(libFile);
      debugpoint=5;
        int readLength = 0;
        try
        {
        // The loop stops when read returns -1; a non-empty buffer never gets 0 back from read.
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
        String libHash = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(libFile.toPath()))));
        if (!libHash.equalsIgnoreCase(core.getStr("webcamlibsha256","").trim()))
        {
          core.log(2,"WARNING,webcam library from "+libUrl+" does not match webcamlibsha256, not loaded");
          // The rejected file is deleted so the cache steps of later calls do not pick it up.
          libFile.delete();
          return false;
        }
        debugpoint=7;
        core.log(5,"EVENT,webcam load from web7 from "+libDir+sharedName+" to "+libDir+tmpSharedName);   
      
          // As in the cache steps, the counter-named copy is loaded first and the plain file only
          // if copying or loading the copy fails.
          if (core.copyFile(libDir+sharedName, libDir+tmpSharedName))
          {
            try
            {
               core.log(5,"EVENT,webcam load from web8");  

              System.load(libDir+tmpSharedName);   
              core.log(5,"EVENT,webcam loaded5 from "+libDir+tmpSharedName);   
              return true;                

            }
            catch (Throwable t) { core.traceError(3,"loadlib5 from "+libDir+tmpSharedName,t); }      
          } 
      
        try
        {
       core.log(5,"EVENT,webcam load from web9");  
      
          System.load(libDir+sharedName);  
          core.log(5,"EVENT,webcam loaded6 from "+libDir+sharedName);   
          return true;
        }
        catch (Throwable t) { core.traceError(3,"webcamloadlib6 from "+libDir+sharedName,t); }   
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
      // Errors from anywhere in the method are logged only when logLevel is above 3, and the
      // method returns false.
      if (core.logLevel>3)
      {
       core.logError(3,"loadlib from "+libDir+" ("+Settings.intToStr(debugpoint)+")",t);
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
        // A failure recorded earlier returns false at once, so run then sets state -1.
        if (core.webcamInitFailed==true) { return false; }
     
        String webcamlib="webcamenum";

        debugpoint=2;          
        
      long loadStart=Settings.now();
      
        // When web loading is enabled, the library comes only from loadFromWeb; otherwise
        // System.loadLibrary searches the JVM library path for "webcamenum".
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

        // A load that took more than 10 seconds counts as failed even though the library is
        // already loaded, so run marks the whole initialization as failed.
        if ((Settings.now()-loadStart)>10000)
        {

        debugpoint=3456;
          core.log(5,"WARNING,webcam download took too much time to complete "+Settings.longToStr(Settings.now()-loadStart));
          return false;          
        }
        debugpoint=3;

        core.log(5,"EVENT,webcam load ready");   

        return true;
      }
      catch (Throwable t)
      {
        // As in loadFromWeb, errors are logged only above log level 3, and the result is false.
        if (core.logLevel>3)
        {
          core.logError(3,"webcam Load "+Settings.intToStr(debugpoint),t);
        }
      }
      return false;
  }
  
}
