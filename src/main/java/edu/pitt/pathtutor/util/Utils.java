package edu.pitt.pathtutor.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Utils {

	/**
	 * Trims a form value and takes out the characters that would break the HTML or the command
	 * line it is echoed into. A null or blank value gives null.
	 */
	public static String filter(String s) {
		if (s == null || s.trim().length() == 0)
			return null;
		return s.trim().replaceAll("[<>\"]", "");
	}

	/**
	 * Undoes the encoding in which the client sends the password: Base64 of its UTF-8 bytes.
	 */
	public static String unencodePassword(String s) {
		if (s == null)
			return null;
		// Input that is not valid Base64 throws IllegalArgumentException; bytes that are not valid
		// UTF-8 become replacement characters.
		return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
	}
}
