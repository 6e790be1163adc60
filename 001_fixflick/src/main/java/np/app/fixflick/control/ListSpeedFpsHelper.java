package np.app.fixflick.control;

import java.util.TreeSet;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.WeakChangeListener;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.misc.StringTools;

/**
 * Speed factor and target frame rate of a job: all frames are kept, a target frame rate means the
 * speed target / source fps.
 */
public class ListSpeedFpsHelper
{
	private static final double[] COMMON_FPS = { 12, 15, 24, 25, 30, 48, 50, 60 };
	private static final double MAX_SPEED = 100;

	private final TextField speed;
	private final ChoiceBox<String> fps;
	private final Label warning;
	private final JobModel job;
	private double[] rates;
	private boolean updating = false;

	// held by this helper, which the text field holds: the job's property only keeps a weak reference
	private final ChangeListener<Number> speedListener = (o, a, b) -> updateUi();

	public ListSpeedFpsHelper(TextField speed, ChoiceBox<String> fps, Label warning, JobModel job)
	{
		this.speed = speed;
		this.fps = fps;
		this.warning = warning;
		this.job = job;
	}

	public void init()
	{
		TreeSet<Double> set = new TreeSet<Double>();
		set.add(Math.round(job.getJob().getFps() * 1000) / 1000d);
		for (double r : COMMON_FPS)
			set.add(r);
		rates = new double[set.size()];
		int i = 0;
		for (double r : set)
		{
			rates[i++] = r;
			fps.getItems().add(StringTools.toString(r, 3) + JavaApplication.getLabel("speedfps"));
		}

		fps.getSelectionModel().selectedIndexProperty().addListener((o, a, b) -> {
			if (!updating && b.intValue() >= 0)
				setSpeed(rates[b.intValue()] / job.getJob().getFps(), false);
		});
		speed.textProperty().addListener((o, a, b) -> {
			if (!updating)
				setSpeed(parse(b), true);
		});
		speed.setOnAction(e -> updateUi());
		speed.focusedProperty().addListener((o, a, b) -> {
			if (!b)
				updateUi();
		});
		speed.getProperties().put(ListSpeedFpsHelper.class, this);
		job.getOutSpeed().addListener(new WeakChangeListener<Number>(speedListener));
		updateUi();
	}

	/** @return the factor, or NaN if the text is no valid speed */
	static double parse(String text)
	{
		try
		{
			double v = Double.parseDouble(text.trim().replace(',', '.'));
			return v > 0 && v <= MAX_SPEED ? v : Double.NaN;
		} catch (Exception e)
		{
			return Double.NaN;
		}
	}

	private void setSpeed(double v, boolean fromText)
	{
		if (Double.isNaN(v))
			return;
		try
		{
			// the text being typed stays as it is
			updating = fromText;
			job.getOutSpeed().set(v);
		} finally
		{
			updating = false;
		}
		updateUi();
	}

	/**
	 * Shows the job's speed (the text unless it is being typed), its frame rate and the warning.
	 */
	public void updateUi()
	{
		if (updating)
			return;
		try
		{
			updating = true;
			double s = job.getOutSpeed().get();
			if (parse(speed.getText()) != s || !speed.isFocused())
				speed.setText(StringTools.toString(s, 4));
			int sel = -1;
			for (int i = 0; i < rates.length; i++)
				if (Math.abs(rates[i] - s * job.getJob().getFps()) < 0.01)
					sel = i;
			if (sel < 0)
				fps.getSelectionModel().clearSelection();
			else
				fps.getSelectionModel().select(sel);
			warning.setText(s != 1 ? JavaApplication.getLabel("speedwarn") : "");
		} finally
		{
			updating = false;
		}
	}
}
