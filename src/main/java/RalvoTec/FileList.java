package RalvoTec;

import Common100D.FileInfo;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Singly linked list threaded through FileInfo.next, so a FileInfo can sit in only one list at a
 * time. add overwrites next, and adding a node already present cuts off the nodes after it.
 */
public class FileList implements Serializable {

  private FileInfo first = null;
  private int size = 0;

  /**
   * add
   *
   * @param fi FileInfo
   */
  public void add(FileInfo fi) {
    // if the FileList is empty, then simply put the FileInfo at the root and exit
    if (first == null) {
      first = fi;
      first.next = null;
      size = 1;
      return;
    }

    // otherwise, scan to the end of the FileList and append the new FileInfo node

    FileInfo currentFi = first;
    while (currentFi.next != null) {
      currentFi = currentFi.next;
    }
    currentFi.next = fi;
    fi.next = null;
    size++;
  }

  /**
   * remove
   *
   * @param fi FileInfo
   */
  public void remove(FileInfo fi) {

    // Matches by reference, not by fileID. A node not in the list leaves the list and size
    // unchanged.
    if (fi == first) {
      if (size == 1) {  // the list has to become empty...
        first = null;
        size = 0;
        return;
      }
      else { // list has at least 1 element
        first = first.next;
      }
      size--;
      return;
    }

    FileInfo currentFi = first;
    while (currentFi != null) {
      if (currentFi.next == fi) {
        currentFi.next = fi.next;
        size--;
        return;
      }
      currentFi = currentFi.next;
    }
    return;

  }

  /**
   * size
   *
   * @return int
   */
  public int size() {
    return size;
  }

  /**
   * get
   *
   * @param index int
   * @return FileInfo
   */
  public FileInfo get(int index) {
    // Walks from first on every call, so index loops over get take quadratic time.
    if (index < 0 || index >= size) {
      return null;
    }
    FileInfo currentFi = first;
    int currentIndex = 0;
    while (currentIndex != index) {
      if (currentFi == null) {
        return null;
      }
      currentFi = currentFi.next;
      currentIndex++;
    }
    return currentFi;
  }

  /**
   * getFirst
   *
   * @return FileInfo
   */
  public FileInfo getFirst() {
    return first;
  }

  /**
   * searchByFileID
   *
   * @param fileID byte[]
   * @return FileInfo
   */
  public FileInfo searchByFileID(byte[] fileID) {
    // Returns the first entry with equal fileID contents, or null.
    FileInfo currentFi = first;
    while (true) {
      if (currentFi == null) {
        break;
      }
      else if (Arrays.equals(currentFi.fileID, fileID)) {
        break;
      }
      currentFi = currentFi.next;
    }
    return (currentFi);
  }

  /**
   * removeByFileID
   *
   * @param fileID byte[]
   */
  public void removeByFileID(byte[] fileID) {

    if (first == null) {
      return;
    }

    // in this case, the first element is the one to be erased
    if (Arrays.equals(first.fileID, fileID)) {
      if (size == 1) {  // the list has to become empty...
        first = null;
        size = 0;
        return;
      }
      else { // list has at least 1 element
        first = first.next;
      }
      size--;
      return;
    }

    FileInfo currentFi = first;
    while (currentFi != null) {
      // in this case, the "next" is the one to erase
      if (currentFi.next != null && Arrays.equals(currentFi.next.fileID, fileID)) {
        currentFi.next = currentFi.next.next;
        size--;
        return;
      }
      else {
        currentFi = currentFi.next;
      }
    }
  }

  /**
   * Unlike getOccupiedDiskSpace, this sums lastValidByteIndex_DataField.
   */
  public long sumFilesSizes() { // counts only the bytes of the data fields
    long cumulativeFilesSizes = 0;
    FileInfo currentFi = first;

    while (true) {
      if (currentFi == null) {
        break;
      }
      else {
        cumulativeFilesSizes += currentFi.lastValidByteIndex_DataField;
      }
      currentFi = currentFi.next;
    }
    return (cumulativeFilesSizes);
  }

}
