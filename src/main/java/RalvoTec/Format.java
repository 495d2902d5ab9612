/*
 * Rewrites MP4/QuickTime files so the moov atom comes before the media data, packs files and
 * folder trees into frames through HdlcOutputStream, and turns such frames back into a plain file.
 * Each framing method reuses the mutable fields header1 and header2. header1[0] marks the kind of
 * payload, header2[0..3] carry a per-file segment counter and header2[4..9] carry a file ID.
 * Container methods first write an XML table of contents to the work folder, then frame it ahead
 * of the files it lists. For folders, visitAllFiles and serialize2HDLC each advance nextFileID
 * once per file, starting from the same value. Because these are instance fields, framing calls on
 * one instance overwrite each other's header state.
 */
package RalvoTec;

import Common100D.Configuration;
import Common100D.FileInfo;
import Common100D.HdlcInputStream;
import Common100D.HdlcOutputStream;
import Common100D.Util;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class Format
{
	/**
	 * Public so a caller can stop File2FileDeformat, which reads it before each frame; nothing in
	 * this class clears it again.
	 */
	public boolean interruptFileTransferFlag = false;
	/**
	 * The reference is final but the contents are not: byte 0 holds the payload kind and bytes 1
	 * to 3 are zeroed before each use.
	 */
	private final byte[] header1 = new byte[] { 0x08, 0, 0, 0 };
	/**
	 * Bytes 0 to 3 hold the segment counter, least significant byte first; bytes 4 to 9 hold a
	 * six-byte file ID.
	 */
	private byte[] header2 = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private Configuration configuration = null;
	/**
	 * Reset to 0 at the start of every file and incremented after each frame, so frames of one
	 * file are numbered 0, 1, 2 and so on.
	 */
	private int segmentCounter = 0;
	/**
	 * Written as the FILEID of the main media entry in the tables of contents and passed as that
	 * file's frame ID.
	 */
	private long fileIDL = 0;
	/**
	 * Next ID to hand out while walking a folder; createXMLdir and Dir2FileFormat set it, while
	 * visitAllFiles and serialize2HDLC advance it.
	 */
	public long nextFileID = 0;
	
	/**
	 * Separator plus file name, appended to configuration.workFilePath; it stays null when neither
	 * Linux nor Windows is detected.
	 */
	private String xmlDirectory;

	public Format(byte[] fileID, Configuration configuration)
	{
		this.configuration = configuration;
		fileIDL = Util.convertFileIDtoLong(fileID);
		if (fileID != null)
		{
			// Copies the first six ID bytes unchanged into header2[4..9]; a non-null fileID
			// shorter than six bytes throws here.
			for (int i = 0; i < 6; i++)
			{
				header2[i + 4] = fileID[i];
			}
		}

		if (Configuration.isLinux())
		{
			xmlDirectory = "/dir.xml";
		}
		else if (Configuration.isWindows())
		{
			xmlDirectory = "\\dir.xml";
		}
	}

	/**
	 * Moves a trailing moov atom in front of the media data. Returns 1 when rewritten, 0 when
	 * nothing was written, -1 if the input is missing, -2 for a bad ftyp or unknown top-level
	 * atom, -3 for a bad moov, -4 for a compressed moov, -5 for a bad chunk offset table and -6
	 * when reading the moov or writing the output fails.
	 */
	public int FastStart(String FileinName, String FileoutName)
	{
		RandomAccessFile RAfilein = null;
		RandomAccessFile RAfileout = null;
		// Offset of the current atom, tracked by hand next to the file pointer; after a header is
		// read it is 8 bytes past the atom start.
		long rptr = 0;
		long rptr_startOfmoovBox = 0;
		long rptr_endOfftypBox = 0;
		long atomSize = 0;
		long moov_atomSize = 0;
		int entry_count = 0;

		byte[] ftypBuf = null;
		byte[] moovBuf = null;

		byte[] atomType = new byte[4];
		byte[] atomSizeBytes = new byte[8];

		byte[] atomTypefreeAtom =
		{ 'f', 'r', 'e', 'e' };
		byte[] atomTypejunkAtom =
		{ 'j', 'u', 'n', 'k' };
		byte[] atomTypemdatAtom =
		{ 'm', 'd', 'a', 't' };
		byte[] atomTypemoovAtom =
		{ 'm', 'o', 'o', 'v' };
		byte[] atomTypepnotAtom =
		{ 'p', 'n', 'o', 't' };
		byte[] atomTypeskipAtom =
		{ 's', 'k', 'i', 'p' };
		byte[] atomTypewideAtom =
		{ 'w', 'i', 'd', 'e' };
		byte[] atomTypePICTAtom =
		{ 'P', 'I', 'C', 'T' };
		byte[] atomTypeftypAtom =
		{ 'f', 't', 'y', 'p' };
		byte[] atomTypecmovAtom =
		{ 'c', 'm', 'o', 'v' };
		byte[] atomTypestcoAtom =
		{ 's', 't', 'c', 'o' };
		byte[] atomTypeco64Atom =
		{ 'c', 'o', '6', '4' };
		byte[] atomTypeuuidAtom =
		{ 'u', 'u', 'i', 'd' };

		int i, j;

		boolean firstMoovAtomFound = false;

		try
		{
			RAfilein = new RandomAccessFile(FileinName, "r");
			while (true)
			{
				try
				{
					// Each top-level atom starts with a 4-byte big-endian size and a 4-byte type.
					// Size 1 means a 64-bit size follows, and size 0 means the atom runs to the
					// end of the file. Example for size 0: a 1000-byte file with a header at
					// offset 900 leaves the pointer at 908, giving 1000 - 900 = 100.
					atomSize = RAfilein.readInt();
					RAfilein.read(atomType, 0, 4);
					if (atomSize == 1)
					{
						atomSize = RAfilein.readLong();
					}
					else if (atomSize == 0)
					{
						atomSize = RAfilein.length() - (RAfilein.getFilePointer() - 8);
					}
				}
				catch (EOFException e)
				{
					break;
				}

				rptr += 8;

				// Known container types need no handling here and fall through to the seek past
				// their payload at the bottom of the loop.
				if (Arrays.equals(atomType, atomTypefreeAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypejunkAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypemdatAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypemoovAtom))
				{
					// A second moov makes the method give up and return 0 without writing any
					// output.
					if (firstMoovAtomFound)
					{
						RAfilein.close();

						return 0;

					}
					else
					{
						firstMoovAtomFound = true;
					}
					// Only the start and size are recorded. Scanning goes on, so atomType ends up
					// holding the type of the last top-level atom.
					rptr_startOfmoovBox = rptr - 8;
					moov_atomSize = atomSize;
				}
				else if (Arrays.equals(atomType, atomTypepnotAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypeskipAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypewideAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypePICTAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypeuuidAtom))
				{
				}
				else if (Arrays.equals(atomType, atomTypeftypAtom))
				{
					// The ftyp must hold at least its own header and must fit in the bytes left
					// from its start. It is then reread whole from its first byte, so ftypBuf
					// includes the header.
					if (atomSize < 8 || atomSize > RAfilein.length() - (rptr - 8))
					{
						RAfilein.close();
						System.out.println("FastStart: bad ftyp atom size");
						return -2;
					}
					ftypBuf = new byte[(int) atomSize];
					rptr -= 8;
					RAfilein.seek(rptr);
					RAfilein.read(ftypBuf, 0, (int) atomSize);
					rptr += atomSize;
					// Copying of the media data later starts here. The continue skips the seek at
					// the bottom of the loop because the file pointer already sits past the ftyp.
					rptr_endOfftypBox = rptr;
					continue;
				}
				else
				{
					// Any type outside the list ends the method with -2 and no output.
					RAfilein.close();
					System.out.println("FastStart: encountered non-QT/MP4 top-level atom");
					return -2;
				}
				// rptr already includes the 8 header bytes, so only the rest of the atom is added.
				rptr += atomSize - 8;
				RAfilein.seek(rptr);
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return -1;
		}
		catch (IOException e)
		{
			// Other read errors are only printed; the method goes on with the atoms found so far.
			e.printStackTrace();
		}

		// The rewrite happens only when the last top-level atom is moov; otherwise the else branch
		// closes the input and returns 0.
		if (Arrays.equals(atomType, atomTypemoovAtom))
		{
			try
			{
				// A moov at offset 0 has no ftyp in front of it.
				if (rptr_startOfmoovBox == 0)
				{
					RAfilein.close();
					return -3;
				}
				// The lower bound of 16 ensures that bytes 12 to 15, which are read next, lie
				// inside the buffer.
				if (moov_atomSize < 16 || moov_atomSize > RAfilein.length() - rptr_startOfmoovBox)
				{
					RAfilein.close();
					return -3;
				}
				moovBuf = new byte[(int) moov_atomSize];
				rptr = rptr_startOfmoovBox;
				RAfilein.seek(rptr);
				RAfilein.read(moovBuf, 0, (int) moov_atomSize);
				rptr += moov_atomSize;

				// Bytes 12 to 15 are the type of the first child atom, since it follows the 8-byte
				// moov header and the child's own 4-byte size.
				if (Arrays.equals(atomTypecmovAtom, new byte[]
				{ moovBuf[12], moovBuf[13], moovBuf[14], moovBuf[15] }))
				{
					System.out.println("This utility does not support compressed moov atoms yet\r\n");
					RAfilein.close();
					return -4;
				}

				// the moov box moves in front of the media data, so every chunk offset grows by its size
				for (i = 12; i < moov_atomSize - 4; i++)
				{
					atomType = new byte[]
					{ moovBuf[i], moovBuf[i + 1], moovBuf[i + 2], moovBuf[i + 3] };

					if (Arrays.equals(atomType, atomTypestcoAtom))
					{
						atomSize = Util.ByteArray2int(moovBuf, i - 4);
						// stco layout from its type position i: version and flags at i+4, entry
						// count at i+8 and 4-byte entries from i+12. The whole atom, starting at
						// i-4, must fit in moovBuf.
						if (atomSize < 16 || ((i + atomSize) - 4) > moov_atomSize)
						{
							System.out.println("bad stco atom size\r\n");
							RAfilein.close();
							return -5;
						}
						entry_count = Util.ByteArray2int(moovBuf, i + 8);
						// Entries must fit after the 16-byte atom header; multiplying as a long
						// avoids int overflow. Example: atomSize 28 allows at most 3 entries.
						if (entry_count < 0 || (long) entry_count * 4 > atomSize - 16)
						{
							System.out.println("bad stco atom size\r\n");
							RAfilein.close();
							return -5;
						}
						int jmax = (entry_count * 4) + i + 12;
						for (j = i + 12; j < jmax; j += 4)
						{
							// Each offset is read, raised by the moov size and stored back
							// big-endian. Example: offset 1000 with a 500-byte moov becomes 1500.
							// The compound add narrows the sum back to int.
							int chunck_offset = Util.ByteArray2int(moovBuf, j);
							chunck_offset += moov_atomSize;
							moovBuf[j] = (byte) ((chunck_offset >> 24) & 0xFF);
							moovBuf[j + 1] = (byte) ((chunck_offset >> 16) & 0xFF);
							moovBuf[j + 2] = (byte) ((chunck_offset >> 8) & 0xFF);
							moovBuf[j + 3] = (byte) (chunck_offset & 0xFF);
						}
						// Jumps over the patched table so that its entries are not searched for
						// type text.
						i += atomSize;
					}
					else if (Arrays.equals(atomType, atomTypeco64Atom))
					{
						// co64 has the same layout as stco but with 8-byte entries, so the bounds
						// and count checks mirror the stco ones with 8 in place of 4.
						atomSize = Util.ByteArray2int(moovBuf, i - 4);
						if (atomSize < 16 || (i + atomSize - 4) > moov_atomSize)
						{
							System.out.println("bad co64 atom size\r\n");
							RAfilein.close();
							return -5;
						}
						entry_count = Util.ByteArray2int(moovBuf, i + 8);
						if (entry_count < 0 || (long) entry_count * 8 > atomSize - 16)
						{
							System.out.println("bad co64 atom size\r\n");
							RAfilein.close();
							return -5;
						}
						int jmax = (entry_count * 8) + i + 12;
						for (j = i + 12; j < jmax; j += 8)
						{
							// Each 64-bit offset is raised by the moov size and written back as 8
							// big-endian bytes.
							long chunck_offset = Util.ByteArray2long(moovBuf, j);
							chunck_offset += moov_atomSize;
							moovBuf[j] = (byte) ((chunck_offset >> 56) & 0xFF);
							moovBuf[j + 1] = (byte) ((chunck_offset >> 48) & 0xFF);
							moovBuf[j + 2] = (byte) ((chunck_offset >> 40) & 0xFF);
							moovBuf[j + 3] = (byte) ((chunck_offset >> 32) & 0xFF);
							moovBuf[j + 4] = (byte) ((chunck_offset >> 24) & 0xFF);
							moovBuf[j + 5] = (byte) ((chunck_offset >> 16) & 0xFF);
							moovBuf[j + 6] = (byte) ((chunck_offset >> 8) & 0xFF);
							moovBuf[j + 7] = (byte) (chunck_offset & 0xFF);
						}
						i += atomSize;
					}
				}
			}
			catch (IOException e)
			{
				// A read error here closes the input quietly and reports -6.
				e.printStackTrace();
				try
				{
					RAfilein.close();
				}
				catch (IOException e1)
				{
				}
				return -6;
			}
		}
		else
		{
			try
			{
				RAfilein.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			return 0;
		}

		try
		{
			// The output is written as ftyp, then the patched moov, then every byte between the
			// end of ftyp and the start of moov, copied in 1024-byte pieces.
			RAfileout = new RandomAccessFile(FileoutName, "rw");
			RAfileout.write(ftypBuf);
			RAfileout.write(moovBuf);
			RAfilein.seek(rptr_endOfftypBox);
			byte[] buf = new byte[1024];

			long nBytes2Copy = rptr_startOfmoovBox - rptr_endOfftypBox;
			while (true)
			{
				// Once nothing is left, a zero-length read returns 0, which ends the copy loop.
				int nBytesRequested = (int) Math.min(buf.length, nBytes2Copy);
				int len = RAfilein.read(buf, 0, nBytesRequested);

				if (len == 0)
				{
					break;
				}
				RAfileout.write(buf, 0, len);
				nBytes2Copy -= len;
			}
			RAfilein.close();
			RAfileout.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return -6;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return -6;
		}
		finally
		{
			// Runs on every exit from the copy block; closing an already closed file has no
			// effect.
			try
			{
				RAfilein.close();
				if (RAfileout != null)
				{
					RAfileout.close();
				}
			}
			catch (IOException e)
			{
			}
		}

		return 1;
	}

	/**
	 * Splits the input into pieces of hdlcMaxFrameSize minus 16 bytes and writes each piece as one
	 * frame. Each frame carries header1 as it currently stands, header2 holding the segment
	 * counter and constructor ID, and configuration.ID. Returns 0 on success, -1 or -2 when a file
	 * cannot be opened, -3 on a read error and -4 on a write or close error.
	 */
	public int File2FileFormat(String FileInName, String FileOutName)
	{
		int nbytesread = 0;
		byte[] b = new byte[configuration.hdlcMaxFrameSize - 16];
		segmentCounter = 0;

		FileInputStream fileIn;
		try
		{
			fileIn = new FileInputStream(FileInName);
		}
		catch (Exception e)
		{
			System.err.println("Could not open input ");
			return -1;
		}

		FileOutputStream fileOut;
		HdlcOutputStream out;
		try
		{
			fileOut = new FileOutputStream(FileOutName);
			out = new HdlcOutputStream(fileOut, configuration);
		}
		catch (Exception e)
		{
			System.err.println("Could not create output file");
			return -2;
		}

		while (true)
		{
			try
			{
				nbytesread = fileIn.read(b);
			}
			catch (Exception e)
			{
				System.err.println("error reading from input file");
				return -3;
			}
			// read returns -1 at end of input; it can return 0 only when hdlcMaxFrameSize is 16,
			// which leaves the buffer empty.
			if (nbytesread <= 0)
			{
				break;
			}
			try
			{
				// Least significant byte first: counter 258 is stored as 02 01 00 00.
				header2[3] = (byte) ((segmentCounter >> 24) & 0xFF);
				header2[2] = (byte) ((segmentCounter >> 16) & 0xFF);
				header2[1] = (byte) ((segmentCounter >> 8) & 0xFF);
				header2[0] = (byte) (segmentCounter & 0xFF);
				out.write(header1, header2, configuration.ID, b, 0, nbytesread);
				segmentCounter++;
			}
			catch (Exception e)
			{
				System.err.println("error writing to hdlc output file");
				return -4;
			}
		}
		try
		{
			out.close();
			fileIn.close();
		}
		catch (Exception e)
		{
			System.err.println("error closing hdlc frame");
			return -4;
		}

		return 0;
	}

	/**
	 * Reverses File2FileFormat: it reads frames through HdlcInputStream and appends the payload of
	 * data frames to the output, skipping other frames. Returns 1 at end of input, even when
	 * closing fails, -1 or -2 when a file cannot be opened, -3 on an error in the loop and -5 when
	 * interrupted.
	 */
	public int File2FileDeformat(String FileInName, String FileOutName)
	{
		int totalbytesread = 0, bwptr = 0;
		int nbytesread = 0;
		byte[] buffer = new byte[configuration.hdlcMaxFrameSize];

		FileInputStream fileIn;
		HdlcInputStream hdlcIn;
		try
		{
			fileIn = new FileInputStream(FileInName);
			hdlcIn = new HdlcInputStream(fileIn, configuration, true);
		}
		catch (Exception e)
		{
			System.err.println("Could not open input ");
			return -1;
		}

		FileOutputStream fileOut;
		try
		{
			fileOut = new FileOutputStream(FileOutName);
		}
		catch (Exception e)
		{
			System.err.println("Could not create output file");
			return -2;
		}

		try
		{
			while (true)
			{
				// The flag is checked once per frame. When set, all streams are closed and -5 is
				// returned; a read or write error closes them and returns -3, the end of input 1.
				if (interruptFileTransferFlag)
				{
					fileOut.close();
					hdlcIn.close();
					fileIn.close();
					return -5;
				}
				nbytesread = hdlcIn.read(buffer);
				// A read returning 0 is neither data nor end of input, so the loop simply asks for
				// the next frame.
				if (nbytesread > 0)
				{
					// only frames whose header1 is 0x08 or 0x09 carry file data; the 14 header bytes are skipped
					if (Arrays.equals(hdlcIn.header1, new byte[]
					{ 0x08, 0, 0, 0 }) || Arrays.equals(hdlcIn.header1, new byte[]
					{ 0x09, 0, 0, 0 }))
					{
						// A data frame shorter than 14 bytes gives write a negative length, which
						// throws and ends the method with -3.
						totalbytesread += Math.max((nbytesread - 14), 0);
						fileOut.write(buffer, 14, nbytesread - 14);
					}
				}
				else if (nbytesread == -1)
				{
					break;
				}
			}
			try
			{
				fileOut.close();
				hdlcIn.close();
				fileIn.close();
			}
			catch (Exception e)
			{
				return 1;
			}

		}
		catch (Exception e)
		{
			System.err.println("Error writing to output file");
			try
			{
				fileOut.close();
				hdlcIn.close();
				fileIn.close();
			}
			catch (Exception e1)
			{
			}
			return -3;
		}

		return 1;
	}
	
	/**
	 * Writes one file into a stream owned by the caller as a run of frames. header1[0] is set to
	 * the given kind, header2[4..9] to the low 48 bits of fileID (lowest byte first) and the
	 * counter starts at 0. Returns the number of payload bytes written, -1 if the input cannot be
	 * opened, -2 on a read or write error and -3 on a close error. The container stream is left
	 * open for further appends.
	 */
	public long AppendContainerFile(String inputFileName, long fileID, byte[] destID, byte header1_0, HdlcOutputStream containerFile)
	{
		int i = 0;
		int nBytesRead = 0;
		long lastValidByteIndex_DataField = 0;

		byte[] b = new byte[configuration.hdlcMaxFrameSize - 16];

		FileInputStream fileIn;
		try
		{
			fileIn = new FileInputStream(inputFileName);
		}
		catch (Exception e)
		{
			System.err.println("Could not open the input file");
			return -1;
		}

		for (i = 1; i < 4; i++)
		{
			header1[i] = 0;
		}
		// header1[0]: 0x08=main media file; 0x09=thumbnail or description file; 0x04=XML table of contents
		header1[0] = header1_0;

		// Example: fileID 258 puts 02 into header2[4], 01 into header2[5] and zeros into bytes 6
		// to 9.
		header2[9] = (byte) ((fileID >> 40) & 0xFF);
		header2[8] = (byte) ((fileID >> 32) & 0xFF);
		header2[7] = (byte) ((fileID >> 24) & 0xFF);
		header2[6] = (byte) ((fileID >> 16) & 0xFF);
		header2[5] = (byte) ((fileID >> 8) & 0xFF);
		header2[4] = (byte) (fileID & 0xFF);

		segmentCounter = 0;

		// write data to HDLC frame

		try
		{

			while (true)
			{
				nBytesRead = fileIn.read(b);
				if (nBytesRead <= 0)
				{
					fileIn.close();
					break;
				}
				header2[3] = (byte) ((segmentCounter >> 24) & 0xFF);
				header2[2] = (byte) ((segmentCounter >> 16) & 0xFF);
				header2[1] = (byte) ((segmentCounter >> 8) & 0xFF);
				header2[0] = (byte) (segmentCounter & 0xFF);
				// Counts only payload bytes, not headers, so an empty file returns 0.
				lastValidByteIndex_DataField += nBytesRead;
				containerFile.write(header1, header2, destID, b, 0, nBytesRead);
				segmentCounter++;
			}
		}
		catch (Exception e)
		{
			System.err.println("error writing to hdlc output file");
			return -2;
		}

		try
		{
			fileIn.close();
		}
		catch (Exception e)
		{
			System.err.println(e);
			return -3;
		}

		return lastValidByteIndex_DataField;
	}
	
	
	/**
	 * Checks that all three inputs are regular files, then writes a table of contents listing the
	 * thumbnail, description and main media with their size, checksum and ID. It then frames into
	 * one container, in order: the table (kind 4, ID 0), thumbnail and description (kind 9, fixed
	 * IDs) and main media (kind 8, fileIDL). fi.checksum gets the sum of the three checksums, and
	 * fi.lastValidByteIndex_DataField gets the payload bytes of all four parts. Returns 0, or -1,
	 * -2, -4, -5, -6 or -7 depending on where it stops.
	 */
	public int GenerateContainerFile(String mainMediaFile, String thumbnailFile, String XMLdescriptionFile, byte[] destID, String containerFilename, FileInfo fi)
	{
		long res;
		File mainMedia = new File(mainMediaFile);
		if (!mainMedia.exists() || mainMedia.isDirectory())
			return -1;
		File thumbnail = new File(thumbnailFile);
		if (!thumbnail.exists() || thumbnail.isDirectory())
			return -1;
		File XMLdescription = new File(XMLdescriptionFile);
		if (!XMLdescription.exists() || XMLdescription.isDirectory())
			return -1;
		
		try
		{		
			File dir = new File(configuration.workFilePath);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			FileOutputStream fileOut = new FileOutputStream(configuration.workFilePath + xmlDirectory);
			
			long checksum = 0, totalChecksum = 0;

			long originatorIDL;
			// The first eight bytes of configuration.ID are passed in reverse order, ID[7] first,
			// before conversion to a number.
			originatorIDL = Util.ByteArray2long(new byte[]
			{ configuration.ID[7], configuration.ID[6], configuration.ID[5], configuration.ID[4], configuration.ID[3], configuration.ID[2], configuration.ID[1], configuration.ID[0] }, 0);
			String s = "<originatorID>" + originatorIDL + "</originatorID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry for thumbnail
			s = "<NAME>" + thumbnail.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + thumbnail.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			
			checksum = getChecksum(thumbnail);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			// This ID must match the one passed when the thumbnail is appended below, so that the
			// listing and frames agree.
			s = "<FILEID>281474959933441</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));//separate entry for thumbnail

			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry for description
			s = "<NAME>" + XMLdescription.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + XMLdescription.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));

			checksum = getChecksum(XMLdescription);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<FILEID>281474959933442</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));//separate entry for description

			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));
			s = "<NAME>" + mainMedia.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + mainMedia.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));

			checksum = getChecksum(mainMedia);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<FILEID>" + fileIDL + "</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));

			fileOut.close();
			fi.checksum = totalChecksum;
		}
		catch (Exception e)
		{
			System.err.println("Could not create table of contents XML file");
			return -2;
		}
		
		FileOutputStream fileOut;
		HdlcOutputStream out;
		try
		{
			fileOut = new FileOutputStream(containerFilename);
			out = new HdlcOutputStream(fileOut, configuration);
		}
		catch (Exception e)
		{
			System.err.println("Could not create the HDLC output file");
			return -4;
		}

		// The table of contents goes first with ID 0, so its frames come before those of every
		// listed file.
		res = AppendContainerFile(configuration.workFilePath + xmlDirectory, 0, destID, (byte) 4 , out);
		if (res >= 0)
		{
			// Plain assignment starts the byte total afresh for this container; the appends below
			// add to it.
			fi.lastValidByteIndex_DataField = res;
		}
		else
			return -7;
		
		try
		{
			File toc = new File(configuration.workFilePath + xmlDirectory);
			// File.delete reports failure by returning false rather than throwing, so -5 comes
			// only from an exception such as a security check.
			toc.delete();
		}
		catch (Exception e)
		{
			System.err.println(e);
			return -5;
		}
		
		res = AppendContainerFile(thumbnailFile, 281474959933441L, destID, (byte) 9, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;
		
		res = AppendContainerFile(XMLdescriptionFile, 281474959933442L, destID, (byte) 9, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;

		res = AppendContainerFile(mainMediaFile, fileIDL, destID, (byte) 8, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;

		try
		{
			if (out != null)
			{
				// Flushed and closed once, after all four parts have been appended.
				out.flush();
				out.close();
				out = null;
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
			return -6;
		}
		
		return 0;
	}


	/**
	 * Writes an XML listing of the folder to the work folder, frames it (kind 4, zero ID), then
	 * frames every file of the tree through serialize2HDLC. Errors from createXMLdir are passed on
	 * unchanged; -3 and -4 come from opening files or writing the listing. File errors inside
	 * serialize2HDLC do not change the result of 0.
	 */
	public int Dir2FileFormat(String DirInName, long nextFileIDin, String FileOutName)
	{
		int i, nbytesread = 0;
		byte[] b = new byte[configuration.hdlcMaxFrameSize - 16];

		// the listing is written in the work folder, so that it is not part of the folder it lists
		new File(configuration.workFilePath).mkdirs();
		String XMLdirFileName = configuration.workFilePath + xmlDirectory;

		int nfiles = createXMLdir(DirInName, nextFileIDin, XMLdirFileName);
		if (nfiles < 0)
		{
			return nfiles;
		}

		FileOutputStream fileOut;
		HdlcOutputStream out;
		try
		{
			fileOut = new FileOutputStream(FileOutName);
			out = new HdlcOutputStream(fileOut, configuration);
		}
		catch (Exception e)
		{
			System.err.println("Could not create the HTML output file");
			return -4;
		}

		FileInputStream fileIn;
		try
		{
			fileIn = new FileInputStream(XMLdirFileName);
		}
		catch (Exception e)
		{
			System.err.println("Could not open the XML input file");
			return -3;
		}

		for (i = 1; i < 4; i++)
		{
			header1[i] = 0;
		}
		// header1[0]: 0x08=main media file; 0x09=thumbnail or description file; 0x04=XML table of contents
		header1[0] = 0x04;
		// The listing has no file ID, so ID bytes 4 to 9 are cleared before its frames.
		for (i = 4; i < 10; i++)
		{
			header2[i] = 0;
		}
		segmentCounter = 0;

		// write data to HDLC frame

		try
		{
			while (true)
			{
				nbytesread = fileIn.read(b);
				if (nbytesread <= 0)
				{
					fileIn.close();
					break;
				}
				header2[3] = (byte) ((segmentCounter >> 24) & 0xFF);
				header2[2] = (byte) ((segmentCounter >> 16) & 0xFF);
				header2[1] = (byte) ((segmentCounter >> 8) & 0xFF);
				header2[0] = (byte) (segmentCounter & 0xFF);
				out.write(header1, header2, configuration.ID, b, 0, nbytesread);
				segmentCounter++;
			}
		}
		catch (Exception e)
		{
			System.err.println("error writing to hdlc output file");
			try
			{
				fileIn.close();
				out.close();
			}
			catch (Exception e1)
			{
			}
			return -4;
		}

		// Restarting from the same value as createXMLdir lets serialize2HDLC hand out IDs again
		// from the first one the listing used.
		nextFileID = nextFileIDin;
		for (i = 1; i < 4; i++)
		{
			header1[i] = 0;
		}
		// Files start as kind 8; serialize2HDLC changes the kind after a folder named secure.
		header1[0] = 0x08;

		File dir = new File(DirInName);

		serialize2HDLC(dir, out);

		try
		{
			out.close();
			fileOut.close();
		}
		catch (Exception e)
		{
			System.err.println("Could not close the HDLC output file");
		}

		return 0;
	}

	/**
	 * Returns the number of file entries written, since each one advances nextFileID by one.
	 * Example: nextFileIDin 100 and three files leave nextFileID at 103 and return 3; an empty
	 * folder returns 0. Returns -1 if the path is missing, -2 if it is not a folder and -3 if the
	 * listing cannot be created.
	 */
	public int createXMLdir(String DirInName, long nextFileIDin, String XMLdirFileName)
	{
		FileOutputStream fileOut;

		this.nextFileID = nextFileIDin;

		// Check directory
		File dir = new File(DirInName);
		if (!dir.exists())
		{
			return -1;
		}
		else if (!dir.isDirectory())
		{
			return -2;
		}

		try
		{
			fileOut = new FileOutputStream(XMLdirFileName);
		}
		catch (Exception e)
		{
			System.err.println("Could not create output XML file");
			return -3;
		}

		visitAllFiles(new File(DirInName), fileOut);

		try
		{
			fileOut.close();
		}
		catch (Exception e)
		{
			System.err.println("error closing XML file");
		}

		return (int) (this.nextFileID - nextFileIDin);
	}

	/**
	 * Recursive walk in the order given by File.list: a folder becomes a directory element around
	 * its children, and a file becomes a FILE entry with its name, size and the current
	 * nextFileID. Write errors are ignored, and a file whose entry fails part way does not advance
	 * the ID.
	 */
	public void visitAllFiles(File dir, OutputStream out)
	{
		if (dir.isDirectory())
		{
			try
			{
				String s = "<directory><name>" + dir.getName() + "</name>" + "\r\n";
				out.write(s.getBytes("UTF-8"));
			}
			catch (Exception e)
			{
			}

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				visitAllFiles(new File(dir, children[i]), out);
			}
			try
			{
				out.write("</directory>\r\n".getBytes("UTF-8"));
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			try
			{
				String s = "<FILE><NAME>" + dir.getName() + "</NAME>" + "\r\n";
				out.write(s.getBytes("UTF-8"));
				s = "<SIZE>" + dir.length() + "</SIZE>" + "\r\n";
				out.write(s.getBytes("UTF-8"));
				s = "<FILEID>" + nextFileID + "</FILEID>" + "\r\n";
				out.write(s.getBytes("UTF-8"));

				out.write("</FILE>\r\n".getBytes("UTF-8"));
				// Advanced only after the whole entry is written, so each listed file uses exactly
				// one ID.
				nextFileID++;

			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Walks the tree the same way as visitAllFiles and frames each file with the current
	 * nextFileID, then advances it. A folder named secure, in any letter case, sets kind 8 for its
	 * contents and kind 9 after it, and that kind stays for the rest of the walk. Example: walk
	 * order a.txt, secure, b.txt gives a.txt kind 8 from the caller, the secure contents kind 8
	 * and b.txt kind 9.
	 */
	public void serialize2HDLC(File dir, HdlcOutputStream out)
	{
		int nbytesread = 0;
		byte[] b = new byte[configuration.hdlcMaxFrameSize - 16];

		if (dir.isDirectory())
		{
			if (dir.getName().equalsIgnoreCase("secure"))
			{
				for (int i = 1; i < 4; i++)
				{
					header1[i] = 0;
				}
				header1[0] = 0x08;
			}
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				serialize2HDLC(new File(dir, children[i]), out);
			}
			if (dir.getName().equalsIgnoreCase("secure"))
			{
				for (int i = 1; i < 4; i++)
				{
					header1[i] = 0;
				}
				header1[0] = 0x09;
			}
		}
		else
		{
			try
			{
				header2[9] = (byte) ((nextFileID >> 40) & 0xFF);
				header2[8] = (byte) ((nextFileID >> 32) & 0xFF);
				header2[7] = (byte) ((nextFileID >> 24) & 0xFF);
				header2[6] = (byte) ((nextFileID >> 16) & 0xFF);
				header2[5] = (byte) ((nextFileID >> 8) & 0xFF);
				header2[4] = (byte) (nextFileID & 0xFF);

				// Each file numbers its frames from 0 again.
				segmentCounter = 0;

				FileInputStream fileIn;
				try
				{
					fileIn = new FileInputStream(dir);
				}
				catch (Exception e)
				{
					System.err.println("Could not open the XML input file");
					nextFileID++; // the listing gave this file its ID all the same
					return;
				}

				try
				{
					while (true)
					{
						nbytesread = fileIn.read(b);
						if (nbytesread <= 0)
						{
							fileIn.close();
							break;
						}
						header2[3] = (byte) ((segmentCounter >> 24) & 0xFF);
						header2[2] = (byte) ((segmentCounter >> 16) & 0xFF);
						header2[1] = (byte) ((segmentCounter >> 8) & 0xFF);
						header2[0] = (byte) (segmentCounter & 0xFF);
						out.write(header1, header2, configuration.ID, b, 0, nbytesread);
						segmentCounter++;
					}
				}
				catch (Exception e)
				{
					// A write error closes this input and returns without advancing nextFileID.
					System.err.println("error writing to hdlc output file");
					fileIn.close();
					return;
				}

				nextFileID++;

			}
			catch (Exception e)
			{
			}
		}
	}
	
	
	/**
	 * Works like GenerateContainerFile with one more file, listed and framed after the description
	 * and before the main media, as kind 9 with its own fixed ID. fi.checksum therefore covers
	 * four files, and the byte total covers five parts including the table of contents. Return
	 * codes are the same.
	 */
	public int GenerateInstallerContainerFile(String extractableFile1, String mainMediaFile, String thumbnailFile, String XMLdescriptionFile, byte[] destID, String containerFilename, FileInfo fi)
	{
		long res;
		File mainMedia;
		File thumbnail;
		File XMLdescription;
		File exe1 = new File(extractableFile1);
		if (!exe1.exists() || exe1.isDirectory())
			return -1;
		mainMedia = new File(mainMediaFile);
		if (!mainMedia.exists() || mainMedia.isDirectory())
			return -1;
		thumbnail = new File(thumbnailFile);
		if (!thumbnail.exists() || thumbnail.isDirectory())
			return -1;
		XMLdescription = new File(XMLdescriptionFile);
		if (!XMLdescription.exists() || XMLdescription.isDirectory())
			return -1;
		
		try
		{		
			File dir = new File(configuration.workFilePath);
			if (!dir.exists())
			{
				dir.mkdir();
			}

			FileOutputStream fileOut = new FileOutputStream(configuration.workFilePath + xmlDirectory);
			
			long checksum = 0, totalChecksum = 0;

			long originatorIDL;
			originatorIDL = Util.ByteArray2long(new byte[]
			{ configuration.ID[7], configuration.ID[6], configuration.ID[5], configuration.ID[4], configuration.ID[3], configuration.ID[2], configuration.ID[1], configuration.ID[0] }, 0);
			String s = "<originatorID>" + originatorIDL + "</originatorID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry for thumbnail
			s = "<NAME>" + thumbnail.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + thumbnail.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			
			checksum = getChecksum(thumbnail);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<FILEID>281474959933441</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));//separate entry for thumbnail

			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry for description
			s = "<NAME>" + XMLdescription.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + XMLdescription.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));

			checksum = getChecksum(XMLdescription);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<FILEID>281474959933442</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));//separate entry for description

			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry of executable
			s = "<NAME>" + exe1.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + exe1.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			checksum = getChecksum(exe1);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			// This ID must match the one passed when the extra file is appended below.
			s = "<FILEID>281474959933443</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));//separate entry of executable

			fileOut.write("<FILE>\r\n".getBytes("UTF-8"));//separate entry for main media
			s = "<NAME>" + mainMedia.getName() + "</NAME>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<SIZE>" + mainMedia.length() + "</SIZE>\r\n";
			fileOut.write(s.getBytes("UTF-8"));

			checksum = getChecksum(mainMedia);
			totalChecksum += checksum;
			s = "<CHECKSUM>" + checksum + "</CHECKSUM>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			s = "<FILEID>" + fileIDL + "</FILEID>\r\n";
			fileOut.write(s.getBytes("UTF-8"));
			fileOut.write("</FILE>\r\n".getBytes("UTF-8"));

			fileOut.close();
			fi.checksum = totalChecksum;
		}
		catch (Exception e)
		{
			System.err.println("Could not create table of contents XML file");
			return -2;
		}
		
		FileOutputStream fileOut;
		HdlcOutputStream out;
		try
		{
			fileOut = new FileOutputStream(containerFilename);
			out = new HdlcOutputStream(fileOut, configuration);
		}
		catch (Exception e)
		{
			System.err.println("Could not create the HDLC output file");
			return -4;
		}

		res = AppendContainerFile(configuration.workFilePath + xmlDirectory, 0, destID, (byte) 4 , out);
		if (res >= 0)
		{
			fi.lastValidByteIndex_DataField = res;			
		}
		else
			return -7;
		
		try
		{
			File toc = new File(configuration.workFilePath + xmlDirectory);
			toc.delete();
		}
		catch (Exception e)
		{
			System.err.println(e);
			return -5;
		}
		
		res = AppendContainerFile(thumbnailFile, 281474959933441L, destID, (byte) 9, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;
		
		res = AppendContainerFile(XMLdescriptionFile, 281474959933442L, destID, (byte) 9, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;
		
		// exe1 is assigned at the top of the method, so this block always runs.
		if (exe1 != null)
		{
			res = AppendContainerFile(extractableFile1, 281474959933443L, destID, (byte) 9, out);
			if (res >= 0)
				fi.lastValidByteIndex_DataField += res;
			else
				return -7;
		}
		
		res = AppendContainerFile(mainMediaFile, fileIDL, destID, (byte) 8, out);
		if (res >= 0)
			fi.lastValidByteIndex_DataField += res;
		else
			return -7;

		try
		{
			if (out != null)
			{
				out.flush();
				out.close();
				out = null;
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
			return -6;
		}
		
		return 0;
	}

	// sum of all (signed) bytes of the file
	long getChecksum(File inputFile) throws FileNotFoundException, IOException
	{
		long checksum = 0;
		FileInputStream fileIS = new FileInputStream(inputFile);
		byte[] readBuffer = new byte[1000];
		int nBytesRead = 0;
		while (true)
		{
			// Stops only on -1; a read of 0 bytes just loops again.
			nBytesRead = fileIS.read(readBuffer, 0, readBuffer.length);
			if (nBytesRead < 0)
			{
				break;
			}

			for (int i = 0; i < nBytesRead; i++)
			{
				// Bytes 0x80 to 0xFF count as negative: bytes 01 and FF sum to 1 + (-1) = 0. An
				// empty file gives 0.
				checksum += readBuffer[i];
			}

		}
		fileIS.close();
		return checksum;
	}


}
