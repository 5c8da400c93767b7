/*
 * Downloads one file on its own thread, either into a local file or as text appended to the shared
 * Settings download buffer, and can hand the saved file on for extraction. The constructors only
 * store the target. run fills in missing values in a fixed order: file name from the URL, local
 * path from the file name, then the URL from configuration. It then puts the file name into the
 * URL, streams the data and logs the outcome. A download that yields zero bytes is reported
 * through notifyResult, and the memoryDownload flag on the shared Settings is reset to 0 after
 * every run.
 */
package quarivia;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

public class FileDownloader extends Thread 
{
  Settings core = null;
  String url="";
  String fileName="";
  String localPath="";
  
  
  public static final int MODE_DEFAULT=0;
  /**
   * With MODE_EXTRACT, run passes localPath to core.handleDownloadedFile, but only after a
   * download that returned at least one byte.
   */
  public static final int MODE_EXTRACT=1;
  
  int mode=MODE_DEFAULT;

  
  /**
   * Empty strings are allowed for url, nfile and npath, and run derives them later; this
   * constructor is the only one that sets mode and url.
   */
  public FileDownloader(Settings settings,String nurl,String nfile,String npath,int nmode)
  {
    core=settings;
    url=nurl;
    fileName=nfile;
    localPath=npath;
    mode=nmode;
  }

    /**
     * url stays empty, so run falls back to core.ftpUrl, and mode stays MODE_DEFAULT.
     */
    public FileDownloader(String nfile,String npath)
  {
    core=Settings.getInstance();
    fileName=nfile;
    localPath=npath;
    
  }  

  // hides the user info part of an address before it is written to the log
  static String hideUserInfo(String address)
  {
    if (address==null) return address;
    int start=address.indexOf("://");
    // Without a "://" scheme the authority is taken to start at index 0.
    start = start<0 ? 0 : start+3;
    int end=address.indexOf('/',start);
    if (end<0) end=address.length();
    int at=address.lastIndexOf('@',end-1);
    // If there is no '@' in the authority (at is -1 or lies before start), the address is returned
    // unchanged.
    if (at<start) return address;
    return address.substring(0,start)+"***"+address.substring(at);
  }
  
  @Override
  public void run()
  {
    // debugpoint records the last step reached, and every error log includes it to show where the
    // run stopped.
    int debugpoint=0;
    try
    {
    int reslen=0;
    try
    {
      debugpoint=1;
      core.initThread("FTPDownload");
      core.registerFeature("ftp8");
      debugpoint=2;
      
      // With separator "/", url "dir/a.zip" gives fileName "a.zip"; a URL without a separator is
      // used whole.
      if (fileName.length()<1) 
      {
        if (url.length()>0 && url.lastIndexOf(core.pathSeparator)>=0)
        {
          fileName = url.substring(url.lastIndexOf(core.pathSeparator)+1);
        }
        else
        {
          fileName=url;
        }
        
      }
      // localPath falls back to the last segment of fileName, so the file lands in the working
      // directory under that name.
      if (localPath.length()<1) 
      {
        if ( fileName.length()>0 &&  fileName.lastIndexOf(core.pathSeparator)>=0)
        {
          localPath =  fileName.substring( fileName.lastIndexOf(core.pathSeparator)+1);
        }
        else
        {
           localPath= fileName;
        }
        
      }

      
      
      if (url.length()<1) { url=core.ftpUrl; }

      
      // With no configured address and accessLevel of at least 2, the URL is built from two
      // decrypted strings, an '@' and token 27 of core.serverConfig, and ends with the FILENAME
      // placeholder replaced below.
      if (url.length()<1 && core.accessLevel>=2 )
      {
             String decodedPart = core.decryptString("encrypted__3__FiIQWVgCExRoAw8MVFYA");
        url = core.decryptString("encrypted__6__AS0RAkEeJwNFGg46WQA9Sw==")+decodedPart+"@"+core.getToken(core.serverConfig,27)+"/FILENAME";
        
      }
    
    int placeholderPos=url.indexOf("FILENAME");
    if (placeholderPos>0)
    {
      debugpoint=5;
      url = url.substring(0,placeholderPos)+fileName+url.substring(placeholderPos+8);
    }
    else
    {
      // Without a placeholder the file name is appended after a "/", or becomes the whole URL when
      // no address exists.
      if (url.length()>0)
      {
        url=url+"/"+fileName;
      }
      else
      {
        url=fileName;
      }    
    }
    
    
    
    // ";type=i" asks for binary FTP transfer and is added unless "type=" already appears after the
    // first character.
    if (url.indexOf("type=")<1) url = url+";type=i";
    
    // hideUserInfo keeps any credentials in the URL out of the log.
    core.log(core.ftpLogLevel,"EVENT, ftp download from: "+hideUserInfo(url)+" to file: "+localPath);          
    debugpoint=6;
    
    URL downloadUrl=null;    
    URLConnection connection=null;
    BufferedInputStream input=null;    
    FileOutputStream os=null;
    try
    {
      debugpoint=7;
      downloadUrl=new URL(url);
      debugpoint=8;
      connection=downloadUrl.openConnection();
      debugpoint=9;
      // Connect and read each time out after 10 seconds, which ends in the catch below with reslen
      // reset.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);              
      connection.setAllowUserInteraction(false);
      
      debugpoint=10;
      input=new BufferedInputStream(connection.getInputStream());      
      debugpoint=11;
     // In memory mode no file is opened and os stays null, so the loop only appends to
     // core.downloadBuffer.
     if (core.memoryDownload==0) os = new FileOutputStream(localPath);
        
     debugpoint=12;
    
     byte[] buffer = new byte[1024]; 
      int bytesread=0;                          
         // read returns -1 at end of stream; a 0-byte read just loops again.
         while((bytesread = input.read(buffer))>=0)
         {
           if (core.memoryDownload!=0)
           {
             core.downloadBuffer=core.downloadBuffer+Settings.bytesToString(buffer,0,bytesread);           
           }
           else if (os!=null)
           {
              os.write(buffer, 0, bytesread);       
           }
           // reslen counts bytes in both modes and is the only success measure used later.
           reslen=reslen+bytesread;
         }      
         // a connection that closes early ends the stream without an error
         if (connection.getContentLengthLong()>reslen) throw new java.io.EOFException("connection closed after "+reslen+" bytes");
        
         debugpoint=13;
      }
      catch (Throwable t) { core.logError(2,"ftp dowload error A ("+Settings.intToStr(debugpoint)+")",t); reslen=0; core.downloadBuffer=""; } // a broken transfer is a failed one
      // Closing runs after the catch, so the streams are closed after success and failure alike;
      // close errors are ignored.
      try
      {
        
        if (os !=null) os.close();
        if (input !=null) input.close();             
      }
      catch (Throwable t) { }
        
      

      // Resetting memoryDownload means the next download writes to a file unless a caller sets the
      // flag again before starting it.
      core.memoryDownload=0;
      if (reslen>0)
      {
        core.log(core.ftpLogLevel,"EVENT, ftp download finished successfully "+Settings.intToStr(reslen)+ " bytes from "+hideUserInfo(url)+" to file: "+localPath);      
        
      }
      else
      {
        core.log(2,"WARNING, ftp download failed from "+hideUserInfo(url)+" to file: "+localPath);        
      }        

      if (reslen>0 && mode==MODE_EXTRACT ) { core.handleDownloadedFile(false, localPath); }      

    }
    catch (Throwable t) { core.logError(2,"ftp dowload error B ("+Settings.intToStr(debugpoint)+")",t); }
    try
    {    
      // Repeated here because an error in the block above can skip the first reset.
      core.memoryDownload=0;
      // An empty file counts as a failure as well, because only reslen decides.
      if (reslen<1)
      {
           core.notifyResult("ERROR: download failed",localPath);
      }
      
        
    }
    catch (Throwable t) { core.logError(2,"ftp dowload error BB ("+Settings.intToStr(debugpoint)+")",t); }
    
   
  }   
  catch (Throwable t)
  {
      // The outermost catch only prints a marker, so the thread never ends with an uncaught
      // exception.
      Settings.printLog("FATALCATCH: hv99955aadsd"); 
  }        
    
    
  }
  
  
}
