/*
 * Sends messages to log4j under the logger of the caller's class. Each call fetches that logger
 * into the shared field, so the field holds the last class used. error also returns a
 * FrameworkException with the same text, which the caller may throw or ignore.
 */
package com.org.proj.application.Logger;

import org.apache.log4j.Logger;

public class LogHandler {
		Logger log=null;
		String message="";
		/*
		 * To log info 
		 */
		public void info(Class<?> className, String message) {
			log = Logger.getLogger(className);
			log.info(message);
		}
		
		
		/*
		 * To log error
		 */

		public FrameworkException error(Class<?> className, String logMessage) {
		    log = Logger.getLogger(className);
		    log.error(logMessage);
		    return new FrameworkException(logMessage);
		}

}
