/*
 * Tutorial hint with id 8501 (8500 plus sub id 1) that points at the export pane's start button,
 * with the arrow at bottom center, and waits for the advanced-tab hint.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ExportPane;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintButtonStart extends FxAppHint{
	private final ExportPane exportPane;

	public HintButtonStart(ExportPane ep){
		this.exportPane=ep;
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.BOTTOM_CENTER;
	}
	
	@Override
	public int getDependsOnHint(){
		// A throwaway instance with a null view works because getHintId reads only the constant
		// sub id, which gives 8503.
		return new HintTabAdvanced(null).getHintId();
	}	 

	@Override
	public Node getHintedNode(){
		return exportPane.fxBtnStart;
	}

	@Override
	public int getSubId(){
		return 1;
	}

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_btn_start");
	}
}
