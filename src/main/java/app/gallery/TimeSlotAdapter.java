/*
 * Shows time slots grouped under titles, each group row holding a four-column grid of slot labels
 * backed by a nested SlotAdapter that is built anew on every bind. One selection is shared across
 * all groups and stored in the outer adapter as the group title and slot label joined by a space;
 * an empty string means nothing is selected. Tapping a slot toggles that selection and then
 * refreshes the outer adapter, which rebinds every group.
 */
package app.gallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.google.gson.JsonArray;
import com.zoho.livechat.android.R;
import com.zoho.livechat.android.utils.ColorUtils;

import java.util.ArrayList;

import parsing.JsonValues;
import uimodels.TimeSlot;

public class TimeSlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.GroupViewHolder> {
   private ArrayList<TimeSlot> groups;
   /**
    * Holds the selection key. For example, group "Monday" and slot "10:00" give "Monday 10:00"; an
    * empty string means no slot is selected.
    */
   private String selectedPath = "";

   /**
    * The raw list is expected to hold TimeSlot items; an element of another type fails only when
    * its row is bound.
    */
   public TimeSlotAdapter(ArrayList groups) {
      this.groups = groups;
   }

   /**
    * Returns the current key, or an empty string when nothing is selected; callers get only the
    * joined text, not the group and label separately.
    */
   public String getSelectedPath() {
      return this.selectedPath;
   }

   @Override
   public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return new GroupViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.slot_group_item, viewGroup, false));
   }

   @Override
   public void onBindViewHolder(GroupViewHolder holder, int position) {
      TimeSlot item = this.groups.get(position);
      holder.title.setText(item.getTitle());
      // A new nested adapter per bind means the grid always reflects the current selection key.
      TimeSlotAdapter.SlotAdapter slotAdapter = new TimeSlotAdapter.SlotAdapter(item.getTitle(), item.getSlots());
      // The holder's own grid layout manager is reused on each bind, since a layout manager may be
      // attached to only one RecyclerView.
      holder.recycler.setLayoutManager(holder.layoutManager);
      holder.recycler.setAdapter(slotAdapter);
   }

   @Override
   public int getItemCount() {
      return this.groups == null?0:this.groups.size();
   }

   /**
    * Grid of slot labels for one group. groupTitle, the title of the group, forms the first part of the
    * selection key.
    */
   class SlotAdapter extends RecyclerView.Adapter<TimeSlotAdapter.SlotAdapter.SlotViewHolder> {
      String groupTitle;
      JsonArray items;

      SlotAdapter(String groupTitle, JsonArray items) {
         this.groupTitle = groupTitle;
         this.items = items;
      }

      /**
       * Unselected slots get a 4 dp rounded outline with a 1 pixel stroke and no fill.
       */
      private GradientDrawable createDefaultBackground(Context context) {
         GradientDrawable shape = new GradientDrawable();
         shape.setCornerRadius(ChatUtils.dpToPx(4.0F));
         shape.setStroke(1, Color.parseColor("#545454"));
         return shape;
      }

      /**
       * Selected slots get a filled 4 dp rounded shape coloured from the slot_selected_background
       * theme attribute.
       */
      private GradientDrawable createSelectedBackground(Context context) {
         GradientDrawable shape = new GradientDrawable();
         shape.setCornerRadius(ChatUtils.dpToPx(4.0F));
         shape.setColor(ColorUtils.getAttrColor(context, R.attr.slot_selected_background));
         return shape;
      }

      @Override
      public TimeSlotAdapter.SlotAdapter.SlotViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
         return new TimeSlotAdapter.SlotAdapter.SlotViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.slot_item, viewGroup, false));
      }

      @Override
      public void onBindViewHolder(final TimeSlotAdapter.SlotAdapter.SlotViewHolder holder, int position) {
         final String label = JsonValues.asString(this.items.get(position));
         holder.label.setText(label);
         // The key is rebuilt from this grid's group title and the slot label, so equal labels in
         // different groups stay distinct.
         if(TimeSlotAdapter.this.selectedPath.equals(this.groupTitle + " " + label)) {
            ViewCompat.setBackground(holder.container, this.createSelectedBackground(holder.itemView.getContext()));
            // The label of the selected slot turns opaque white.
            holder.label.setTextColor(Color.WHITE);
         } else {
            ViewCompat.setBackground(holder.container, this.createDefaultBackground(holder.container.getContext()));
         }

         holder.touchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Tapping the selected slot clears the key; tapping any other slot replaces it,
               // which deselects whatever was chosen in any group.
               if(TimeSlotAdapter.this.selectedPath.equals(groupTitle + " " + label)) {
                  TimeSlotAdapter.this.selectedPath = "";
                  ViewCompat.setBackground(holder.container, createDefaultBackground(holder.container.getContext()));
               } else {
                  TimeSlotAdapter.this.selectedPath = groupTitle + " " + label;
                  ViewCompat.setBackground(holder.container, createSelectedBackground(holder.itemView.getContext()));
                  holder.label.setTextColor(Color.WHITE);
               }

               // Refreshing the outer adapter rebinds every group, so the previously selected slot
               // is redrawn with the default background.
               TimeSlotAdapter.this.notifyDataSetChanged();
            }
         });
      }

      @Override
      public int getItemCount() {
         return this.items == null?0:this.items.size();
      }

      class SlotViewHolder extends RecyclerView.ViewHolder {
         LinearLayout container;
         RelativeLayout touchArea;
         TextView label;

         SlotViewHolder(View view) {
            super(view);
            this.container = view.findViewById(R.id.slot_container);
            this.touchArea = view.findViewById(R.id.slot_touch_area);
            this.label = view.findViewById(R.id.slot_text);
            this.label.setTypeface(ChatUtils.getDefaultTypeface());
         }
      }
   }

   class GroupViewHolder extends RecyclerView.ViewHolder {
      GridLayoutManager layoutManager;
      RecyclerView recycler;
      TextView title;

      GroupViewHolder(View view) {
         super(view);
         this.title = view.findViewById(R.id.slot_group_title);
         this.title.setTypeface(ChatUtils.getHeaderTypeface());
         this.recycler = view.findViewById(R.id.slot_group_list);
         this.layoutManager = new GridLayoutManager(view.getContext(), 4);
      }
   }
}
