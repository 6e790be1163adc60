package org.op.ocl.lwjgl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.observers.Delegs;

/**
 * STAND-IN for the OpenCL device (the GPU through LWJGL): this build has no OpenCL binding, so the probe finds
 * no device and denoising runs on the CPU. It keeps the user's "disable OpenCL" flag (in option 52, so that it
 * holds at the next start), its observers and the crash guard: option 51 is true while the device probe runs,
 * so that a crash during it disables OpenCL at the next start (FxApp.init).
 */
public class LwjglClProcessor {

	private static final LwjglClProcessor instance = new LwjglClProcessor();
	private static final int OPT_INIT_RUNNING = 51;
	private static final int OPT_USER_DISABLED = 52;

	public final List<Delegs.VoidObserver> observersOpenClUserDisabled = new CopyOnWriteArrayList<>();
	private volatile boolean userDisabled = AppOptionsStore.getInstance().getOptionBool(OPT_USER_DISABLED);
	private List<String> devices = null;

	public static LwjglClProcessor getInstance() {
		return instance;
	}

	public boolean isUserDisabled() {
		return userDisabled;
	}

	public void setUserDisabled(boolean disabled) {
		userDisabled = disabled;
		AppOptionsStore.getInstance().setOption(OPT_USER_DISABLED, disabled);
		if (disabled) {
			for (Delegs.VoidObserver o : observersOpenClUserDisabled) {
				o.invoke();
			}
		}
	}

	/** The names of the usable OpenCL devices (empty when disabled by the user or none found) */
	public List<String> getDeviceNames() {
		return userDisabled ? new ArrayList<String>() : new ArrayList<>(probe());
	}

	/** true when a device exists and the kernel resource can be loaded */
	public boolean isOclCapable(String kernelPath) {
		if (userDisabled || probe().isEmpty()) {
			return false;
		}
		try (InputStream in = LwjglClProcessor.class.getResourceAsStream(kernelPath)) {
			return in != null;
		} catch (Exception e) {
			JavaApplication.log(e);
			return false;
		}
	}

	private synchronized List<String> probe() {
		if (devices == null) {
			setInitRunning(true);
			devices = new ArrayList<>(); // no OpenCL platform in this build
			setInitRunning(false);
		}
		return devices;
	}

	private static void setInitRunning(boolean running) {
		try {
			AppOptionsStore.getInstance().setOption(OPT_INIT_RUNNING, running);
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}
}
