/*
 * Unchecked exception carrying only a message; LogHandler.error builds and returns one for callers
 * to throw.
 */
package com.org.proj.application.Logger;

public class FrameworkException extends RuntimeException {

	private static final long serialVersionUID = 4664456874499611218L;

	public FrameworkException(String message){
        super(message);
    }
}
