/*
 * Checks that the compact UTC stamp of DateFormats round trips, always formats to 16 characters
 * and rejects another layout or an invalid month. Also checks that the ISO 8601 parser accepts
 * milliseconds, a Z or numeric offset and the compact form, and refuses trailing text.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.ParseException;
import java.util.Date;

import org.junit.jupiter.api.Test;

/**
 * The date stamps that logs, dump files, metadata and inventories rely on.
 */
class DateFormatsTest
{
	@Test
	void compactStampsRoundTripInUtc() throws ParseException
	{
		Date d = DateFormats.parseDate("20240131T235959Z");
		// The epoch milliseconds of that stamp read in UTC; a local zone would shift the value.
		assertEquals(1706745599000L, d.getTime());
		assertEquals("20240131T235959Z", DateFormats.formatDate(d));
		// dump file names cut exactly 16 characters
		assertEquals(16, DateFormats.formatDate(new Date()).length());

		assertThrows(ParseException.class, () -> DateFormats.parseDate("2024-01-31"));
		// Month 13 is refused rather than rolled into the next year, so parsing is strict.
		assertThrows(ParseException.class, () -> DateFormats.parseDate("20241331T000000Z"));
	}

	@Test
	void iso8601AcceptsTheFormsOfMetadataAndInventories() throws ParseException
	{
		assertEquals("1970-01-01T00:00:01.500Z", DateFormats.formatIso8601(new Date(1500)));
		assertEquals(1500L, DateFormats.parseIso8601("1970-01-01T00:00:01.500Z").getTime());
		assertEquals(1332263023000L, DateFormats.parseIso8601("2012-03-20T17:03:43Z").getTime());
		// The +02:00 offset yields the same instant as 17:03:43Z.
		assertEquals(1332263023000L, DateFormats.parseIso8601("2012-03-20T19:03:43+02:00").getTime());
		assertEquals(1332263023000L, DateFormats.parseIso8601("20120320T170343Z").getTime());

		assertThrows(ParseException.class, () -> DateFormats.parseIso8601("2012-03-20T17:03:43Z trailing"));
	}
}
