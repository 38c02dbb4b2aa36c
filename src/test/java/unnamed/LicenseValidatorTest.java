/*
 * isValid must refuse a licence signed with a digest of unrelated text, as well as null, empty
 * text, a signature that is not base64, and text without licence fields.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * Licences that are not genuine are refused.
 */
public class LicenseValidatorTest
{
	@Test
	public void forgedAndMalformedLicencesAreRefused()
	{
		String forged = "Name: Jane Doe\n"
				+ "Email: jane@example.com\n"
				+ "Type: 4\n"
				+ "Expires: 50\n"
				+ "Signature: " + LicenseValidator.encode(LicenseValidator.digest("forged")) + "\n";
		assertFalse(LicenseValidator.isValid(forged));
		assertFalse(LicenseValidator.isValid(null));
		assertFalse(LicenseValidator.isValid(""));
		assertFalse(LicenseValidator.isValid("Name: Jane Doe\nType: 4\nSignature: %%%not base64%%%\n"));
		assertFalse(LicenseValidator.isValid("this is no licence at all"));
	}
}
