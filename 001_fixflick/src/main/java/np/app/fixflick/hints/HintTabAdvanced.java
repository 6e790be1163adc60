/*
 * Tutorial hint with id 8503 that points at the advanced tab's graphic, with the arrow at top
 * left, and waits for the basic-tab hint.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintTabAdvanced extends FxAppHint{
	private final ViewTabs viewTabs;
	
	public HintTabAdvanced(ViewTabs vt){
		this.viewTabs=vt;
	}
	

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.TOP_LEFT;
	}

	@Override
	public int getDependsOnHint(){
		// A null view is enough, since only the constant sub id is read, which gives 8504.
		return new HintTabBasic(null).getHintId();
	}	 

	@Override
	public Node getHintedNode(){
		return viewTabs.fxTabAdvanced.getGraphic();
	}

	@Override
	public int getSubId(){
		return 3;
	}	

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_tab_advanced");
	}
	
}
