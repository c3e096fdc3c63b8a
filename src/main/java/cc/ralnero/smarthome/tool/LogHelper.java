/*
 * Helpers for writing log text to files: getDownloadDir gives the public Downloads directory path,
 * and print appends one line to a named file in a given directory.
 */
package cc.ralnero.smarthome.tool;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class LogHelper {
    
	
    public static void i(String tag, String msg){
    }
	private static String getDownloadDir(){
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
	}
	
	private static void print(String fileName, String filePath, String message){
		File file = new File(filePath, fileName);
		BufferedWriter writer = null;
		try {
			// FileWriter in append mode adds the message plus a newline at the end and creates the
			// file if it is absent; IOExceptions are dropped and the writer is closed in finally.
			writer = new BufferedWriter(new FileWriter(file,true));			
			writer.write(message + "\n");
		} catch (IOException e) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}	
	
}
