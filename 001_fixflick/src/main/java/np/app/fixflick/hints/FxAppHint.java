package np.app.fixflick.hints;

import org.op.tools.fx.controls.popover.HintedControl;

public abstract class FxAppHint extends HintedControl{
	
	/**
	 * Sub id 1 gives 8501, so sub ids must stay unique among these hints.
	 */
	public int getHintId(){
		return 8500 + getSubId();
	}

	
	//--------------------------------------
	// p r o t e c t e d
	//--------------------------------------
	
	protected abstract int getSubId();

}
