/*
 * Declares an entry point whose main method does nothing when run.
 */
package org.dallenor.http;

public class WebHttpHerder {
	
	public static void main(String[] args) {
	}

}
