/*
 * Tutorial hint with id 8502 that points at the drag-here image in the view tabs. It heads the
 * chain that continues with filters, output, basic tab, advanced tab and the start button.
 */
package np.app.fixflick.hints;

import javafx.scene.Node;

import np.app.fixflick.control.ViewTabs;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;

public class HintDragHere extends FxAppHint{
	private final ViewTabs viewTabs;
	
	public HintDragHere(ViewTabs vt){
		this.viewTabs=vt;
	}
	

	@Override
	public PopOver.ArrowLocation getArrowLocation(){
		return PopOver.ArrowLocation.BOTTOM_CENTER;
	}

	@Override
	public int getDependsOnHint(){
		// No hint id is -1, since every id is 8500 plus a sub id from 1 to 6, so this hint waits
		// on none.
		return -1;
	}	 

	@Override
	public Node getHintedNode(){
		return viewTabs.fxImageDragHere;
	}

	@Override
	public int getSubId(){
		return 2;
	}	

	@Override
	public String getText(){
		return JavaApplication.getLabel("tut_tab_draghere");
	}
	
}
