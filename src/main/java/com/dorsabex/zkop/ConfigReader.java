/*
 * Reads three port numbers from an INI file on shared storage and falls back to built-in defaults
 * when the file is absent. Each getter rereads and parses the whole file on every call, updates
 * the matching string field and then its int copy. Values therefore persist in the instance
 * between calls.
 */
package com.dorsabex.zkop;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ConfigReader {
    /**
     * Provides parsing for configuration files. Recognizes simple
     * "property = value" lines as well as bracketed "[Section]".
     * Discards comments and empty lines.
     */
	String tag = "ConfigReader";
    public ConfigReader () {
    }

    private static String TianTianPortConfigfile = "/mnt/shared/TianTian/TianTian.ini";
    public String currentSection = null;

    private String AppChangePort = "9873";
    private String TianTianAdbPort = "9874";
    private String InputMethodPort = "6321";
    private int AppChangePortInt = 9873;
    private int TianTianAdbPortInt = 9874;
    private int InputMethodPortInt = 6321;
    
    private void readFile(String fileName) {
        // An IOException is rethrown unchecked, so a getter fails, rather than returning a
        // default, when the file exists but cannot be read.
        try (BufferedReader r = new BufferedReader(new FileReader(fileName))) {
            read(r);
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException("IO Exception:" + e);
        }
    }

    private void read(BufferedReader r) throws IOException {
        String line;
        while((line = r.readLine()) != null){
            parseLine(line);
        }
    }

    private void parseLine(String l) {
        if (l.trim().matches("^\\#.*$")) return;
        // Section headers are skipped, so keys from any section apply. A key line must have no
        // space before the '=': for example, 'AppChangePort=9000' matches but 'AppChangePort =
        // 9000' is ignored.
        if (l.trim().matches("^\\[\\S+\\]$")) return;
        else if (l.trim().matches("^\\S+=.*$")) {
            int i = l.indexOf("=");
            String name = l.substring(0, i).trim();
            String value  = l.substring(i + 1).trim();
			if("AppChangePort".equals(name))
			{
				AppChangePort = value;
			}else if("TianTianAdbPort".equals(name))
			{
				TianTianAdbPort = value;
			}else if("InputMethodPort".equals(name))
			{
				InputMethodPort = value;
			}
        }
    }
	
	public boolean FileIsExist(String param){
		File file = new File(param);
		return file.exists();
	}
	
	public int getTianTianAdbPort(){
		if(FileIsExist(TianTianPortConfigfile)){
			readFile(TianTianPortConfigfile);
			// Throws NumberFormatException if the value is not an integer, for example an empty
			// value after '='.
			TianTianAdbPortInt = Integer.parseInt(TianTianAdbPort);
		}
	   return TianTianAdbPortInt;
	}
	
	public int getAppChangePort(){	
		if(FileIsExist(TianTianPortConfigfile)){
			readFile(TianTianPortConfigfile);
			AppChangePortInt = Integer.parseInt(AppChangePort);
		}
	   return AppChangePortInt;
	}
    
	public int getInputMethodPort(){
		
		if(FileIsExist(TianTianPortConfigfile)){
			readFile(TianTianPortConfigfile);
			InputMethodPortInt = Integer.parseInt(InputMethodPort);
		}
	    return InputMethodPortInt;
	}
}
