/*
 * Checks RegexUtil's whole-string, anywhere and from-the-start matching, then its group
 * extraction, where a miss yields the text null rather than a Java null. It also checks the static
 * item list that setStaticItemsList fills and clearMatchItemsList empties.
 */
package tools.regex;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertTrue;

import java.util.Arrays;

import org.testng.annotations.Test;

public class RegexUtilTest {

    @Test
    public void matchesAndGroups() {
        assertTrue(RegexUtil.matches("a1", "\\w\\d"));
        assertFalse(RegexUtil.matches("a1b", "\\d"));
        assertTrue(RegexUtil.match("a1b", "\\d"));
        assertTrue(RegexUtil.matchStartPart("abc123", "[a-z]+"));
        assertFalse(RegexUtil.matchStartPart("123abc", "[a-z]+"));

        // Groups from every match are flattened in order, so two matches of two groups give four
        // items.
        assertEquals(RegexUtil.getMultipleMatchItems("a=1,b=2", "(\\w)=(\\d)"), Arrays.asList("a", "1", "b", "2"));
        assertEquals(RegexUtil.getMatchItemByRegex("id=42;id=7", "id=(\\d+)", 1), "42");
        // A one-group pattern has no group 2, so the string null comes back.
        assertEquals(RegexUtil.getMatchItemByRegex("id=42", "id=(\\d+)", 2), "null");
        assertEquals(RegexUtil.getMatchItemByRegex("none", "id=(\\d+)", 1), "null");

        RegexUtil.setStaticItemsList("a=1,b=2", "(\\w)=(\\d)");
        // Items are numbered from 1, so 3 picks the first group of the second match, b.
        assertEquals(RegexUtil.getMatchItemByNum(3), "b");
        RegexUtil.clearMatchItemsList();
        assertEquals(RegexUtil.getMatchItemByNum(1), "null");
    }
}
