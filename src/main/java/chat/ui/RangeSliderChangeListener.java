/*
 * Adapts a Material RangeSlider change callback into a static call on SliderHolder, passing the
 * owning holder with the slider, value and fromUser unchanged.
 */
package chat.ui;

import com.google.android.material.slider.RangeSlider;

public final class RangeSliderChangeListener implements RangeSlider.OnChangeListener {
    public final SliderHolder owner;

    public RangeSliderChangeListener(SliderHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(RangeSlider slider, float value, boolean fromUser) {
        SliderHolder.rangeSliderChanged(this.owner, slider, value, fromUser);
    }
}
