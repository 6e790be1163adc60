/*
 * Wraps a CutSection in JavaFX properties for start frame, end frame and enabled flag, seeded from
 * the section's values at construction. Any change to one of the three properties writes all three
 * back to the section, so controls bound to them edit the section directly. Changes made to the
 * section by other code are not pushed back into these properties.
 */
package np.app.fixflick.model;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

import org.op.video.job.CutSection;

public class CutSectionModel {
	
	private CutSection cutSection;
	
	private JobModel jobModel;
	
	private IntegerProperty startFrame;
	private IntegerProperty endFrame;
	private BooleanProperty enabled;
	
	public CutSectionModel(CutSection cutSection, JobModel jobModel) {
		this.cutSection = cutSection;
		this.jobModel = jobModel;
		
		startFrame = new SimpleIntegerProperty(cutSection.getStartFrame());
		endFrame = new SimpleIntegerProperty(cutSection.getEndFrame());
		enabled = new SimpleBooleanProperty(cutSection.isEnabled());
				
		// One listener is shared by all three properties and copies every value, not only the
		// changed one, so the section matches the properties after each edit.
		ChangeListener<Object> c = new ChangeListener<Object>() {
			@Override
			public final void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				cutSection.setStartFrame(startFrame.getValue());
				cutSection.setEndFrame(endFrame.getValue());
				cutSection.setEnabled(enabled.getValue());
			}
		};
		
		startFrame.addListener(c);
		endFrame.addListener(c);
		enabled.addListener(c);
	}

	public BooleanProperty enabledProperty() {
		return enabled;
	}

	public IntegerProperty endFrameProperty() {
		return endFrame;
	}

	public CutSection getCutSection() {
		return cutSection;
	}

	public JobModel getJobModel() {
		return jobModel;
	}

	public IntegerProperty startFrameProperty() {
		return startFrame;
	}
	
}
