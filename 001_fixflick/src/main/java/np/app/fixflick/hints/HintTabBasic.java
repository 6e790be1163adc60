/*
 * Tutorial hint with id 8504 that points at the basic tab's graphic, with the arrow at top left,
 * and waits for the output-button hint.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintTabBasic extends FxAppHint{
	private final ViewTabs viewTabs;
	
	public HintTabBasic(ViewTabs vt){
		this.viewTabs=vt;
	}
	

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.TOP_LEFT;
	}

	@Override
	public int getDependsOnHint(){
		// Both nulls are harmless because getHintId uses only the sub id, and the result is 8506.
		return new HintWidgetBasicOutput(null,null).getHintId();
	}	 

	@Override
	public Node getHintedNode(){
		return viewTabs.fxTabBasic.getGraphic();
	}

	@Override
	public int getSubId(){
		return 4;
	}	

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_tab_basic");
	}
	
}
