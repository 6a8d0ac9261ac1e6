/*
 * Checks that StringFormatter.format fills indexed placeholders from its arguments, reuses
 * repeated indices, and leaves a placeholder with no matching argument as literal text.
 */
package com.zendarel.data.android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringFormatterTest {

    @Test
    public void placeholdersTakeArgumentsOrDefaults() {
        // After the leading true, the null argument for {1} is expected to print as 0.
        assertEquals("a-0-{2}", StringFormatter.format("{0}-{1}-{2}", true, "a", null));
        assertEquals("a--ab", StringFormatter.format("{0}-{1}-{0}b", "a", ""));
        assertEquals("{0}", StringFormatter.format("{0}"));
    }
}
