package org.op.tools.app.license2;

/** Checks a licence key. Implementations need a public no-arg constructor (they are created by reflection). */
public interface ILicenseChecker{

	boolean needsLicenseKey();

	boolean hasLicense(String licenseKey);

}
