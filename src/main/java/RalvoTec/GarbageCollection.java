package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Log;
import Common100D.Util;

import java.io.File;

public class GarbageCollection {
  private Configuration configuration = null;
  private FileListManagement flm = null;
  private Log log = null;

  /**
   * The first pass runs 6 minutes after construction, then one hour after each pass.
   */
  private long timer1;
  private final long timer1val = 1000 * 3600; // 1 hour in milliseconds
  private final long timer1FirstTime = 1000 * 360; // 6 minutes after start

  public GarbageCollection(Configuration configuration, FileListManagement flm, Log log) {
    this.configuration = configuration;
    this.flm = flm;
    this.log = log;
    timer1 = System.currentTimeMillis() + timer1FirstTime;
  }

  /**
   * proceed
   */
  public void proceed() {
    // exit if timer has not yet expired
    if (System.currentTimeMillis() > timer1) {

      //-------------------------------------------------------
      // delete the folders of all expired files and remove them from the file list
      //-------------------------------------------------------

       for (int l = 0; l < flm.fileList.size(); l++) {
        FileInfo fi = flm.fileList.get(l);
        if (fi != null) {
          if (fi.expire < System.currentTimeMillis()) {
            // Deletes the whole parent folder. A save is requested only when a folder was deleted;
            // entries removed without one do not request it.
            if (fi.file != null) {
              String parentPath = fi.file.getParent();
              File parentFolder = new File(parentPath);
              if (parentFolder.isDirectory()) {
                Util.deleteDir(parentFolder, log); // the return code is ignored
                fi.file = null;
                flm.saveFileListRequested = true;
              }
            }
            flm.fileList.remove(fi);
            // Re-examines this index, since remove shifted the later entries down.
            l--; // the next entry has moved into this index
          }
        }
      }
      // reset the timer
      timer1 = System.currentTimeMillis() + timer1val;
    }
  }
}
