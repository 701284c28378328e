/*
 * Checks the text PemWriter produces for a PemObject: BEGIN and END lines naming the type, headers
 * as name and value lines followed by one blank line, and the Base64 body in lines of 64
 * characters. The write helper runs one object through a PemWriter over a StringWriter and flushes
 * before reading the text back. Expected text is joined with System.lineSeparator, so the writer
 * must end every line, the END line included, with the platform separator.
 */
package de.alrolin.best;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemObject;
import org.junit.Test;

public class PemWriterTest {
    private static String write(PemObject object) throws Exception {
        StringWriter out = new StringWriter();
        PemWriter writer = new PemWriter(out);
        writer.writeObject(object);
        writer.flush();
        return out.toString();
    }

    @Test
    public void writesHeadersBlankLineAndBodyInLinesOf64() throws Exception {
        // 100 bytes make ceil(100 / 3) = 34 Base64 groups, 136 characters, so the body splits into
        // lines of 64, 64 and 8.
        byte[] content = new byte[100];
        for (int i = 0; i < content.length; i++) content[i] = (byte) i;
        String body = java.util.Base64.getEncoder().encodeToString(content);
        String nl = System.lineSeparator();
        String expected = String.join(nl, "-----BEGIN TEST-----", "Proc-Type: 4,ENCRYPTED", "DEK-Info: AES",
                "", body.substring(0, 64), body.substring(64, 128), body.substring(128), "-----END TEST-----", "");
        assertEquals(expected, write(new PemObject("TEST", Arrays.asList(
                new PemHeader("Proc-Type", "4,ENCRYPTED"), new PemHeader("DEK-Info", "AES")), content)));
    }

    @Test
    public void noHeadersMeansNoBlankLineAndEmptyContentNoBody() throws Exception {
        String nl = System.lineSeparator();
        assertEquals("-----BEGIN A-----" + nl + "AQI=" + nl + "-----END A-----" + nl,
                write(new PemObject("A", new byte[]{1, 2})));
        // Empty content gives no body line at all, not an empty one.
        assertEquals("-----BEGIN A-----" + nl + "-----END A-----" + nl,
                write(new PemObject("A", Collections.emptyList(), new byte[0])));
    }
}
