/*
 * Shows one cut section of a video job as a row with a range slider, buttons and toggles, and
 * keeps it in sync with a CutSectionModel in both directions. setVideoEditor must run first: it
 * builds the slider, binds its maximum to the player's slider, and sets up the key handler.
 * showDetails then attaches a model and swaps the listeners. Slider moves are converted from
 * slider units to job frames and written to the model by updateSlider, and model changes are
 * converted back by refreshSliderValues. The shared updating flag stops each direction from
 * re-triggering the other, and a hover popover shows timestamps, duration and a thumbnail of the
 * active thumb's frame.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.model.CutSectionModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.controlsfx.RangeSlider;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.misc.StringTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class VideoEditorCutSection extends HBox {
	public static final int POPDELAY = 50;
	public static final String FXML = "/np/app/fixflick/view/VideoEditorCutSection.fxml";

	VideoEditor editor;
	RangeSlider slider;
	CutSectionModel model = null;

	@FXML
	public ToggleButton fxTbCustomFilters;
	@FXML
	public HBox fxHboxRoot;
	@FXML
	public Label fxLblTimestamp;
	@FXML
	public Button fxBtnStart;
	@FXML
	public Button fxBtnEnd;
	@FXML
	public Button fxBtnDel;
	@FXML
	public Label fxLblPopOver;
	@FXML
	public CheckBox fxChkEnabled;
	
	
	private VideoPlayerKeyHandler keyHandler;
	/**
	 * Kept as fields so showDetails can remove the very same instances before adding them again,
	 * which keeps one registration per property when the model is swapped or showDetails is called
	 * twice.
	 */
	private ChangeListener<Object> refreshListener,lowValueListener,highValueListener,toggleListener;
	/**
	 * Set while one sync direction is writing to the slider or the model, so the listeners fired
	 * by those writes return early instead of writing back.
	 */
	private volatile boolean updating = false;
	PopOverTooltipTextAndImage tooltip;
	
	
	public VideoEditorCutSection() {
		refreshListener = new ChangeListener<Object>() {			
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				refreshSliderValues();
			}
		};
		
		
		lowValueListener = new ChangeListener<Object>() {			
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				// Records which thumb moved last so the tooltip thumbnail follows it; the toggle
				// listener reuses this value.
				highThumbActive = false;
				updateSlider(highThumbActive);				
			}
		};
		highValueListener = new ChangeListener<Object>() {			
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				highThumbActive = true;
				updateSlider(highThumbActive);
			}
		};
		
		toggleListener = new ChangeListener<Object>() {
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				updateSlider(highThumbActive);
			}
		};
	}
	
	
	// updates the cutsection model (slider) with the values which have been changed in the GUI
	private void updateSlider(boolean highThumb){
		// Nothing is written while a sync is already running, before a model is attached, or while
		// the slider reports that it is adjusting.
		if(!updating && model != null && !slider.isAdjusting()){
			PopOverCreator.closeAllPops();
			updating = true;
			double max = slider.getMax();
			double jobFcount = ((VideoPlayerV) editor.getPlayer()).getJobFramesCount();
			
			// Slider units are scaled to job frames because the slider max follows the player's
			// slider, not the frame count; e.g. max 500, 1000 frames, low value 125 gives 125 /
			// 500 * 1000 = start frame 250.
			int start = (int)Math.round(slider.getLowValue() / max * jobFcount);
			int end = (int)Math.round(slider.getHighValue() / max * jobFcount);
			
			model.startFrameProperty().set(start);
			model.endFrameProperty().set(end);
			boolean enabled = fxChkEnabled.isSelected();
			model.enabledProperty().set(enabled);
			updateTooltip(highThumb);
			
			
			if(editor != null)
				editor.updateFilterCacheAndShowCurrentFrameDelayed();
			
			// Cleared before the follow-up calls, which only touch enabled states and the filters
			// panel and never write the model.
			updating = false;
			updateEnabledState();
			updateFiltersPanelSize();
			editor.getFiltersPanel().updateRecommendedSizeHyperlinks();
		}
	}
	
	
	/**
	 * Every control of the row except the enabled checkbox follows it, so a disabled section can
	 * still be switched back on.
	 */
	private void updateEnabledState() {
		boolean enabled = fxChkEnabled.isSelected();
		fxBtnDel.setDisable(!enabled);
		fxBtnStart.setDisable(!enabled);
		fxBtnEnd.setDisable(!enabled);
		fxTbCustomFilters.setDisable(!enabled);
		slider.setDisable(!enabled);
		fxLblTimestamp.setDisable(!enabled);
	}

	@FXML
	public void fxHandleBtnDel(){
		editor.removeCutSection(model);
	}
	@FXML
	public void fxHandleBtnEnd(){
		int currentFrameIndex = ((VideoPlayerV) editor.getPlayer()).getShowingFrameIndex();
		model.endFrameProperty().set(currentFrameIndex);
		updateSlider(true); // the slider pushed the start to stay in order: the model takes it too
	}
	@FXML
	public void fxHandleBtnStart(){
		int currentFrameIndex = Math.max(0, ((VideoPlayerV) editor.getPlayer()).getShowingFrameIndex() - 1); // the shown frame (the end is exclusive)
		model.startFrameProperty().set(currentFrameIndex);
		updateSlider(false); // the slider pushed the end to stay in order: the model takes it too
	}
	
	@FXML
	public void fxHandleChkEnabled(){
		PopOverCreator.closeAllPops();
	}
	
	@FXML
	public void fxHandleKeyPressed(KeyEvent ke) {
		keyHandler.handle(ke);
	}
	@FXML
	public void fxHandleTbCustomFilters() {
		PopOverCreator.closeAllPops();
		boolean customFiltersMode = fxTbCustomFilters.isSelected();
		// Switches the section between the job's shared filter parts and its own.
		model.getCutSection().setOverrideJobParts(customFiltersMode);
		editor.updateFilterCacheAndShowCurrentFrameDelayed(); // the section's frames now use other parts
		
		if(customFiltersMode){
			// The popup's controller gets the model, editor and toggle button, and the popover is
			// anchored to the toggle button.
			FxRootControl rf = FxTools.load(FiltersPanelPopup.FXML);
		
			FiltersPanelPopup popup = (FiltersPanelPopup)rf.controller;
			popup.setCutSectModel(model, editor, fxTbCustomFilters);
			
			PopOverCreator poc = new PopOverCreator();
			poc.createPopOver(fxTbCustomFilters,(Node) rf.root , popup, null);
			
			
			if(editor != null && editor.getPlayer() != null && this.model != null){
				VideoPlayerV player = (VideoPlayerV) editor.getPlayer();
				player.stop(); // pauses (setIsPlaying only sets the icon)
				
				int currentFrameIndex = player.getShowingFrameIndex();
				CutSection sec = model.getCutSection();
				
				
				// If the shown frame lies outside the section, the player jumps just inside it so
				// the custom filters act on a visible frame; e.g. section 100..200 while showing
				// frame 50 goes to frame 102.
				if(currentFrameIndex < sec.getStartFrame() || currentFrameIndex > sec.getEndFrame()){
					player.goToFrame(sec.getStartFrame() + 2, false);
				}
			}
			
		}
	}

	/**
	 * Builds a slider over 0..frames with the low thumb at 10 and the high thumb at frames;
	 * updating stays true meanwhile so the max listener's refresh does nothing during setup.
	 */
	private RangeSlider createSlider(int frames) {
		updating = true;
		RangeSlider slider = new RangeSlider(0,frames, 10, frames);
		EventHandler<MouseEvent> dblThumbClick = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if(event.getButton().equals(MouseButton.PRIMARY)){
					if(event.getClickCount() == 2){
						Object src = event.getSource();
						
						// The thumb is found by comparing the event source, and the player jumps
						// to the model's frame rather than the slider value.
						if(src == VideoEditorCutSection.this.slider.getHighThumb()){
							int frame = model.endFrameProperty().get();
							((VideoPlayerV) editor.getPlayer()).goToFrame(frame, true);
						}
						else if(src == VideoEditorCutSection.this.slider.getLowThumb()){
							int frame = model.startFrameProperty().get();
							((VideoPlayerV) editor.getPlayer()).goToFrame(frame, true);
						}
					}
				}
			}
		};
		slider.getHighThumb().setOnMouseClicked(dblThumbClick);
		slider.getLowThumb().setOnMouseClicked(dblThumbClick);

		// binding to the player's slider may fail; the error is logged
		try{ slider.maxProperty().bind(((VideoPlayerV) editor.getPlayer()).getSlider().maxProperty()); }
		catch (Exception e) { JavaApplication.log(e);	}
		
		// refresh slider values when max value changes
		slider.maxProperty().addListener(new ChangeListener<Number>() {			
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				refreshSliderValues();
			}
		});
		
		tooltip = new PopOverTooltipTextAndImage(fxLblPopOver);
		
		slider.setMinWidth(1);
		
		slider.getLowThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
			
			@Override
			public void handle(MouseEvent event) {
				// Hover errors from the tooltip are ignored so the mouse event still completes.
				try{
				updateTooltip(false);
				}catch (Exception e) {
				}
			}
		});
		
		slider.getHighThumb().setOnMouseEntered(new EventHandler<MouseEvent>() {
			
			@Override
			public void handle(MouseEvent event) {
				try{
				updateTooltip(true);
				}catch (Exception e) {
				}
			}
		});
		

		slider.setOnMouseEntered(new  EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				try{
				tooltip.setNodeToPressWhenClosing(slider.getLowThumb());
				tooltip.handleSliderMouseEntered();
				}catch (Exception e) {
				}
			}
		});
		slider.setOnMouseExited(new  EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				tooltip.handleSliderMouseExited();
			}
		});
		
		// These tooltip listeners stay for the slider's whole life, unlike the value listeners
		// that showDetails swaps.
		ChangeListener<Number> lowTooltipListener = new ChangeListener<Number>() {			
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateTooltip(false);
			}
		};
		ChangeListener<Number> highTooltipListener = new ChangeListener<Number>() {			
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateTooltip(true);
			}
		};
		
		slider.highValueProperty().addListener(highTooltipListener);
		slider.lowValueProperty().addListener(lowTooltipListener);
		
		updating = false;
		// A minimum width of zero lets the row shrink the slider as far as needed, while the Hgrow
		// set in setVideoEditor lets it widen.
		slider.minWidthProperty().set(0);
		return slider;
	}

	/**
	 * Must run before showDetails, which uses the slider it creates; the slider gets the job's
	 * frame count as its initial range.
	 */
	public void setVideoEditor(VideoEditor vidEditor) {
		this.editor = vidEditor;
		slider = createSlider(vidEditor.getJob().getJob().getFramesCount());
		
	
		fxHboxRoot.getChildren().add(slider);
		
		HBox.setHgrow(slider, Priority.ALWAYS);	
		
		keyHandler = new VideoPlayerKeyHandler((VideoPlayerV) vidEditor.getPlayer());
		// Hands the player key handler the row's focusable controls.
		keyHandler.setControlEventFilters(new Control[]{slider,fxChkEnabled,fxBtnDel, fxBtnEnd, fxBtnStart});
	}

	private boolean highThumbActive = false;
	/**
	 * Expects a non-null model. The UI is refreshed from the new model before the slider listeners
	 * are added again, so that refresh is not written straight back.
	 */
	public void showDetails(CutSectionModel csm) {
		if(model!=null){
			model.enabledProperty().removeListener(refreshListener);
			model.endFrameProperty().removeListener(refreshListener);
			model.startFrameProperty().removeListener(refreshListener);
		}
		
		slider.lowValueProperty().removeListener(lowValueListener);
		slider.highValueProperty().removeListener(highValueListener);
		model = csm;
		refreshSliderValues();
		
		model.enabledProperty().addListener(refreshListener);
		model.endFrameProperty().addListener(refreshListener);
		model.startFrameProperty().addListener(refreshListener);
		
		// changes of the UI toggles are written back to the model
		fxChkEnabled.selectedProperty().removeListener(toggleListener);
		fxTbCustomFilters.selectedProperty().removeListener(toggleListener);
		fxChkEnabled.selectedProperty().addListener(toggleListener);
		fxTbCustomFilters.selectedProperty().addListener(toggleListener);

		slider.lowValueProperty().addListener(lowValueListener);
		slider.highValueProperty().addListener(highValueListener);
	}
	
	private void updateFiltersPanelSize(){
		FiltersPanelBase panel = editor.getFiltersPanel();
		panel.outputHelper.updateExpectedSize();
	}
	
	
	
	/**
	 * The tooltip text uses the model's frames, and any exception leaves the tooltip as it was;
	 * e.g. start 250, end 500 at 25 fps gives (250 / 25) * 1000 = 10000 ms and "(250 frames)".
	 */
	private void updateTooltip(boolean higherThumbIsActive) {
		if(model!=null){
			try{
			int startFrame = model.startFrameProperty().get();
			int endFrame = model.endFrameProperty().get();
			VideoPlayerV player = (VideoPlayerV) editor.getPlayer();
			String tstampStart = player.getTooltipText(startFrame);
			String tstampEnd = player.getTooltipText(endFrame);
			
			double fps = player.getFps(true);
			int ms = (int) (((endFrame-startFrame)/fps)*1000.0);
			String duration = StringTools.getMsToTimeStringReadable(ms);
			String durationDescr = duration + " @ " + StringTools.toString(fps, 2) + JavaApplication.getLabel("speedfps") + " ("+(endFrame-startFrame)+" "+JavaApplication.getLabel("frames")+")";
			tstampStart += " - "+tstampEnd+"\n"+ JavaApplication.getLabel("duration")+": " + durationDescr;
			
			tooltip.setText(tstampStart);
			
			Job job = editor.getJob().getJob();
			long screenshotMs;
			// The thumbnail time is taken from the active thumb's frame with getFps(false), not
			// the fps shown in the text; e.g. end frame 500 at 25 fps gives 20000 ms.
			if(higherThumbIsActive)
				screenshotMs = (long) ((endFrame / player.getFps(false)) * 1000);
			else
				screenshotMs = (long) ((startFrame / player.getFps(false)) * 1000);
				
			Mat img = job.getVideoThumbnail(screenshotMs);
			if(img == null)
				tooltip.setImage(null);
			else{
				Image im = FxCvTools.getImage(img);
				tooltip.setImage(im);
			}
			}catch (Exception e) { }

		}
	}
	
	/**
	 * This is the inverse of updateSlider, from frames to slider units; e.g. start frame 250, 1000
	 * job frames and max 500 give position 125.
	 */
	private void refreshSliderValues(){
		if(!updating && model != null){
			updating = true;
			double max = slider.getMax();
			double jobFcount = ((VideoPlayerV) editor.getPlayer()).getJobFramesCount();
			
			double startPos = 0;
			if(model!=null)
				startPos = model.startFrameProperty().get() / jobFcount * max;
			
			double endPos = 0;
			if(model!=null)
				endPos = model.endFrameProperty().get() / jobFcount * max;
			
			slider.setHighValue(endPos);
			slider.setLowValue(startPos);
			
			fxChkEnabled.setSelected( model.enabledProperty().get() );
			// The toggles are set while updating is true, so toggleListener does not write them
			// back to the model.
			fxTbCustomFilters.setSelected( model.getCutSection().isOverrideJobParts() );
			
			updateFiltersPanelSize();
			editor.getFiltersPanel().updateRecommendedSizeHyperlinks();
			updating = false;
			
			updateEnabledState();
		}
	}
	
}
