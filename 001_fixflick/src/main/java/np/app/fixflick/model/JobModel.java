/*
 * Mirrors a video job's repair toggles, their parameters and its output settings as JavaFX
 * properties that views can bind to, and keeps both sides in step. updateFromJob copies job values
 * into the properties while the updatingFromJob flag makes updateJob return early, then pushes
 * everything back once. Every other change to a listened property calls updateJob, which writes
 * all values into the job's parts and output settings. The job's data-reset observers re-run
 * updateFromJob. getJobsMap groups models for rendering, splitting a job into one model per cut
 * section when sections are exported individually.
 */
package np.app.fixflick.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.misc.ArrayTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;

/**
 * The model reflecting the settings of a job as properties
 *
 */
public class JobModel {

	/**
	 * Retrieves a Map with one Job as key and a list of its joblets containing their respective cutsection as value
	 * 
	 * @param lstJobs the list of jobs to collect into the format
	 * @return the map with the collected jobs, that can have several entries for joblets that need to be rendered individually
	 */
	public static HashMap<JobModel, List<JobModel>> getJobsMap(List<JobModel> lstJobs){
		// Example: a model whose job has three cut sections and individual export on maps to three
		// new models, one per job from getCutSectionJobs; with one section, or export off, it maps
		// to a list holding only itself. Keys use this class's equals and hashCode.
		HashMap<JobModel, List<JobModel>> result = new HashMap<>();
		for (JobModel jm : lstJobs) {
			if (jm.getJob().getCutSections().size() > 1 && jm.getJob().getOutputSettings().isExportSectionsIndividually()) {
				List<Job> lstLets = jm.getJob().getCutSections().getCutSectionJobs();
				List<JobModel> lst = new ArrayList<>();
				for (Job job : lstLets) {
					lst.add(new JobModel(job));
				}
				result.put(jm,  lst);
			}else {
				ArrayList<JobModel> lstJms = new ArrayList<>();
				lstJms.add(jm);
				result.put(jm, lstJms);
			}
		}
		return result;
	}

	// The job this model reflects
	private Job job;

	/********** All properties that are supported ************/

	private BooleanProperty fixFisheye = new SimpleBooleanProperty(false);
	private BooleanProperty fixSharpen = new SimpleBooleanProperty(false);
	private BooleanProperty fixNoise = new SimpleBooleanProperty(false);
	private BooleanProperty fixShake = new SimpleBooleanProperty(false);
	private BooleanProperty fixSpeed = new SimpleBooleanProperty(false);
	private BooleanProperty fixColors = new SimpleBooleanProperty(false);
	private BooleanProperty fixFlipV = new SimpleBooleanProperty(false);
	private BooleanProperty fixFlipH = new SimpleBooleanProperty(false);
	private BooleanProperty fixRotate = new SimpleBooleanProperty(false);
	private BooleanProperty fixFlicker = new SimpleBooleanProperty(false);
	private BooleanProperty fixEffect = new SimpleBooleanProperty(false);
	private BooleanProperty noAudio = new SimpleBooleanProperty(false);

	private StringProperty outFormat = new SimpleStringProperty("");
	private IntegerProperty outQuality = new SimpleIntegerProperty(1);

	private IntegerProperty outWidth = new SimpleIntegerProperty(1);
	private IntegerProperty outHeight = new SimpleIntegerProperty(1);

	private StringProperty inFileName = new SimpleStringProperty("");
	private StringProperty effectName = new SimpleStringProperty("");
	
	private StringProperty denoiseDevice = new SimpleStringProperty("");

	private StringProperty meta = new SimpleStringProperty("");
	private StringProperty camera = new SimpleStringProperty("");

	private DoubleProperty rotAngle = new SimpleDoubleProperty(0);
	private DoubleProperty outSpeed = new SimpleDoubleProperty(1);

	/**
	 * Shared by every property in listenedProps; it is created in the constructor only after the
	 * first updateFromJob.
	 */
	private ChangeListener<Object> propertyListener;
	/**
	 * Set and cleared around updateFromJob and read by outside callers through isAdjusting;
	 * nothing in this class branches on it.
	 */
	private boolean adjusting = false;
	/**
	 * While true, updateJob returns at once, so the property writes inside updateFromJob do not
	 * copy half-updated values into the job.
	 */
	private boolean updatingFromJob = false;

	/**
	 * Handed out through getAllFixProps; output format, quality, width, height, input name, effect
	 * name and meta are not in it.
	 */
	private Property[] allFixProps;
	/**
	 * Meta is not among these, so editing meta never reaches the job.
	 */
	private Property[] listenedProps;

	//prevent updating out width and height back and forth
	//(updating the property fires event)
	private boolean updatingOutSize = false;

	/**
	 * Ctor
	 *
	 * @param job      the job to create the model from
	 */
	public JobModel(Job job) {
		super();
		this.job = job;
		// Registered before the first sync, so any later data reset the job signals refreshes
		// these properties.
		this.job.observersDataReset.add(new Delegs.VoidObserver(){
			@Override
			public void invoke() {
				updateFromJob();
			}
		});
		// Runs before the listener exists, so these property writes fire nothing; its closing
		// updateJob then writes the model's values back into the job.
		updateFromJob();
				
		allFixProps = new Property[] { 
			fixFisheye,
			fixNoise,
			fixShake,
			fixColors, 
			fixFlipV, 
			fixFlipH,
			camera,
			noAudio,
			fixSharpen,
			fixRotate, 
			rotAngle, 
			outSpeed, 
			fixSpeed,
			camera,
			denoiseDevice,
			fixFlicker,
			fixEffect 
		};

		listenedProps = new Property[] { 
			fixFisheye, 
			fixNoise,
			fixShake,
			fixColors,
			fixFlipV,
			fixFlipH,
			outFormat, 
			outQuality, 
			inFileName,
			camera,
			noAudio, 
			outWidth,
			outHeight, 
			fixSharpen, 
			fixRotate,
			rotAngle,
			outSpeed,
			fixSpeed,
			camera,
			denoiseDevice,
			fixEffect,
			fixFlicker, 
			effectName};
		
		// Check for property change and update job as well
		propertyListener = new ChangeListener<Object>() {
			@Override
			public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				// A null value can arrive here only from the string properties; it is not written.
				if (newValue != null) {
					updateJob();
				}
			}
		};
		addChangeListeners(listenedProps);
	}

	/**
	 * add ChangeListener to all properties in the array
	 *
	 * @param props the properties
	 */
	private void addChangeListeners(Property[] props) {
		for (Property p : props) {
			p.addListener(propertyListener);
		}
	}

	@Override
	public boolean equals(Object other) {
		return (other instanceof JobModel && ((JobModel) other).getJob().equals(getJob()));
	}

	public Property[] getAllFixProps() {
		return allFixProps;
	}

	public StringProperty getCamera() {
		return camera;
	}

	public StringProperty getDenoiseDevice() {
		return denoiseDevice;
	}

	public StringProperty getEffectName() {
		return effectName;
	}

	public BooleanProperty getFixColors() {
		return fixColors;
	}

	public BooleanProperty getFixEffect() {
		return fixEffect;
	}

	public BooleanProperty getFixFisheye() {
		return fixFisheye;
	}

	public BooleanProperty getFixFlicker() {
		return fixFlicker;
	}

	public BooleanProperty getFixFlipH() {
		return fixFlipH;
	}

	public BooleanProperty getFixFlipV() {
		return fixFlipV;
	}

	public BooleanProperty getFixNoise() {
		return fixNoise;
	}

	public BooleanProperty getFixRotate() {
		return fixRotate;
	}

	public BooleanProperty getFixShake() {
		return fixShake;
	}

	public BooleanProperty getFixSharpen() {
		return fixSharpen;
	}

	public BooleanProperty getFixSpeed() {
		return fixSpeed;
	}

	public StringProperty getInFileName() {
		return inFileName;
	}

	public Job getJob() {
		return job;
	}

	public StringProperty getMeta() {
		return meta;
	}

	public BooleanProperty getNoAudio() {
		return noAudio;
	}
	public StringProperty getOutFormat() {
		return outFormat;
	}

	public IntegerProperty getOutHeight() {
		return outHeight;
	}

	public IntegerProperty getOutQuality() {
		return outQuality;
	}

	public DoubleProperty getOutSpeed() {
		return outSpeed;
	}

	public IntegerProperty getOutWidth() {
		return outWidth;
	}

	public DoubleProperty getRotAngle() {
		return rotAngle;
	}

	@Override
	public int hashCode() {
		// Follows inFileName, so a model used as a map key, as in getJobsMap, must keep its file
		// name while stored.
		return inFileName.getValue().hashCode();
	}
	
	public boolean isAdjusting() {
		return adjusting;
	}

	public void setAdjusting(boolean b) {
		this.adjusting = b;
	}

	/**
	 * Set the output format if supported
	 */
	public void setOutFormatIfSupported(String format) {
		// Example: for an image job, a format found only in OUT_FORMATS_VID is ignored and the
		// current format stays; a match sets the property, whose listener writes it to the job.
		if ((job.isImage() && ArrayTools.contains(OutputSettings.OUT_FORMATS_IMG, format)) ||
			(!job.isImage() && ArrayTools.contains(OutputSettings.OUT_FORMATS_VID, format))) {
			getOutFormat().set(format);
		}
	}

	// both sides as they are: setting width and height one by one keeps the aspect ratio
	public void setOutSizeExactly(Size size) {
		// Bypasses the property path; the closing updateJob of updateFromJob passes the same width
		// and height to setOutSize once more.
		job.getOutputSettings().setOutSize(size);
		updateFromJob();
	}

	/**
	 * update this model from job
	 */
	public void updateFromJob() {
		try {
			// The finally block clears both flags even if reading the job throws; the updateJob
			// after it runs only on success.
			this.setAdjusting(true);
			this.updatingFromJob = true;
			JobParts jp = job.getJobParts();
			OutputSettings os = job.getOutputSettings();
			fixFisheye.set(jp.jpFisheye.isEnabled());
			fixSharpen.set(jp.jpSharpen.isEnabled());
			fixNoise.set(jp.jpNoise.isEnabled());
			fixShake.set(jp.jpShake.isEnabled());
			fixSpeed.set(os.isChangeSpeed());
			fixColors.set(jp.jpColor.isEnabled());
			fixFlipV.set(jp.jpFlipV.isEnabled());
			fixFlipH.set(jp.jpFlipH.isEnabled());
			fixRotate.set(jp.jpRotate.isEnabled());
			rotAngle.set(jp.jpRotate.getAngle());
			outSpeed.set(os.getOutSpeed());
			noAudio.set(os.isRemoveAudio());
			fixEffect.set(jp.jpEffect.isEnabled());
			effectName.set(jp.jpEffect.getEffectName());
			fixFlicker.set(jp.jpFlicker.isEnabled());
			outFormat.set(os.getFormat());
			outQuality.set(os.getQuality());
			outWidth.set(os.getOutWidth());
			outHeight.set(os.getOutHeight());			
			// A job without a fisheye camera shows Camera.UNKNOWN; updateJob later resolves this
			// display name through CameraLibrary.
			camera.set(job.getJobParts().jpFisheye.getCamera() != null ? job.getJobParts().jpFisheye.getCamera().getDisplayName() : Camera.UNKNOWN);
			denoiseDevice.set(jp.jpNoise.getDenoiseDevice());

			meta.set(job.getMetaInfo());

			inFileName.set(job.getFileName());

		}finally {
			this.updatingFromJob = false;
			this.setAdjusting(false);
		}
		// Update back, too!
		updateJob();
	}

	/**
	 * Update Job with this model
	 * (if values set are not null!)
	 */
	public void updateJob() {
		// Called by the shared listener on each property change, at the end of updateFromJob and
		// by outside code.
		if (this.updatingFromJob) {
			//no change yet, it is set coming from job
			return;
		}
		JobParts jp = job.getJobParts();
		OutputSettings os = job.getOutputSettings();
		// The null checks matter only for the string properties; boolean, integer and double
		// properties never return null from getValue.
		if (fixFisheye.getValue() != null) {
			jp.jpFisheye.setEnabled(fixFisheye.getValue());
		}

		if (fixSharpen.getValue() != null) {
			jp.jpSharpen.setEnabled(fixSharpen.getValue());
		}

		if (fixColors.getValue() != null) {
			jp.jpColor.setEnabled(fixColors.getValue());
		}

		if (fixFlipH.getValue() != null) {
			jp.jpFlipH.setEnabled(fixFlipH.getValue());
		}

		if (fixFlipV.getValue() != null) {
			jp.jpFlipV.setEnabled(fixFlipV.getValue());
		}

		if (fixRotate.getValue() != null) {
			jp.jpRotate.setEnabled(fixRotate.getValue());
		}

		if (fixNoise.getValue() != null) {
			jp.jpNoise.setEnabled(fixNoise.getValue());
		}

		if (fixShake.getValue() != null) {
			jp.jpShake.setEnabled(fixShake.getValue());
		}

		if (outFormat.get() != null) {
			os.setFormat(outFormat.get());
		}

		// A quality of 0 is treated as unset and leaves the job's quality unchanged.
		if (outQuality.get() != 0) {
			os.setQuality(outQuality.get());
		}

		// Writes both sides, then reads back what the output settings hold afterwards. Setting
		// outWidth fires the listener and re-enters updateJob; updatingOutSize makes that nested
		// pass skip this block, so the read-back cannot loop. Example: changing outWidth to 1280
		// sends 1280 with the current height, then copies the stored pair back.
		if (outWidth.getValue() != null && outHeight.getValue() != null && !updatingOutSize) {
			updatingOutSize = true;
			os.setOutSize(outWidth.get(), outHeight.get());
			outWidth.set(os.getOutWidth());
			outHeight.set(os.getOutHeight());
			updatingOutSize = false;
		}

		if (camera.getValue() != null) {
			// Only the display name is kept in the model; the camera object is fetched from the
			// library on each updateJob pass.
			Camera c = CameraLibrary.getInstance().getCameraByDisplayName(camera.getValue());
			jp.jpFisheye.setCamera(c);
		}
		
		if (this.denoiseDevice.getValue() != null) {
			jp.jpNoise.setDenoiseDevice(this.denoiseDevice.getValue());
		}


		if (rotAngle.getValue() != null) {
		    jp.jpRotate.setAngle(rotAngle.getValue());
		}

		if (outSpeed.getValue() != null) {
			os.setOutSpeed(outSpeed.get());
		}

		if (fixSpeed.getValue() != null) {
			os.setChangeSpeed(fixSpeed.getValue());
		}
		
		if (fixFlicker.getValue() != null) {
			jp.jpFlicker.setEnabled(fixFlicker.getValue());
		}
		
		if (fixEffect.getValue() != null) {
			jp.jpEffect.setEnabled(fixEffect.getValue());
		}
		
		if (effectName.getValue() != null) {
			jp.jpEffect.setEffectName(effectName.getValue());
		}

		if (noAudio.getValue() != null) {
			os.setRemoveAudio(noAudio.getValue());
		}
	}
}
