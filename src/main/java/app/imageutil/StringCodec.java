/*
 * Turns a string into a separator-joined list of numbers and back using a digit key: each UTF-16BE
 * byte is offset by a two-digit number read from the key at that byte's position.
 */
package app.imageutil;

import java.io.UnsupportedEncodingException;

public class StringCodec {
  public String separator = "*";

  public static int getKeyAt(String key, int index) {
    // Wraps the index by the key length minus one and reads two digits there; with key 1234, index
    // 4 wraps to 1 and yields 23.
    int m = key.length() - 1;
    index = index - ((int) (index / m)) * m;
    String temp = key.substring(index, index + 2);
    return Integer.parseInt(temp);
  }

  public String encode(String secret, String key) {
    byte[] bytes = null;
    try {
      bytes = secret.getBytes("UTF-16BE");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    String retval = "";
    for (int i=0; i < bytes.length; i++) {
      byte b = bytes[i];
      String msg = b + "";
      // Bytes are signed, so values start at -128; the text A becomes bytes 0 and 65, and with key
      // 1234 the output is 12*88*, with the separator also ending the list.
      int code = Integer.parseInt(msg) + getKeyAt(key, i);
      String rc = Integer.toString(code);
      retval += rc + separator;
    }
    return retval;
  }

  public String decode(String secret, String key) {
    char[] chars = secret.toCharArray();
    int numBytes = 0;
    for (char c : chars)
      if (c == separator.charAt(0))
        numBytes++;
    byte[] bytes = new byte[numBytes];
    String temp = "";
    int index = 0;
    for (char c : chars)
      if (c != separator.charAt(0))
        temp += c;
      else {
        // A value is converted only when its separator is reached, so input without a trailing
        // separator loses its last number; results outside -128 to 127 make Byte.parseByte throw.
        int code = Integer.parseInt(temp) - getKeyAt(key, index);
        String rc = Integer.toString(code);
        bytes[index++] = Byte.parseByte(rc);
        temp = "";
      }
    String retval = "";
    try {
      retval = new String(bytes, "UTF-16BE");
    } catch(UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return retval;
  }
}
