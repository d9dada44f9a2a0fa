package velnerel.lib;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * A named binary store in the app's private files. Values are big-endian with no framing, so an
 * int takes exactly 4 bytes; reading past the end throws an unchecked exception. A file opened for
 * writing is built in memory and replaces the old one on close.
 */
public class MSDRMFile {
	/**
	 * On read, the whole file's length; while writing, 0 until close sets it to the bytes written.
	 */
	public int nFileSize;

	private final int nCapacity;
	private String strName;
	private DataInputStream dis;
	private ByteArrayOutputStream bos;
	private DataOutputStream dos;

	public MSDRMFile() {
		this(256);
	}

	public MSDRMFile(int nCapacity) {
		this.nCapacity = nCapacity;
	}

	/**
	 * Returns false when the file to read is missing or the store cannot be used.
	 */
	public boolean open(String strName, boolean bWrite) {
		this.strName = strName;
		try {
			if (bWrite) {
				// nCapacity is only the buffer's starting size: the buffer grows past it.
				bos = new ByteArrayOutputStream(nCapacity);
				dos = new DataOutputStream(bos);
				nFileSize = 0;
			} else {
				byte[] data;
				// A missing file throws FileNotFoundException, an IOException, so open returns
				// false instead of failing.
				try (FileInputStream in = GameView.mContext.openFileInput(strName)) {
					data = in.readAllBytes();
				}
				nFileSize = data.length;
				dis = new DataInputStream(new ByteArrayInputStream(data));
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Writes the file only when it was opened for writing. A failed write throws unchecked; after
	 * a close the same object can open another file.
	 */
	public void close() {
		if (dos != null) {
			try (FileOutputStream out = GameView.mContext.openFileOutput(strName, Context.MODE_PRIVATE)) {
				bos.writeTo(out);
				nFileSize = bos.size();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		dis = null;
		dos = null;
		bos = null;
	}

	/**
	 * Needs a file open for reading. A stream error also counts as end of data.
	 */
	public boolean eof() {
		try {
			return dis.available() == 0;
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * 4 bytes, big-endian; a long takes 8 and a boolean 1.
	 */
	public int readInt() {
		try { return dis.readInt(); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public long readLong() {
		try { return dis.readLong(); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public boolean readBool() {
		try { return dis.readBoolean(); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	/**
	 * The array's length is not stored: the reader must pass an array as long as the one written.
	 */
	public void readIntArray(int[] a) {
		for (int i = 0; i < a.length; i++) a[i] = readInt();
	}

	public void readByteArray(byte[] a) {
		try { dis.readFully(a); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	/**
	 * Reads a string stored in a field of nLength characters; padding is dropped.
	 */
	public String readString(int nLength) {
		// Each character takes 2 bytes, so a field of 8 characters takes 16 bytes whatever the
		// string's length.
		char[] s = new char[nLength];
		try {
			for (int i = 0; i < nLength; i++) s[i] = dis.readChar();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Stops at the first zero: "ab" written in a field of 4 reads back as "ab".
		int n = 0;
		while (n < nLength && s[n] != 0) n++;
		return new String(s, 0, n);
	}

	/**
	 * Returns null for a string written as null.
	 */
	public String readVarString() {
		// A one-byte flag, then the string with its 2-byte length prefix.
		try { return dis.readBoolean() ? dis.readUTF() : null; } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void writeInt(int v) {
		try { dos.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void writeLong(long v) {
		try { dos.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void writeBool(boolean v) {
		try { dos.writeBoolean(v); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	public void writeIntArray(int[] a) {
		for (int v : a) writeInt(v);
	}

	public void writeByteArray(byte[] a) {
		try { dos.write(a); } catch (IOException e) { throw new UncheckedIOException(e); }
	}

	/**
	 * Writes the string in a field of nLength characters, cut or padded with zeros.
	 */
	public void writeString(String s, int nLength) {
		try {
			// Characters past nLength are dropped: "abc" in a field of 2 reads back "ab". null is
			// written as all zeros and reads back as an empty string, not null.
			for (int i = 0; i < nLength; i++) dos.writeChar(s != null && i < s.length() ? s.charAt(i) : 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void writeVarString(String s) {
		try {
			dos.writeBoolean(s != null);
			// The flag comes first so readVarString can tell null from an empty string.
			if (s != null) dos.writeUTF(s);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
