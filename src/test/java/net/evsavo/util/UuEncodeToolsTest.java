package net.evsavo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.EvsavoException;
import net.evsavo.env.HexCodec;

/**
 * UUEncode and UuEncodeTool call ProcessReport.init() first; these begin at the conversion their
 * main runs next on the file's bytes.
 */
public class UuEncodeToolsTest {

    @Test
    public void uuEncodeWritesBase64InLinesAndDecodesItBack() {
        byte[] data = new byte[100];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) (i * 7);
        byte[] encoded = Base64Encoder.encode(data, true);
        String text = new String(encoded, StandardCharsets.US_ASCII);
        assertEquals(76, text.indexOf("\r\n"));
        assertArrayEquals(data, Base64Encoder.decode(encoded));
    }

    @Test
    public void uuEncodeToolWritesHexAndRefusesBadHex() throws Exception {
        byte[] data = "Az\n".getBytes(StandardCharsets.US_ASCII);
        assertEquals("417a0a", new String(HexCodec.encode(data), StandardCharsets.US_ASCII));
        assertArrayEquals(data, HexCodec.decode("417a0a".getBytes(StandardCharsets.US_ASCII)));
        try {
            HexCodec.decode("4g".getBytes(StandardCharsets.US_ASCII));
            fail("bad hex decoded");
        } catch (EvsavoException ex) {
            assertTrue(ex.getMessage().contains("hex"));
        }
    }
}
