/*
 * Checks that PlistParser.parse returns null, rather than throwing, for truncated input whose dict
 * and key elements are never closed.
 */
package jp.selmetia.app.Selmetia0021;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

import jp.selmetia.app.Selmetia0021.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {

    @Test
    public void unreadableFileGivesNull() {
        assertNull(new PlistParser().parse(new ByteArrayInputStream("<plist><dict><key>a".getBytes())));
    }
}
