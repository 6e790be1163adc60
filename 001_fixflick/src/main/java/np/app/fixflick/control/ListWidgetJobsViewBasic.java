/*
 * A row in the job list that shows one JobModel's fix settings as toggle buttons, with short
 * summary labels under them and a thumbnail or mini video player beside them. bind() links each
 * toggle both ways to the job's boolean properties. It also registers one shared change listener
 * on the output, camera, effect, rotation, speed and audio properties, so any change to them
 * re-runs updateLabels; unbind() undoes all of this for the same job. The effect, fisheye,
 * rotation and speed handlers first make this job the list selection and then open a popover
 * editor. Each popover is given showAction, which repaints the whole row, and showDetails adds or
 * removes the video-only controls depending on whether the job is an image.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.model.JobModel;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.video.job.OutputSettings;
import org.op.video.player.VideoPlayerC;
import org.op.video.tools.FxCvTools;

public class ListWidgetJobsViewBasic extends ListWidgetJobsView {
    /**
     * Keeps the two callbacks as single instances so that the exact object passed to addListener
     * in bind() can be passed to removeListener in unbind(); a new listener object could not be
     * removed that way.
     */
    final class Listeners {
        /**
         * Handed to every popover through PopOverCreator; running show() copies the job's current
         * values back into the toggles, labels and thumbnail.
         */
        public final Runnable showAction = new Runnable() {
            @Override
            public final void run() {
                ListWidgetJobsViewBasic.this.show();
            }
        };
        /**
         * Ignores the old and new values and rebuilds every label text from the job, so one
         * instance can serve properties of any type.
         */
        public ChangeListener<Object> changeListener = new ChangeListener<Object>() {
            @Override
            public final void changed(final ObservableValue<? extends Object> observable,
                    final Object oldValue, final Object newValue) {
                ListWidgetJobsViewBasic.this.updateLabels();
            }
        };

        private Listeners() {
            super();
        }
    }

    private final Listeners listeners = new Listeners();
    /**
     * Layout resource path, in the same form as the FXML constants that the handlers pass to
     * FxTools.load.
     */
    public final static String FXML = "/np/app/fixflick/view/ListWidgetJobsViewBasic.fxml";
    /**
     * After updateThumbnail this holds one child when a job is set: an ImageView for images or the
     * mini player's root pane for videos; with no job it stays empty.
     */
    @FXML
    public HBox fxHboxTnContainer;
    @FXML
    public Button fxBtnOutput;
    @FXML
    public Hyperlink fxHyPath;
    @FXML
    public ToggleButton fxTbFisheye;
    @FXML
    public ToggleButton fxTbSharpen;
    @FXML
    public ToggleButton fxTbNoise;
    @FXML
    public ToggleButton fxTbShake;
    @FXML
    public ToggleButton fxTbSpeed;
    @FXML
    public ToggleButton fxTbFlicker;
    @FXML
    public ToggleButton fxTbEffect;
    @FXML
    public ToggleButton fxTbNoAudio;
    @FXML
    public ToggleButton fxTbRot;
    @FXML
    public Tooltip fxTtMeta;
    /**
     * Its last child keeps its place, because showDetails inserts each video-only toggle just
     * before whatever child is currently last.
     */
    @FXML
    public HBox fxHBoxToggleButtons;
    @FXML
    public HBox fxHBoxToggleButtonLabels;

    @FXML
    public Label fxLblFisheye;
    @FXML
    public Label fxLblSharpen;
    @FXML
    public Label fxLblNoise;
    @FXML
    public Label fxLblShake;
    @FXML
    public Label fxLblSpeed;
    @FXML
    public Label fxLblEffect;
    @FXML
    public Label fxLblFlicker;
    @FXML
    public Label fxLblRot;
    @FXML
    public Label fxLblNoAudio;
    /**
     * Shows the output format, size and, for most formats, the quality.
     */
    @FXML
    public Label fxLblOutput;

    /**
     * bind properties
     */
    @Override
    protected void bind() {
        super.bind();
        // Without a job nothing is bound or listened to, and the toggles keep whatever show() last
        // set.
        if (job != null) {
            fxTbEffect.selectedProperty().bindBidirectional(job.getFixEffect());
            fxTbFlicker.selectedProperty().bindBidirectional(job.getFixFlicker());
            fxTbFisheye.selectedProperty().bindBidirectional(job.getFixFisheye());
            fxTbSharpen.selectedProperty().bindBidirectional(job.getFixSharpen());
            fxTbNoise.selectedProperty().bindBidirectional(job.getFixNoise());
            fxTbShake.selectedProperty().bindBidirectional(job.getFixShake());
            fxTbSpeed.selectedProperty().bindBidirectional(job.getFixSpeed());
            fxTbRot.selectedProperty().bindBidirectional(job.getFixRotate());
            fxTbNoAudio.selectedProperty().bindBidirectional(job.getNoAudio());
            fxTbSharpen.selectedProperty().bindBidirectional(job.getFixSharpen());

            // For image jobs the shake and speed toggles are disabled here; showDetails also takes
            // them out of the row.
            fxTbShake.setDisable(job.getJob().isImage());
            fxTbSpeed.setDisable(job.getJob().isImage());
            fxHyPath.textProperty().bindBidirectional(job.getInFileName());
            fxTtMeta.textProperty().bindBidirectional(job.getMeta());
            addFilterChangedListener();

            // The listeners added here must match the ones removed in unbind(), or an old job
            // would keep refreshing this row after it is rebound.
            job.getEffectName().addListener(listeners.changeListener);
            job.getCamera().addListener(listeners.changeListener);
            job.getOutFormat().addListener(listeners.changeListener);
            job.getOutWidth().addListener(listeners.changeListener);
            job.getOutHeight().addListener(listeners.changeListener);
            job.getOutQuality().addListener(listeners.changeListener);

            job.getFixRotate().addListener(listeners.changeListener);
            job.getRotAngle().addListener(listeners.changeListener);
            job.getOutSpeed().addListener(listeners.changeListener);
            job.getFixSpeed().addListener(listeners.changeListener);
            job.getNoAudio().addListener(listeners.changeListener);

        }
    }

    @FXML
    public void fxHandleBtnOutput() {
        // Makes the list selection match the job being edited before the popover opens.
        selectCurrentJob();
        // Loads the output popover's layout and controller, hands it the job and anchors it to the
        // button; showAction refreshes the row when the popover uses it.
        final FxRootControl c = FxTools.load(PopOverOutput.FXML);
        final PopOverOutput ctrOutput = (PopOverOutput) c.controller;
        ctrOutput.setJob(job);
        final PopOverCreator popOverCreator = new PopOverCreator();
        popOverCreator.createPopOver(fxBtnOutput, (Node) c.root, ctrOutput, listeners.showAction);
    }

    @FXML
    public void fxHandleHyPath() {
        // The link text is the input file name, so a relative path resolves against the working
        // directory when File.toURI builds the absolute file URI opened by FxBrowser.
        final String link = fxHyPath.getText();
        final File selFile = new File(link);

        final String url = selFile.toURI().toString();
        FxBrowser.navigate(url);
    }

    @FXML
    public void fxHandleTbEffect() {
        selectCurrentJob();
        // The toggle has already flipped when this handler runs, so isSelected gives the new
        // state: selecting opens the effect popover, and deselecting turns the fix off without
        // one.
        if (fxTbEffect.isSelected()) {
            final FxRootControl c = FxTools.load(PopOverEffect.FXML);
            final PopOverEffect ctrEffect = (PopOverEffect) c.controller;
            ctrEffect.setJob(job);
            final PopOverCreator popOverCreator = new PopOverCreator();
            popOverCreator.createPopOver(fxTbEffect, (Node) c.root, ctrEffect, listeners.showAction);
        } else {
            job.getFixEffect().set(false);

        }
        // Refreshes the labels right away, so label visibility follows the toggle before the
        // popover is used.
        updateLabels();
    }

    @FXML
    public void fxHandleTbFisheye() {
        selectCurrentJob();
        // Only selecting opens the camera popover; deselecting changes nothing here beyond the
        // bound fisheye property.
        if (fxTbFisheye.isSelected()) {
            final FxRootControl c = FxTools.load(PopOverCamera.FXML);
            final PopOverCamera ctrCamera = (PopOverCamera) c.controller;
            ctrCamera.setJob(job);
            final PopOverCreator popOverCreator = new PopOverCreator();
            popOverCreator.createPopOver(fxTbFisheye, (Node) c.root, ctrCamera, listeners.showAction);
        }
        updateLabels();
    }

    @FXML
    public void fxHandleTbFlicker() {
        // The flicker, noise, shake, sharpen and no-audio handlers only select the row, because
        // their on/off state already reaches the job through the bindings made in bind().
        selectCurrentJob();
    }

    @FXML
    public void fxHandleTbNoAudio() {
        selectCurrentJob();
    }

    @FXML
    public void fxHandleTbNoise() {
        selectCurrentJob();
    }

    @FXML
    public void fxHandleTbRot() {
        selectCurrentJob();
        // Uses the same pattern as the effect toggle: selecting opens the rotation editor, and
        // deselecting clears the rotate flag directly.
        if (fxTbRot.isSelected()) {

            final FxRootControl c = FxTools.load(PopOverRotation.FXML);
            final PopOverRotation ctrRotation = (PopOverRotation) c.controller;
            ctrRotation.setJob(job);

            final PopOverCreator popOverCreator = new PopOverCreator();
            popOverCreator.createPopOver(fxTbRot, (Node) c.root, ctrRotation, listeners.showAction);
        } else {
            job.getFixRotate().set(false);
        }
        updateLabels();
    }

    @FXML
    public void fxHandleTbShake() {
        selectCurrentJob();
    }

    @FXML
    public void fxHandleTbSharpen() {
        selectCurrentJob();
    }

    @FXML
    public void fxHandleTbSpeed() {
        selectCurrentJob();
        // Selecting opens the speed editor; deselecting relies only on the bound speed flag.
        if (fxTbSpeed.isSelected()) {

            final FxRootControl c = FxTools.load(PopOverSpeed.FXML);
            final PopOverSpeed ctrSpeed = (PopOverSpeed) c.controller;
            ctrSpeed.setJob(job);

            final PopOverCreator popOverCreator = new PopOverCreator();
            popOverCreator.createPopOver(fxTbSpeed, (Node) c.root, ctrSpeed, listeners.showAction);
        }
        updateLabels();
    }

    /**
     * Builds a new mini player controller for this job and sets its image from the job's filtered
     * thumbnail converted by FxCvTools; if that conversion throws, the error is logged and the
     * player is returned without that image.
     */
    private VideoPlayerMiniV loadMiniPlayer() {
        final FxRootControl c = FxTools.load(VideoPlayerMiniV.FXML);
        final VideoPlayerMiniV videoPlayerMiniV = (VideoPlayerMiniV) c.controller;
        videoPlayerMiniV.setJob(job);
        try {
            final Image image = FxCvTools.getImage(this.job.getJob().getThumbnailFiltered());
            videoPlayerMiniV.setImage(image);
        } catch (final Exception e) {
            JavaApplication.log(e);
        }

        return videoPlayerMiniV;
    }

    @FXML
    public void initialize() {
        // Runs after field injection; showDetails(null) starts the row without a job, so the
        // job-dependent parts of showDetails are skipped.
        showDetails(null);

    }

    /**
     * Replaces the selection with this job only when the job is not already selected, so a
     * multi-selection that contains it is kept.
     */
    private void selectCurrentJob() {
        try {
            if (!jobsView.fxListJobs.getSelectionModel().getSelectedItems().contains(job)) {
                jobsView.fxListJobs.getSelectionModel().clearSelection();
                jobsView.fxListJobs.getSelectionModel().select(job);
            }
        } catch (final Exception e) {
            // Any exception, for instance while jobsView is not yet set, is swallowed so the
            // calling handler still goes on.
            return;
        }

    }

    /**
     * Fill all labels and checkboxes in the view with the values of the current job
     */
    @Override
    protected void show() {
        // With no job, or a job without its underlying job, every toggle is cleared, the path and
        // tooltip are emptied and all label texts are blanked.
        if (job == null || job.getJob() == null) {
            fxTbEffect.setSelected(false);
            fxTbFlicker.setSelected(false);
            fxTbFisheye.setSelected(false);
            fxTbRot.setSelected(false);
            fxTbNoise.setSelected(false);
            fxTbShake.setSelected(false);
            fxTbSpeed.setSelected(false);
            fxTbNoAudio.setSelected(false);
            fxHyPath.setText("");
            fxTtMeta.setText("");
            fxTbShake.setVisible(false);
            fxLblOutput.setText("");
            fxLblEffect.setText("");
            fxLblFlicker.setText("");
            fxLblFisheye.setText("");
            fxLblNoise.setText("");
            fxLblRot.setText("");
            fxLblShake.setText("");
            fxLblSpeed.setText("");
            fxLblSharpen.setText("");
        } else {
            // Copies each flag into its toggle, then rebuilds the preview and hides the shake,
            // speed and no-audio toggles for still images before filling the label texts.
            fxTbEffect.setSelected(job.getFixEffect().get());
            fxTbFlicker.setSelected(job.getFixFlicker().get());
            fxTbFisheye.setSelected(job.getFixFisheye().get());
            fxTbRot.setSelected(job.getFixRotate().get());
            fxTbNoise.setSelected(job.getFixNoise().get());
            fxTbShake.setSelected(job.getFixShake().get());
            fxTbNoAudio.setSelected(job.getNoAudio().get());
            fxTbSharpen.setSelected(job.getFixSharpen().get());
            fxHyPath.setText(job.getInFileName().get());
            fxTtMeta.setText(job.getMeta().get());
            updateThumbnail();
            fxTbShake.setVisible(!job.getJob().isImage());
            fxTbSpeed.setVisible(!job.getJob().isImage());
            fxTbNoAudio.setVisible(!job.getJob().isImage());
            updateLabels();
        }

    }

    /**
     * Video-only toggle buttons and labels are removed for images and restored for videos.
     */
    @Override
    public void showDetails(final JobModel jm) {
        super.showDetails(jm);
        if (job != null) {
            // Removing a node that is not present does nothing, so repeated calls for image jobs
            // do no harm.
            if (job.getJob().isImage()) {
                fxHBoxToggleButtons.getChildren().remove(fxTbShake);
                fxHBoxToggleButtons.getChildren().remove(fxTbSpeed);
                fxHBoxToggleButtons.getChildren().remove(fxTbNoAudio);
                fxHBoxToggleButtons.getChildren().remove(fxTbFlicker);
                fxHBoxToggleButtonLabels.getChildren().remove(fxLblShake);
                fxHBoxToggleButtonLabels.getChildren().remove(fxLblSpeed);
                fxHBoxToggleButtonLabels.getChildren().remove(fxLblNoAudio);
                fxHBoxToggleButtonLabels.getChildren().remove(fxLblFlicker);
            } else {
                // The check on the shake button alone decides whether all eight nodes are put
                // back, so they are always removed and re-added as a group.
                if (!fxHBoxToggleButtons.getChildren().contains(fxTbShake)) {
                    // Each insert goes at size minus one, just before the current last child:
                    // children [A, Last] become [A, Shake, Last], then [A, Shake, Flicker, Last],
                    // and so on through Speed and NoAudio.
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()
                            - 1, fxTbShake);
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()
                            - 1, fxTbFlicker);
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()
                            - 1, fxTbSpeed);
                    fxHBoxToggleButtons.getChildren().add(fxHBoxToggleButtons.getChildren().size()
                            - 1, fxTbNoAudio);
                    fxHBoxToggleButtonLabels.getChildren().add(fxHBoxToggleButtonLabels
                            .getChildren().size() - 1, fxLblShake);
                    fxHBoxToggleButtonLabels.getChildren().add(fxHBoxToggleButtonLabels
                            .getChildren().size() - 1, fxLblFlicker);
                    fxHBoxToggleButtonLabels.getChildren().add(fxHBoxToggleButtonLabels
                            .getChildren().size() - 1, fxLblSpeed);
                    fxHBoxToggleButtonLabels.getChildren().add(fxHBoxToggleButtonLabels
                            .getChildren().size() - 1, fxLblNoAudio);
                }
            }
        }
    }

    private void updateLabels() {
        // Needs both job and job.getJob() to be non-null; show() calls it only in that case, and
        // the listener calls it only while a job is bound.
        final OutputSettings outputSettings = job.getJob().getOutputSettings();
        String oformat = outputSettings.getFormat() + ", "
                + StringTools.toSizeString(outputSettings.getOutWidth(),
                        outputSettings.getOutHeight());
        // AVI and PNG output get no quality part; any other format, say with quality 80, appends
        // the localized qshort text followed by "=80".
        if (!outputSettings.getFormat().equals(OutputSettings.OUT_FORMAT_AVI)
                && !outputSettings.getFormat().equals("PNG")) {
            oformat += ", " + JavaApplication.getLabel("qshort") + "="
                    + outputSettings.getQuality();
        }
        fxLblOutput.setText(oformat);
        fxLblFlicker.setText("");
        // The camera name is shown with the localized reccamera text removed, and this label is
        // always visible.
        fxLblFisheye.setText(job.getCamera().get().replace(
                JavaApplication.getLabel("reccamera"), ""));
        fxLblNoise.setText("");
        // An effect name that is the text "null", in any case, is treated the same as no effect
        // and gives an empty label.
        if (job.getEffectName().get() != null
                && !job.getEffectName().get().equalsIgnoreCase("null")) {
            fxLblEffect.setText(job.getEffectName().get());
        } else {
            fxLblEffect.setText("");
        }
        // The rotation angle is shown with one decimal place plus a degree sign, and the speed
        // with four decimal places.
        fxLblRot.setText(StringTools.toString(job.getRotAngle().get(), 1) + "°");
        fxLblShake.setText("");
        fxLblSharpen.setText("");
        // Each label's visibility follows its fix flag, so a summary appears only while that fix
        // is on; flicker, noise, shake and sharpen show no text.
        fxLblEffect.setVisible(job.getFixEffect().get());
        fxLblFlicker.setVisible(job.getFixFlicker().get());
        fxLblFisheye.setVisible(true);
        fxLblNoise.setVisible(job.getFixNoise().get());
        fxLblRot.setVisible(job.getFixRotate().get());
        fxLblShake.setVisible(job.getFixShake().get());
        fxLblSharpen.setVisible(job.getFixSharpen().get());
        fxLblSpeed.setText(StringTools.toString(job.getOutSpeed().get(), 4));
        fxLblSpeed.setVisible(job.getFixSpeed().get());
    }

    /**
     * unbind properties
     */
    @Override
    protected void unbind() {
        // Must run while job still points to the job that bind() used, otherwise the old job's
        // properties would keep driving this row.
        super.unbind();
        if (job != null) {
            fxTbFlicker.selectedProperty().unbindBidirectional(job.getFixFlicker());
            fxTbEffect.selectedProperty().unbindBidirectional(job.getFixEffect());
            fxTbFisheye.selectedProperty().unbindBidirectional(job.getFixFisheye());
            fxTbSharpen.selectedProperty().unbindBidirectional(job.getFixSharpen());
            fxTbNoise.selectedProperty().unbindBidirectional(job.getFixNoise());
            fxTbShake.selectedProperty().unbindBidirectional(job.getFixShake());
            fxTbRot.selectedProperty().unbindBidirectional(job.getFixRotate());
            fxTbSharpen.selectedProperty().unbindBidirectional(job.getFixSharpen());
            fxTbSpeed.selectedProperty().unbindBidirectional(job.getFixSpeed());
            fxTbNoAudio.selectedProperty().unbindBidirectional(job.getNoAudio());
            fxHyPath.textProperty().unbindBidirectional(job.getInFileName());
            fxTtMeta.textProperty().unbindBidirectional(job.getMeta());
            removeFilterChangedListener();
            job.getEffectName().removeListener(listeners.changeListener);
            job.getCamera().removeListener(listeners.changeListener);
            job.getOutFormat().removeListener(listeners.changeListener);
            job.getOutWidth().removeListener(listeners.changeListener);
            job.getOutHeight().removeListener(listeners.changeListener);
            job.getOutQuality().removeListener(listeners.changeListener);
            job.getFixRotate().removeListener(listeners.changeListener);
            job.getRotAngle().removeListener(listeners.changeListener);
            job.getOutSpeed().removeListener(listeners.changeListener);
            job.getFixSpeed().removeListener(listeners.changeListener);
            job.getNoAudio().removeListener(listeners.changeListener);

        } else {
            job = null;
        }
    }

    @Override
    protected void updateThumbnail() {
        // Clearing first drops any old image or player, even when there is no job to show.
        fxHboxTnContainer.getChildren().clear();
        if (job == null) {
            return;
        }
        if (job.getJob().isImage()) {
            // The image is scaled to fit a 200 by 140 box while keeping its ratio; for example, a
            // 400 by 200 image is shown at 200 by 100.
            final Image image = getImage();
            final ImageView imageNew = new ImageView(image);
            imageNew.setFitHeight(140);
            imageNew.setFitWidth(200);
            imageNew.preserveRatioProperty().set(true);
            fxHboxTnContainer.getChildren().add(imageNew);

        } else {
            // A new mini player is built each time. If the shared player's UI was a mini player
            // for this same job, the new one takes over that role with the same playing state, so
            // rebuilding the row keeps playback going.
            final VideoPlayerC player = VideoPlayerC.getInstance();
            final boolean setCurrent = player.getUi() instanceof VideoPlayerMiniV
                    && player.getJob() == job.getJob();
            // The playing state is read before loadMiniPlayer runs, so it reflects the player as
            // it was before the rebuild.
            final boolean playing = player.isPlaying();
            final VideoPlayerMiniV videoPlayerMiniV = loadMiniPlayer();
            videoPlayerMiniV.updateFilters();
            videoPlayerMiniV.updateSliderFromJob();
            videoPlayerMiniV.setImage(getImage());
            if (setCurrent) {
                player.setUi(videoPlayerMiniV);
                player.setPlaying(videoPlayerMiniV, playing);
            }
            fxHboxTnContainer.getChildren().add(videoPlayerMiniV.fxRootPane);
        }
    }
}
