package chat.ui;

import com.google.android.material.slider.Slider;

/**
 * Forwards single slider value changes to a static handler on SliderHolder, passing the owning
 * holder with each event.
 */
public final class SingleSliderChangeListener implements Slider.OnChangeListener {
    public final SliderHolder owner;

    public SingleSliderChangeListener(SliderHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onValueChange(Slider slider, float value, boolean fromUser) {
        SliderHolder.singleSliderChanged(this.owner, slider, value, fromUser);
    }
}
