package com.org.proj.application.helper;

import com.org.proj.application.Logger.LogHandler;

import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class RetrievePropertyFileInfo {

	static LogHandler logger = new LogHandler();
	static Class<?>className = RetrievePropertyFileInfo.class;

	public static TreeMap<String, String> getProperties = new TreeMap<String, String>();

	public static final boolean readPropertyFileData(String propertyFile) {
		logger.info(className, "");
		logger.info(className, "Execution started...........");
		try {
			Properties getKeys = new Properties();
			try (FileInputStream input = new FileInputStream(propertyFile)) {
				getKeys.load(input);
			}

			Set<Map.Entry<Object, Object>> entries = getKeys.entrySet();
			for (Map.Entry<Object, Object> entryVal : entries) {
				String key = entryVal.getKey().toString().trim();
				String value = entryVal.getValue().toString().trim();
				// Entries with a blank key or value are skipped
				if (!(key.equals("")) && !(value.equals(""))) {
					getProperties.put(key, value);
				}
			}
			logger.info(className,"Successfully retrieved required data(s) from : "+propertyFile);
			return true;
		} catch (Exception e) {
			logger.info(className,"Error retrieving data(s) from : "+propertyFile);
			throw logger.error(className, "Execution terminated...........");
		}
	}
}
