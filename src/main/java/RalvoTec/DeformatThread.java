/*
 * Pulls one file's bytes out of a container of HDLC frames and writes them to FileOutName. run
 * first has getTOC read the first frame as a table of contents, then adds up the decoded sizes of
 * the entries before the wanted fileID to get a start offset. It moves that offset onto a frame
 * flag and opens an HdlcInputStream there. It writes the payload of each data frame tagged with
 * the fileID, optionally descrambled with key[0]. The loop runs until interruptFileTransferFlag is
 * set or an exception occurs; afterwards the output file is deleted.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfoTOC;
import Common100D.HdlcInputStream;
import Common100D.Log;
import Common100D.Scramble;
import Common100D.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * Reads HDLC frames from a container file and re-constitutes the file
 * matching the given fileID into the output file.
 */

public class DeformatThread implements Runnable {

  /**
   * Checked once per pass of the reading loop; setting it from another thread is the normal way to
   * end run, because end of stream only makes the loop sleep and retry.
   */
  public volatile boolean interruptFileTransferFlag = false;
  private Configuration configuration = null;
  private String FileInName;
  private String FileOutName;
  private File f = null;
  public byte[] fileID = new byte[6];
  private Log log = null;

  /**
   * Set only by the constructor that takes a key. When true, run descrambles payload bytes using
   * key[0] and the running offset fwptr.
   */
  private boolean rescramble = false;
  private byte[] key = null;
  /**
   * Running count of payload bytes descrambled so far. It carries across frames, so the scramble
   * pattern follows the position in the output file, not the position within a frame.
   */
  private long fwptr = 0;
  /**
   * Filled by extractTableOfContents in TOC order; that order decides the byte offset run seeks
   * to.
   */
  private ArrayList<FileInfoTOC> containerFileList = new ArrayList<FileInfoTOC>();
  public RandomAccessFile RAfileIn = null;

  /**
   * @param configuration Configuration
   * @param fileID byte[]
   * @param FileInName String
   * @param FileOutName String
   */
  public DeformatThread(Configuration configuration, byte[] fileID,
                        String FileInName, String FileOutName, Log log) {

    this.configuration = configuration;
    this.FileInName = FileInName;
    this.FileOutName = FileOutName;
    this.fileID = fileID;
    this.log = log;
    this.rescramble = false;
  }

  /**
   * Same as the other constructor, but turns on descrambling; only key[0] is read, so key needs at
   * least one byte.
   */
  public DeformatThread(Configuration configuration, byte[] fileID,
                        String FileInName, String FileOutName, byte[] key, Log log) {

    this.configuration = configuration;
    this.FileInName = FileInName;
    this.FileOutName = FileOutName;
    this.fileID = fileID;
    this.log = log;
    this.key = key;
    this.rescramble = true;
  }

  public void run() {
    boolean matchingFileID;
    int i, nbytesread, inBufBytesRead, first7E;
    byte fileIDread[], c, d, acd, b, inBuf[];
    FileInputStream fis;
    FileOutputStream fileOut;
    HdlcInputStream hdlcIn;
    byte[] buffer;
    long expire;
    long fileInRptr;
    FileInfoTOC currentFileInfoTOC;

    if((configuration.logFilter & 0x40) != 0) {
      log.logEvent("starting deformat thread " );
    }

    // getTOC returns the first frame's byte count minus the 14-byte header, so a container whose
    // first frame cannot be read (count 0 gives -14) ends the thread here.
    if (getTOC() < 0) {
      return;
    }

    // Open the HDLC file and skip to the current fileID
    matchingFileID = false;
    fileInRptr = 0;

    // Example: TOC sizes 1000 and 2500 with the wanted file third gives fileInRptr 3500. If the
    // file is not listed, or the first frame was not a TOC so the list is empty, the thread logs
    // and stops.
    for (i = 0; i < containerFileList.size(); i++) {

      currentFileInfoTOC = containerFileList.get(i);
      if (Arrays.equals(currentFileInfoTOC.fileID, fileID) ) {
        matchingFileID = true;
        break;
      }
      else {
        fileInRptr += currentFileInfoTOC.decodedFileSize;
      }
    }

    if (!matchingFileID) {
      log.logEvent("AB_NORMAL_0016  DeformatThread could not find the matching fileID in the table of contents");
      return;
    }

    try {
      RAfileIn = new RandomAccessFile(FileInName, "r");
      RAfileIn.seek(fileInRptr);
    }
    catch (FileNotFoundException ex2) {
      return;
    }
    catch (IOException ex2) {
      return;
    }
    // Two full frames plus slack, so a flag byte should fall inside one read wherever the offset
    // lands.
    inBuf = new byte[2 * configuration.hdlcMaxFrameSize + 20];
    try {
      inBufBytesRead = RAfileIn.read(inBuf, 0, inBuf.length);
    }
    catch (IOException ex2) {
      return;
    }
    if (inBufBytesRead <= 0) {
      return;
    }
    // Find pos of first 0x7E
    first7E = -1;
    for (i = 0; i < inBufBytesRead; i++) {
      if (inBuf[i] == (byte) 0x7E) {
        first7E = i;
        break;
      }
    }
    if (first7E < 0) {
      return;
    }
    // No adjustment is made when the data starts with a flag followed by a non-flag byte (7E
    // 41...). Otherwise the offset must move onto a flag.
    if (first7E != 0 || inBufBytesRead <= 1 || inBuf[1] == (byte) 0x7E) {
      // A single flag at the very end of the read means the next frame starts right after it, so
      // the whole read is skipped.
      if (first7E == inBufBytesRead - 1 && inBufBytesRead > 1) {
        fileInRptr += inBufBytesRead;
      }
      else {
        // Otherwise the first flag must be followed by a second 0x7E, else the thread gives up.
        // Example: 00 7E 7E 41 gives first7E 1 and advances by 2, landing on the second flag.
        if (inBuf[first7E + 1] != (byte) 0x7E) {
          return;
        }
        fileInRptr += first7E + 1;
      }
    }
    try {
      RAfileIn.close();
    }
    catch (IOException ex1) {
      return;
    }

    // RandomAccessFile was only used to probe; the frame stream is opened fresh and skipped to the
    // adjusted offset.
    try {
      fis = new FileInputStream(FileInName);
      fis.skip(fileInRptr);
      hdlcIn = new HdlcInputStream(fis, configuration, true);}
    catch (Exception ex) {
      return;
    }

    buffer = new byte[configuration.hdlcMaxFrameSize];

    // Open the DeformatThread output file.

    try {
      f = new File(FileOutName);
      if (f.exists()) {
        f.delete();
      }
      fileOut = new FileOutputStream(FileOutName);
    }
    catch (Exception ex) {
      return;
    }

    // reading loop
    try {
      // Exits only through the interrupt flag or an exception; a read returning -1 sleeps 100 ms
      // and polls again, so data appended to the container later is still picked up.
      while (true) {
        if (interruptFileTransferFlag) {
          break; // exit if interrupted
        }
        nbytesread = hdlcIn.read(buffer);
        if (nbytesread > 0) {

          fileIDread = new byte[6];
          for (i = 0; i < 6; i++) {
            fileIDread[i] = hdlcIn.header2[4 + i];
          }
          // Only frames whose header1 is 08 00 00 00 or 09 00 00 00 carry file data; the TOC frame
          // (04 00 00 00) and any others are skipped before the fileID test.
          if (!Arrays.equals(hdlcIn.header1, new byte[] {0x08, 0, 0, 0}) &&
              !Arrays.equals(hdlcIn.header1, new byte[] {0x09, 0, 0, 0})) {
            continue;
          }

          if (Arrays.equals(fileIDread, fileID)) {

            if (rescramble) {
              // c and d are bits 8-15 and 16-23 of fwptr, mixed with key[0] into acd; b is the low
              // byte and changes per byte.
              c = (byte) ( (fwptr >> 8) & 0xFF);
              d = (byte) ( (fwptr >> 16) & 0xFF);
              acd = (byte) (key[0] ^ c ^ d);
              for (i = 0; i < nbytesread - 14; i++) {
                b = (byte) (fwptr & 0xFF);
                // acd only needs recomputing when the low byte wraps to zero. Example: fwptr
                // 0x01FF uses c 0x01; the next byte, 0x0200, has b 0 and refreshes c to 0x02.
                if (b == 0) {
                  c = (byte) ( (fwptr >> 8) & 0xFF);
                  d = (byte) ( (fwptr >> 16) & 0xFF);
                  acd = (byte) (key[0] ^ c ^ d);
                }
                buffer[14 + i] = (byte) (buffer[14 + i] ^ acd ^ b);
                fwptr++;
              }
            }

            // The first 14 bytes of each frame buffer are the header (fileID at header2[4..9]), so
            // only the bytes after them are written.
            fileOut.write(buffer, 14, nbytesread - 14);
          }
        }
        else if (nbytesread == -1) {
          Thread.sleep(100);
          continue;
        }
      }

    }
    catch (Exception ex) {
      System.out.println("Error writing to output file: " + ex);
    }

    // Close the incoming HDLC stream
    try {
      fileOut.close();
      hdlcIn.close();
      fis.close();
    }
    catch (IOException ex1) {
    }
    // delete the local temporary file
    expire = System.currentTimeMillis() + 20000L; // 20 secs timeout
    // Retries the delete of the output file in a tight loop until it succeeds or 20 seconds pass,
    // logging the timeout only when bit 0x40 of logFilter is set.
    while (true) {
      if (f.delete()) {
        break;
      }
      if (expire < System.currentTimeMillis()) {
        if((configuration.logFilter & 0x40) != 0) {
          log.logEvent("abnormal exiting deformat thread, before deleting temp file" );
        }
        break;
      }
    }
  }

  /**
   * Reads the first block of the container file and, if it is a table of contents,
   * extracts the fileIDs and sizes of the contained files into the container file list.
   */
  private int getTOC() {

    int nbytesread = 0;
    FileInputStream fileIS = null;
    HdlcInputStream hdlcIn = null;

    try {
      fileIS = new FileInputStream(FileInName);
      hdlcIn = new HdlcInputStream(fileIS, configuration, false);
      byte[] readBuffer = new byte[configuration.hdlcMaxFrameSize];
      nbytesread = hdlcIn.read(readBuffer);

      if (nbytesread > 0) { //at least we got the 1st block of the file
        //Check which type of file is that
        if (Arrays.equals(hdlcIn.header1, new byte[] {0x04, 0, 0, 0})) {
          // we have a TOC
          extractTableOfContents(hdlcIn.header1, hdlcIn.header2, readBuffer, nbytesread, false);
        }
      }
    }
    catch (FileNotFoundException ex) {
      System.err.println(ex);
    }
    try {
      if (hdlcIn != null) {
        hdlcIn.close(); // closes fileIS
      }
    }
    catch (IOException ex) {
    }

    // A TOC frame of 214 bytes returns 200. A non-TOC first frame still returns a positive value,
    // but leaves containerFileList empty.
    return (nbytesread - 14);

  }

  /**
   * Get the fileIDs and file sizes of all files in the file transfer from the table of contents
   */
  private void extractTableOfContents(byte[] header1, byte[] header2, byte[] readBuffer, int nBytesRead, boolean decrypt) {

    try {

      // Never true from getTOC. The key is frame bytes 13 down to 10 XORed with configuration.ID,
      // applied to the payload in place.
      if (decrypt) {
        // build decryption Key
        byte[] key = new byte[4];
        for (int i = 0; i < 4; i++) {
          key[i] = readBuffer[13 - i];
          key[i] ^= configuration.ID[i];
        }
        Scramble scrambler = new Scramble();
        scrambler.scramble(key, readBuffer, 14, nBytesRead - 14);
      }

      // convert the TOC to a string for parsing
      String buffer = null;
      // If decoding fails, buffer stays null; the StringTokenizer then throws and the outer catch
      // ends parsing with an empty list.
      try {
        buffer = new String(readBuffer, 14, nBytesRead - 14, "UTF-8");
      }
      catch (IndexOutOfBoundsException ex) {
        ex.printStackTrace();
      }
      catch (UnsupportedEncodingException ex) {
        ex.printStackTrace();
      }

      boolean inFileTag = false;
      FileInfoTOC fi = null;
      int endIndexLine = 0;
      int startIndexLine = 0;
      long fileIDL = 0;

      // Splits on CR and LF, so blank lines vanish and a line holds exactly one tag. Tags match
      // case-insensitively; their contents keep the original case.
      StringTokenizer st2 = new StringTokenizer(buffer, "\r\n");

      while (st2.hasMoreTokens()) {
        String line = st2.nextToken();
        if (line == null) {
          continue;
        }
        else if (line.toUpperCase().indexOf("<ORIGINATORID>") >= 0) {
          continue;
        }
        else if (line.toUpperCase().indexOf("<FILE>") >= 0) {
          // A new <FILE> replaces any open entry; entries without a closing </FILE> are dropped.
          fi = new FileInfoTOC();
          inFileTag = true;
        }
        else if (line.toUpperCase().indexOf("</FILE>") >= 0) {
          // Entries are kept only when closed. Fields left out stay at their FileInfoTOC defaults,
          // for example a missing <SIZE> adds 0 to the offset sum.
          if (inFileTag) {
            containerFileList.add(fi);
          }
          inFileTag = false;
          fi = null;
        }
        else { //parse out the data fields
          try {
            // The first field line outside a FILE block, a missing closing tag, or an unparseable
            // number stops all parsing, keeping the entries already closed.
            if (!inFileTag) {
              break;
            }
            if (line.toUpperCase().indexOf("<NAME>") >= 0) {
              startIndexLine = line.toUpperCase().indexOf("<NAME>");
              endIndexLine = line.toUpperCase().indexOf("</NAME>");
              // The closing tag must be present on the same line; the opening tag's length (6, 6,
              // 10, 8) is skipped to reach the value.
              if (endIndexLine > 0) {
                fi.name = line.substring(startIndexLine + 6, endIndexLine);
              }
              else {
                break;
              }
            }
            else if (line.toUpperCase().indexOf("<SIZE>") >= 0) {
              startIndexLine = line.toUpperCase().indexOf("<SIZE>");
              endIndexLine = line.toUpperCase().indexOf("</SIZE>");
              if (endIndexLine > 0) {
                fi.decodedFileSize = Long.parseLong(line.substring(startIndexLine + 6, endIndexLine));
              }
              else {
                break;
              }
            }
            else if (line.toUpperCase().indexOf("<CHECKSUM>") >= 0) {
              startIndexLine = line.toUpperCase().indexOf("<CHECKSUM>");
              endIndexLine = line.toUpperCase().indexOf("</CHECKSUM>");
              if (endIndexLine > 0) {
                fi.checksum = Long.parseLong(line.substring(startIndexLine + 10, endIndexLine));
              }
              else {
                break;
              }
            }
            else if (line.toUpperCase().indexOf("<FILEID>") >= 0) {
              startIndexLine = line.toUpperCase().indexOf("<FILEID>");
              endIndexLine = line.toUpperCase().indexOf("</FILEID>");
              fileIDL = 0;
              if (endIndexLine > 0) {
                // The TOC carries the fileID as a decimal long; it is turned into the byte array
                // that run compares with Arrays.equals.
                fileIDL = Long.parseLong(line.substring(startIndexLine + 8, endIndexLine));
                fi.fileID = Util.convertFileIDtoByteArray(fileIDL);
              }
              else {
                break;
              }
            }
          }
          catch (NumberFormatException ex2) {
            break;
          }
          catch (Exception ex1) {
            break;
          }
        }
      }
    }
    catch (Exception ex) {
      System.err.println(ex);
      return;
    }

    return;

  }

}
