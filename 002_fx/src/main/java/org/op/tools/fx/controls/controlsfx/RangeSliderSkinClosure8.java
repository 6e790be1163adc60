package org.op.tools.fx.controls.controlsfx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

final class RangeSliderSkinClosure8 implements ChangeListener<Boolean> {

    private RangeSliderSkin skin;

    RangeSliderSkinClosure8(final RangeSliderSkin s) {
        this.skin = s;
    }

    @Override
    public final void changed(final ObservableValue<? extends Boolean> value, final Boolean oldValue, final Boolean newValue) {
        Boolean isNewValue = newValue;
        if (isNewValue)
            skin.q = RangeSliderBehavior.FocusedChild.HIGH_THUMB;
    }
}
