package org.op.tools.app.license;

/** Licence manager of the older licensing scheme; the applications return none. */
public class BasicLicenseManager{
}
