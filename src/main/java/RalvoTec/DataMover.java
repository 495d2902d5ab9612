/*
 * Tracks download state through static status bytes and two lookups. A file counts as downloading
 * when its fileID equals the primaryFileID of some RxFile in the download list. A download is
 * pending when a listed file is neither complete nor downloading.
 */
package RalvoTec;

import Common100D.FileInfo;

import java.util.ArrayList;
import java.util.Arrays;

public class DataMover {

  public static byte status1 = 0;

  /**
   * bit 0x01: set whenever the file list has been saved
   */
  public static byte status2 = 0;

  public static byte status3 = 0;

  public static byte status4 = 0;

  public static byte nccInterrupt = 0;

  /**
   * Returns true at the first FileInfo that has downloadComplete false and no matching RxFile in
   * downloadList, and false for an empty fileList.
   */
  private static boolean isAnyDownloadPending(ArrayList fileList, ArrayList downloadList){
    for (int i = 0; i < fileList.size(); i++) {
      if (!((FileInfo) fileList.get(i)).downloadComplete &&
          !isFileDownloading(((FileInfo) fileList.get(i)).fileID, downloadList)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares the whole fileID array against each entry's primaryFileID with Arrays.equals, so
   * arrays of different lengths never match.
   */
  public static boolean isFileDownloading(byte[] fileID, ArrayList downloadList) {
    for (int j = 0; j < downloadList.size(); j++) {
      if (Arrays.equals(fileID,
                        ( (RxFile) downloadList.get(j)).primaryFileID)) {
        return true;
      }
    }
    return false;
  }

}
