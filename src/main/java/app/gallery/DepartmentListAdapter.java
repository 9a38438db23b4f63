/*
 * Adapts a department list to ListView-style widgets through BaseAdapter. Each row is built the
 * same way as in the RecyclerView department adapter: a status dot coloured by availability and
 * the unescaped name. A new row is inflated on every getView call, and the passed-in view is not
 * reused.
 */
package app.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.livechat.state.ChatUtils;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.Department;
import com.zoho.livechat.android.utils.LiveChatUtil;
import com.zoho.livechat.android.utils.ColorUtils;

import java.util.ArrayList;

public class DepartmentListAdapter extends BaseAdapter {
   private Activity activity;
   private ArrayList<Department> departments;

   public DepartmentListAdapter(Activity activity, ArrayList<Department> departments) {
      this.departments = departments;
      this.activity = activity;
   }

   /**
    * Converts dp to pixels with the system display density, truncating toward zero; at density
    * 2.75, 24 dp gives 66 px and 10 dp gives 27 px.
    */
   private static int dpToPx(int dp) {
      return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
   }

   @Override
   public int getCount() {
      // Reads the list size directly, so the list passed to the constructor must not be null.
      return this.departments.size();
   }

   @Override
   public Object getItem(int position) {
      return this.departments.get(position);
   }

   @Override
   public long getItemId(int position) {
      // Row ids are simply positions, so an item's id changes when the list changes.
      return position;
   }

   @Override
   public View getView(int position, View view, ViewGroup viewGroup) {
      // Inflating with a null parent means the layout's root layout parameters are not applied.
      View rowView = ((LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.department_item, null);
      ImageView icon = rowView.findViewById(R.id.department_status);
      TextView name = rowView.findViewById(R.id.department_name);
      name.setTypeface(ChatUtils.getDefaultTypeface());
      Department department = this.departments.get(position);
      Bitmap dotBitmap = Bitmap.createBitmap(dpToPx(24), dpToPx(24), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(dotBitmap);
      Paint paint = new Paint();
      paint.setStrokeWidth(10.0F);
      paint.setStyle(Paint.Style.FILL);
      if(department.isAvailable()) {
         paint.setColor(ColorUtils.getAttrColor(icon.getContext(), R.attr.department_available));
      } else {
         paint.setColor(ColorUtils.getAttrColor(icon.getContext(), R.attr.department_unavailable));
      }

      canvas.drawCircle(dpToPx(12), dpToPx(12), dpToPx(10), paint);
      icon.setImageBitmap(dotBitmap);
      // Falls back to the raw name when unescaping returns null.
      String unescapedName = LiveChatUtil.unescapeHtml(department.getName());
      if(unescapedName != null) {
         name.setText(unescapedName);
      } else {
         name.setText(department.getName());
      }

      return rowView;
   }
}
