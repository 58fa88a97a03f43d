/*
 * Unit tests pin down Util's path, file-name, copy and id helpers. Each test feeds accepted and
 * hostile inputs and asserts either the mapped value or a rejection: null, false or the fallback
 * name. The tests share no state.
 */
package org.welsavan.passport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class UtilTest {

    @Test
    public void urlPathsStayInsideWww() {
        assertEquals("index.html", Util.assetPath("/index.html"));
        assertEquals("incoming/ab", Util.assetPath("/incoming/ab"));
        // Every listed path must map to null; passing the path as the assertion message names the
        // input that got through.
        for (String path : new String[]{null, "/", "/../secret", "/a/./b", "/a//b", "/a/.."}) {
            assertNull(path, Util.assetPath(path));
        }
    }

    @Test
    public void namesStayInsideTheirFolder() {
        for (String name : new String[]{null, "", ".", "..", " .. "}) {
            assertEquals("pack.zip", Util.safeName(name));
        }
        // Both separator kinds become underscores while the dots stay, so the result is a single
        // name with no folder steps.
        assertEquals(".._.._etc_passwd", Util.safeName("../..\\etc/passwd"));
        assertEquals("a_b.zip", Util.safeName("a\nb.zip"));
        // Four hundred two-byte characters make 800 UTF-8 bytes, so the cut must fit 255 bytes and
        // drop only whole characters, leaving at most 127.
        String cut = Util.safeName("é".repeat(400));
        assertTrue(cut.getBytes(StandardCharsets.UTF_8).length <= 255);
        assertEquals("é".repeat(cut.length()), cut);

        File root = new File("share");
        String id = "0123456789abcdef0123456789abcdef";
        assertEquals(new File(root, id + "/a.zip"), Util.sharedFile(root, id, "a.zip"));
        assertNull(Util.sharedFile(root, id, "../a.zip"));
        assertNull(Util.sharedFile(root, id, ".."));
        // A folder that is not a valid id is refused just like an escaping name.
        assertNull(Util.sharedFile(root, "..", "a.zip"));
    }

    @Test
    public void copyStopsAtTheLimit() throws IOException {
        byte[] ten = "0123456789".getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(Util.copy(new ByteArrayInputStream(ten), out, 10));
        assertArrayEquals(ten, out.toByteArray());
        out.reset();
        // Ten bytes against a limit of nine must report false, with at most nine bytes written.
        assertFalse(Util.copy(new ByteArrayInputStream(ten), out, 9));
        assertTrue(out.size() <= 9);
    }

    @Test
    public void anIdIsExactlyWhatNewIdMakes() {
        assertTrue(Util.isId("0123456789abcdef0123456789abcdef"));
        // Uppercase letters, 31 or 33 characters, and a trailing slash or suffix are all rejected.
        for (String no : new String[]{null, "", "0123456789ABCDEF0123456789abcdef",
                "0123456789abcdef0123456789abcde", "0123456789abcdef0123456789abcdef0",
                "0123456789abcdef0123456789abcde/", "0123456789abcdef0123456789abcdef.part"}) {
            assertFalse(no, Util.isId(no));
        }
    }
}
