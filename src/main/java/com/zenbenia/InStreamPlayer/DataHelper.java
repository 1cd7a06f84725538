/*
 * Static helpers that read a stream fully into bytes, read text from a reader, and write or read a
 * string in an app-private file, hiding I/O errors in the process.
 */
package com.zenbenia.InStreamPlayer;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DataHelper {

    /**
     * Copies the stream in 1024-byte chunks until read returns -1; the caller keeps ownership of
     * the stream and must close it.
     */
    public static byte[] toByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        byte[] data = new byte[1024];
        int count;

        while( (count = is.read(data, 0, data.length)) != -1 ) {
                buffer.write(data, 0, count);
        }

        buffer.flush();

        return buffer.toByteArray();
}

    /**
     * MODE_PRIVATE replaces any existing content; the platform default charset is used, and I/O
     * errors are ignored, so the caller cannot tell a write failed.
     */
    public static void writeToFile(Context theContext, String filename, String data) {
    	try {
    		OutputStream outputStream = theContext.openFileOutput(filename, Context.MODE_PRIVATE);
	        outputStream.write(data.getBytes());
	        outputStream.close();
    	}
    	catch (IOException e) {
    	}
    }

    /**
     * Returns null when the file is missing or cannot be read, and otherwise the bytes decoded
     * with the default charset.
     */
    public static String readFromFile(Context theContext, String filename) {
    	String ret = null;

    	try {
    		InputStream inputStream = theContext.openFileInput(filename);

    		if (inputStream != null) {
    			try {
    				byte[] data = toByteArray(inputStream);
    				ret = new String(data);
    			} finally {
    				inputStream.close();
    			}
    		}
    	}
    	catch (FileNotFoundException e) {
    	}
    	catch (IOException e) {
    	}

    	return ret;
    }
    
	/**
	 * Ends every line, the last included, with "\n"; returns null on an I/O error and does not
	 * close the reader.
	 */
	public static String readData(BufferedReader reader) {

		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 

		return sb.toString();
	}
}
