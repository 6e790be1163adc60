package org.op.tools.app.license2;

import java.util.Date;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/** Reads the locally stored trial status. */
public class TrialPeriodChecker{

	/** app option holding the trial expiry in ms since the epoch */
	private static final int OPTION_TRIAL_EXPIRE = 54967435;

	public static class TrialStatus{
		public Date expire;
	}

	/** returns the stored trial status or null when none (or no valid one) is stored */
	public TrialStatus getTrialLocal(){
		final String stored = AppOptionsStore.getInstance().getOption(OPTION_TRIAL_EXPIRE);
		if (stored==null){
			return null;
		}
		try{
			final TrialStatus status = new TrialStatus();
			status.expire = new Date(Long.parseLong(stored.trim()));
			return status;
		}catch (NumberFormatException ex){
			JavaApplication.log(ex);
			return null;
		}
	}

}
