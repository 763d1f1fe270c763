/*
 * Decodes standard Base64 text to bytes with the Java library decoder, which throws
 * IllegalArgumentException on invalid input.
 */
package jp.co.sydetia.cctmobile.src.util;

/*
 * Base64の復号（標準のBase64）
 */
public class Base64 {

	public static byte[] decode(String str) {
		return java.util.Base64.getDecoder().decode(str);
	}
}
