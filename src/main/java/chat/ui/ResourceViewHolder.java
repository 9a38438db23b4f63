/*
 * Binds one knowledge-base resource into a list row: an icon chosen by theme, its title with HTML
 * unescaped, a view-count line, and a click that hands the resource to a Kotlin callback. The
 * constructor finds views, sets typefaces and paints the background once. bind sets all per-row
 * state on each rebind, and the public updateStats can refresh the count alone.
 */
package chat.ui;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.modules.common.ui.views.MobilistenTextView;
import com.zoho.livechat.android.modules.knowledgebase.domain.entities.SalesIQResource;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import drawing.ViewUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ResourceViewHolder extends RecyclerView.ViewHolder {
    private MobilistenTextView titleView;
    private MobilistenTextView statsView;
    private ImageView iconView;
    private ConstraintLayout container;
    /**
     * May be null; clicks are then ignored.
     */
    private Function1<SalesIQResource, Unit> listener;

    public ResourceViewHolder(View itemView, Function1<SalesIQResource, Unit> listener) {
        super(itemView);
        this.listener = listener;
        container = itemView.findViewById(R.id.h0);
        ViewUtils.applyBackground(container, ColorUtils.getAttrColor(container.getContext(), R.attr.i));
        iconView = itemView.findViewById(R.id.e0);
        titleView = itemView.findViewById(R.id.f0);
        titleView.setTypeface(ChatUtils.getBoldTypeface());
        statsView = itemView.findViewById(R.id.i0);
        statsView.setTypeface(ChatUtils.getBoldTypeface());
    }

    private void onItemClicked(SalesIQResource.Data resource, View v) {
        if (listener != null) {
            // The Unit the callback returns is discarded.
            listener.invoke(resource);
        }
    }

    public void bind(SalesIQResource.Data resource, int position) {
        // Only a theme name equal to "DARK", ignoring case, gets the dark icon. Any other name
        // gets the light one.
        if ("DARK".equalsIgnoreCase(ColorUtils.getThemeName(iconView.getContext()))) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getContext().getResources(), R.drawable.m, iconView.getContext().getTheme()));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(iconView.getContext().getResources(), R.drawable.l, iconView.getContext().getTheme()));
        }

        // The first row gets 16 and later rows 12, converted with ChatUtils.toPixels. Only the top
        // padding changes.
        int topPadding = ChatUtils.toPixels(position == 0 ? 16f : 12f);

        itemView.setPadding(itemView.getPaddingLeft(), topPadding, itemView.getPaddingRight(), itemView.getPaddingBottom());

        titleView.setText(LiveChatUtil.unescapeHtml(resource.getTitle()));
        updateStats(resource);

        // The listener captures this resource, so a recycled row always reports the item it now
        // shows.
        itemView.setOnClickListener(v -> onItemClicked(resource, v));
    }

    public void updateStats(SalesIQResource.Data resource) {
        // One format is used for more than one view, another for exactly one, and a third string
        // for zero or fewer. With no stats object the text is cleared, so a recycled row does
        // not keep an earlier count.
        if (resource.getStats() != null) {
            // Example: 5 views uses the plural format with 5, 1 view uses the singular format, and
            // 0 or a negative count uses the fixed string with no number.
            String statsText = resource.getStats().getViewed() > 1 ? String.format(statsView.getContext().getString(R.string.f), resource.getStats().getViewed()) : (resource.getStats().getViewed() == 1 ? String.format(statsView.getContext().getString(R.string.g), resource.getStats().getViewed()) : statsView.getContext().getString(R.string.w2));
            statsView.setText(statsText);
        } else {
            statsView.setText(null);
        }
    }
}
