/*
 * Opens a mail file and reads its header block, the lines before the first empty line, into a
 * list. While reading, it notes a quoted-printable transfer encoding, the Content-Type line with
 * any folded continuations joined, and its charset. The reader is then left at the first body
 * line, from which readLine continues.
 */
package zenvizo.spamwars;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.codec.net.QuotedPrintableCodec;

public class MailFile
  {
    File file;
    BufferedReader in;
    ArrayList<String> header;
    boolean isQuotedPrintable;
    String contentType;
    String charset;
    QuotedPrintableCodec codec;
    
    public static void main(String[] args) throws Exception
      {
        
      }
    /**
     * Throws IOException if the file does not exist; the reader stays open for readLine.
     */
    public MailFile(File file) throws IOException
      {
        this.file = file;
        if (!file.exists())
            throw new IOException(file+" does not exists");
        in = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
        header = new ArrayList<String>();
        String s;
        boolean inContentType = false;
        // read the header lines up to the first empty line
        while ((s = in.readLine()) != null && s.length() != 0 )
          {
            // a folded continuation line of the Content-Type header joins it
            boolean folded = inContentType && (s.startsWith(" ") || s.startsWith("\t"));
            // This header name and the value quoted-printable are matched case-sensitively, while
            // Content-Type is matched in any case.
            if (s.startsWith("Content-Transfer-Encoding:"))
              {
                String encoding =s.substring("Content-Transfer-Encoding:".length()).trim();
                if ("quoted-printable".equals(encoding))
                    isQuotedPrintable = true;
              }
            else if (folded || s.toLowerCase().startsWith("content-type:"))
              {
                // Example: "Content-Type: text/plain;" followed by "\tcharset=utf-8" joins to
                // "Content-Type: text/plain; charset=utf-8", and charset becomes "utf-8".
                contentType = folded ? contentType + " " + s.trim() : s;
                String type = contentType.substring("content-type:".length()).trim().toLowerCase();
                // Takes everything after "charset=" to the end of the lowercased header, quotes
                // included: a header ending in charset="UTF-8" gives "\"utf-8\"".
                int x = type.indexOf("charset=");
                if ( x!= -1)
                    charset = type.substring(x+"charset=".length()).trim();
              }
            // Only a line that is not a continuation resets the flag, so several folded lines keep
            // joining the same header.
            if (!s.startsWith(" ") && !s.startsWith("\t"))
                inContentType = s.toLowerCase().startsWith("content-type:");
            header.add(s);
          }
      }
    /**
     * Returns the next raw line, or null at end of file, with no decoding.
     */
    public String readLine() throws IOException
      {
        StringBuilder sb = null;
        String s;
        s = in.readLine();
        return s;
      }
  }
