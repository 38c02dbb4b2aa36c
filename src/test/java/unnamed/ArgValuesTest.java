package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The parsing rules that option strings and settings rely on.
 */
class ArgValuesTest
{
	@Test
	void optionValuesParseWithDefaults()
	{
		// booleans are stored as T/F; anything unknown keeps the default
		assertTrue(ArgValues.parseBoolean("T", false));
		assertFalse(ArgValues.parseBoolean("F", true));
		assertTrue(ArgValues.parseBoolean(" true ", false));
		assertTrue(ArgValues.parseBoolean(null, true));
		assertFalse(ArgValues.parseBoolean("maybe", false));

		// numbers: blanks ignored, malformed or out of range gives the default
		assertEquals(21, ArgValues.parseInt(" 21 ", 0));
		assertEquals(21, ArgValues.parseInt("ftp", 21));
		assertEquals(-1, ArgValues.parseInt(null, -1));
		assertEquals((short) 2, ArgValues.parseShort("70000", (short) 2));
		assertEquals(1370000000000L, ArgValues.parseLong("1370000000000", 0));
		assertNull(ArgValues.toLong("12-"));

		assertEquals("", ArgValues.parseString(null, ""));
	}

	@Test
	void quotedValuesAndJoinedArguments()
	{
		// quoted like the option string reader expects: inner quotes doubled
		assertEquals("\"a,\"\"b\"\"\"", ArgValues.encodeValue("a,\"b\""));
		assertEquals("name\twith\\tab", ArgValues.unescapeArg("name\\twith\\\\tab"));

		assertEquals("/tmp/my queue.xml", ArgValues.join(new String[] { "/tmp/my", "queue.xml" }));
		assertNull(ArgValues.join(new String[0]));

		assertTrue(ArgValues.isAbsolutePath("/home/a"));
		assertTrue(ArgValues.isAbsolutePath("C:\\data"));
		assertFalse(ArgValues.isAbsolutePath("a/b"));
		assertTrue(ArgValues.isBlank(" \t"));
	}
}
