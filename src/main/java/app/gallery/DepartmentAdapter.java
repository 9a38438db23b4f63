/*
 * Lists departments in a RecyclerView, each row showing a coloured status dot and the department
 * name. The dot is drawn fresh into a bitmap on every bind and coloured from theme attributes by
 * availability. Row clicks go to an optional listener that can be set before or after binding.
 */
package app.gallery;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import java.util.ArrayList;

public class DepartmentAdapter extends RecyclerView.Adapter<DepartmentAdapter.DepartmentViewHolder> {
   private ArrayList<Department> departments;
   private DepartmentAdapter.OnDepartmentClickListener listener;

   public DepartmentAdapter(ArrayList<Department> departments) {
      this.departments = departments;
   }

   @Override
   public DepartmentAdapter.DepartmentViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      return new DepartmentAdapter.DepartmentViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.department_item, viewGroup, false));
   }

   @Override
   public void onBindViewHolder(DepartmentAdapter.DepartmentViewHolder holder, int position) {
      final Department department = this.departments.get(position);
      // The 24 dp square bitmap holds a filled circle of 10 dp radius centred at 12 dp, leaving a
      // 2 dp margin on each side.
      Bitmap dotBitmap = Bitmap.createBitmap(ChatUtils.dpToPx(24.0F), ChatUtils.dpToPx(24.0F), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(dotBitmap);
      Paint paint = new Paint();
      paint.setStrokeWidth(10.0F);
      paint.setStyle(Paint.Style.FILL);
      if(department.isAvailable()) {
         paint.setColor(ColorUtils.getAttrColor(holder.icon.getContext(), R.attr.department_available));
      } else {
         paint.setColor(ColorUtils.getAttrColor(holder.icon.getContext(), R.attr.department_unavailable));
      }

      canvas.drawCircle(ChatUtils.dpToPx(12.0F), ChatUtils.dpToPx(12.0F), ChatUtils.dpToPx(10.0F), paint);
      holder.icon.setImageBitmap(dotBitmap);
      // HTML entities in the name are unescaped for display; if unescaping yields null, the raw
      // name is shown instead.
      String name = LiveChatUtil.unescapeHtml(department.getName());
      if(name != null) {
         holder.name.setText(name);
      } else {
         holder.name.setText(department.getName());
      }

      // The listener field is read at click time, not bind time, so a listener set after the rows
      // are bound still receives clicks; with none set, clicks do nothing.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(DepartmentAdapter.this.listener != null) {
               DepartmentAdapter.this.listener.onDepartmentClick(department);
            }

         }
      });
   }

   @Override
   public int getItemCount() {
      // A null department list gives zero rows instead of failing.
      int size = 0;
      if(this.departments != null) {
         size = this.departments.size();
      }

      return size;
   }

   public void setOnDepartmentClickListener(DepartmentAdapter.OnDepartmentClickListener listener) {
      this.listener = listener;
   }

   /**
    * Looks up the status icon and name views once per inflated row and applies the default
    * typeface to the name.
    */
   class DepartmentViewHolder extends RecyclerView.ViewHolder {
      ImageView icon;
      TextView name;

      DepartmentViewHolder(View view) {
         super(view);
         this.icon = view.findViewById(R.id.department_status);
         this.name = view.findViewById(R.id.department_name);
         this.name.setTypeface(ChatUtils.getDefaultTypeface());
      }
   }

   public interface OnDepartmentClickListener {
      void onDepartmentClick(Department department);
   }
}
