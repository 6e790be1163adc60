package org.op.tools.app;

/** A service that has pending work to finish before the application may close. */
public interface IApplicationClosePreventor{

	void waitForFinish();

}
