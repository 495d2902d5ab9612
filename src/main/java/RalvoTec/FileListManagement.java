/*
 * Keeps the list of known files, serialized to configuration.fileListFilename, and reports on it.
 * The constructor loads the list or starts an empty one. saveFileList writes it back and raises
 * the change flags other code polls. createFileList4NCC filters entries, checking against a
 * caller-supplied download list through DataMover.isFileDownloading, and writes one tagged record
 * per file into a byte buffer. The lookup and sum methods walk the same FileList.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.Util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class FileListManagement {

  /**
   * Set by other code when the list changes; cleared only after a successful save.
   */
  public boolean saveFileListRequested = false;
  public int fileListChangeReportState = 0;

  public FileList fileList = null;

  private Configuration configuration;

  public FileListManagement(Configuration configuration) {
    this.configuration = configuration;
    fileList = loadFileList();
  }

  /**
  * Constructor which accepts a configuration and a boolean.  The configuration gives the file list file name
  * and the boolean flag returns a new, empty list if required.
  * @param configuration - configuration
  * @param newFileList - flag controlling whether a new file list must be created or the file list file loaded.
  */
  public FileListManagement(Configuration configuration, boolean newFileList) {
   this.configuration = configuration;
  if(newFileList){
	  fileList = new FileList();
	}
	else {
    fileList = loadFileList();
	}
  }

  /**
   * Any failure, including a missing file or an object of another class, yields a new empty
   * FileList. The result is stored in the field as well as returned.
   */
  public FileList loadFileList() {
    FileInputStream fileListIn = null;
    ObjectInputStream in = null;
    try {
      fileListIn = new FileInputStream(configuration.fileListFilename);
      in = new ObjectInputStream(fileListIn);
      fileList = (FileList)in.readObject();
    }
    catch (Exception ex1) {
      fileList = new FileList();
      System.out.println("Could not find List.ini file");
    }
    try {
      if (in != null) {
        in.close();
      }
      if (fileListIn != null) {
        fileListIn.close();
      }
    }

    catch (IOException ex) {
      System.err.println(ex);
    }
    return fileList;
  }

  /**
   * Synchronized with searchFileListByFileID, so a lookup cannot run during serialization. The
   * flags change only when writeObject succeeds.
   */
  public synchronized void saveFileList() {
    try (FileOutputStream fileListOut = new FileOutputStream(
          configuration.fileListFilename);
      ObjectOutputStream out = new ObjectOutputStream(fileListOut)) {
      out.writeObject(fileList);
      out.flush();
      out.close();
      fileListOut.close();
      saveFileListRequested = false;
      // Moves the report state from 0 to 1 only; a report already in progress keeps its state.
      if (fileListChangeReportState == 0) {
        fileListChangeReportState = 1;
      }
      DataMover.status2 |= 0x01;
    }
    catch (Exception ex1) {
      System.out.println("Could not save List.ini file");
    }
  }

  public synchronized FileInfo searchFileListByFileID(byte[] fileID) {
    if (fileList == null) {
      return (null);
    }

    // Each get walks the linked FileList from its head, so this loop costs time quadratic in list
    // size.
    for (int i = 0; i < fileList.size(); i++) {
      if (Arrays.equals(fileID, fileList.get(i).fileID)) {
        return fileList.get(i);
      }
    }
    return null;
  }

  public int numberOfQueuedFileDownloadRequests() {
    if (fileList == null) {
      return 0;
    }
    int count = 0;
    for (int i = 0; i < fileList.size(); i++) {
      if (fileList.get(i).userRequest) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the number of bytes written into outBuf, 0 for an empty list, or -2 if an exception
   * occurs.
   */
  public int createFileList4NCC(byte filterOptions, byte[] fileIDorRange,
                                ArrayList downloadList, byte[] outBuf) {

    int startIndex, stopIndex, wptr;

    if (fileList.size() <= 0) {
      return 0;
    }
    stopIndex = 0;
    startIndex = 0;
    // The range is two 24-bit little-endian values: bytes 3-5 start (its top byte is not masked,
    // so it keeps its sign), bytes 0-2 stop. Example: {0x0A,0,0,0x02,0,0} gives start 2 and stop
    // 10, so indices 2 to 9 are listed.
    if ( (filterOptions & 0x20) == 0x20) { //filter on index range
      startIndex = fileIDorRange[5];
      startIndex = (startIndex << 8) | (fileIDorRange[4] & 0xFF);
      startIndex = (startIndex << 8) | (fileIDorRange[3] & 0xFF);
      stopIndex = fileIDorRange[2];
      stopIndex = (stopIndex << 8) | (fileIDorRange[1] & 0xFF);
      stopIndex = (stopIndex << 8) | (fileIDorRange[0] & 0xFF);
    }
    wptr = 0;
    FileInfo fi = null;
    try {

      for (int i = 0; i < fileList.size(); i++) {

        fi = fileList.get(i);
        // The base filters 0x01-0x05 compare the whole byte. They apply only when no other bit is
        // set, while bits 0x10 and 0x20 are tested on their own.
        if (filterOptions == 0x01 && !fi.userRequest) {
          continue;
        }
        if (filterOptions == 0x02 && (fi.downloadComplete ||
            !DataMover.isFileDownloading(fi.fileID, downloadList))) {
          continue;
        }
        if (filterOptions == 0x03 && (fi.downloadComplete ||
            DataMover.isFileDownloading(fi.fileID, downloadList))) {
          continue;
        }
        // 0x04 keeps complete, unexpired files; 0x05 keeps expired ones; 0x02 and 0x03 split
        // incomplete files by whether they are in downloadList.
        if (filterOptions == 0x04) {
          if (!fi.downloadComplete || fi.expire < System.currentTimeMillis()) {
            continue;
          }
        }
        if (filterOptions == 0x05 && fi.expire >= System.currentTimeMillis()) {
          continue;
        }
        // With 0x10 set, fileIDorRange is the six-byte fileID itself.
        if ( (filterOptions & 0x10) == 0x10 && !Arrays.equals(fi.fileID,
            fileIDorRange)) {
          continue;
        }
        if ( (filterOptions & 0x20) == 0x20 && !(i < stopIndex && i >= startIndex)) {
          continue;
        }
        wptr = Util.append(outBuf, wptr, "<FILE>\r\n");
        String fileIdXml = "<FILEID>" + fi.fileIDinLong() + "</FILEID>\r\n";
        wptr = Util.append(outBuf, wptr, fileIdXml);
        String statusXml;
          // Status precedence: 5 when bytes were recorded but no local file remains, or when
          // expired; then 2 downloading, 3 incomplete and idle, 4 complete.
          if (fi.file == null && fi.lastValidByteIndex_DataField > 0) {
          statusXml = "<STATUS>5</STATUS>\r\n";
        }
        else {
          if (fi.expire < System.currentTimeMillis()) {
            statusXml = "<STATUS>5</STATUS>\r\n";
          }
          else if (DataMover.isFileDownloading(fi.fileID, downloadList)) {
            statusXml = "<STATUS>2</STATUS>\r\n";
          } else
          if (!fi.downloadComplete &&
              !DataMover.isFileDownloading(fi.fileID, downloadList)) {
            statusXml = "<STATUS>3</STATUS>\r\n";
          } else
          if (fi.downloadComplete) {
            statusXml = "<STATUS>4</STATUS>\r\n";
          } else { //Not matching any of the previous
            statusXml = "<STATUS>0</STATUS>\r\n";
          }
        }

        wptr = Util.append(outBuf, wptr, statusXml);
        String stopByteXml = "<STOPBYTE>" + fi.lastValidByteIndex_DataField + "</STOPBYTE>\r\n";
        wptr = Util.append(outBuf, wptr, stopByteXml);
          long originatorIDL = 0;
          // The eight originatorID bytes are passed in reverse order; a null originatorID is
          // reported as 0.
          if (fi.originatorID != null) {
              originatorIDL = Util.ByteArray2long(new byte[] {fi.originatorID[7], fi.originatorID[6], fi.originatorID[5],
                      fi.originatorID[4], fi.originatorID[3], fi.originatorID[2], fi.originatorID[1], fi.originatorID[0]}, 0);
          }
        String originatorXml = "<OR>" + originatorIDL + "</OR>\r\n";
        wptr = Util.append(outBuf, wptr, originatorXml);
        String userRatingXml = "<UR>" + fi.userRating +
            "</UR>\r\n</FILE>\r\n";
        wptr = Util.append(outBuf, wptr, userRatingXml);
        // After each record, listing stops if fewer than 133 bytes remain, so the output ends on a
        // whole </FILE> record.
        if (wptr + 133 > outBuf.length) { // avoid buffer overrun
          break;
        }
      }
    }
    catch (Exception ex) {
      System.err.println(ex);
      wptr = -2;
    }

    return wptr;
  }

  /**
   * getOccupiedDiskSpace
   * @return long
   */
  public long getOccupiedDiskSpace() {
    // Sums lastValidByteIndex_File by following next links directly, not through get.
    long occupiedDiskSpace = 0;
    if (fileList == null) {
      return 0;
    }
    FileInfo fi = fileList.getFirst();
    while (fi != null) {
      occupiedDiskSpace += fi.lastValidByteIndex_File;
      fi = fi.next;
    }

    return occupiedDiskSpace;
  }

}
