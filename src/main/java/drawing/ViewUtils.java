package drawing;

import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * View helpers for the chat rows: solid and rounded backgrounds, corner clipping, and showing or
 * hiding a view. Radii arrays follow GradientDrawable: four corner pairs from the top left.
 */
public class ViewUtils {

    public static void applyBackground(View view, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        view.setBackground(drawable);
    }

    public static void applyCornerRadii(View view, int color, float[] radii) {
        applyCornerRadii(view, radii, null, color);
    }

    /**
     * A null radii array gives square corners; a non-null stroke colour adds a 1 px border.
     */
    public static void applyCornerRadii(View view, float[] radii, Integer strokeColor, int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        if (radii != null) {
            drawable.setCornerRadii(radii);
        }
        if (strokeColor != null) {
            drawable.setStroke(1, strokeColor);
        }
        view.setBackground(drawable);
    }

    public static void applyBackgroundWithRadius(View view, int color, Integer strokeColor, int radiusPx) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusPx);
        if (strokeColor != null) {
            drawable.setStroke(1, strokeColor);
        }
        view.setBackground(drawable);
    }

    /**
     * Clips the view (an image, say) to rounded corners; a non-null colour also fills it.
     */
    public static void applyCornerRadius(View view, Integer color, final int radiusPx) {
        if (color != null) {
            applyBackgroundWithRadius(view, color, null, radiusPx);
        }
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radiusPx);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Background of the given colour and radii (null for square corners), with the same padding
     * on all four sides.
     */
    public static void applyBackground(View view, float[] radii, int padding, int color) {
        applyCornerRadii(view, radii, null, color);
        view.setPadding(padding, padding, padding, padding);
    }

    // Drops a background set by one of the helpers above, so a recycled row starts plain.
    public static void reset(View view) {
        if (view != null) {
            view.setBackground(null);
        }
    }

    public static void hide(View view) {
        view.setVisibility(View.GONE);
    }

    public static void show(View view) {
        view.setVisibility(View.VISIBLE);
    }
}
