/*
 * Writes a PemObject as a PEM block: a BEGIN line with its type, any "Name: value" header lines
 * followed by a blank line, the content in base64 wrapped at 64 characters per line, then the END
 * line. Output is buffered, so the caller must flush or close the writer.
 */
package de.alrolin.best;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemObjectGenerator;

public class PemWriter extends BufferedWriter
{
    private char[] buf = new char[64];
    public PemWriter(Writer out)
    {
        super(out);
    }
    private void writeFooter(String type) throws IOException
    {
        write("-----END " + type + "-----");
        newLine();
    }
    private void writeHeader(String type) throws IOException
    {
        write("-----BEGIN " + type + "-----");
        newLine();
    }
    public void writeObject(PemObjectGenerator objGen) throws IOException
    {
        PemObject obj = objGen.generate();
        writeHeader(obj.getType());
        if (!obj.getHeaders().isEmpty())
        {
            for (PemHeader keyValuePair: (List<PemHeader>) obj.getHeaders())
            {
                write(keyValuePair.getName());
                write(": ");
                write(keyValuePair.getValue());
                newLine();
            }
            newLine();
        }
        writeEncodedLines(obj.getContent());
        writeFooter(obj.getType());
    }
    private void writeEncodedLines(byte[] bytes) throws IOException
    {
        byte[] encoded = Base64.encode(bytes).getBytes(StandardCharsets.US_ASCII);
        // buf is reused for every line. 100 encoded characters give one line of 64 and one of 36,
        // and empty content writes no body lines.
        for (int index = 0; index < encoded.length; index += buf.length) {
            int i;
            for (i = 0; i < buf.length && i + index < encoded.length; i++) {
                buf[i] = (char)encoded[i + index];
            }
            write(buf, 0, i);
            newLine();
        }
    }
}
