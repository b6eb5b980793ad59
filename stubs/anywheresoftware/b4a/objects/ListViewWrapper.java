// Replaces B4A's ListView with its single-line items, drawn like the SingleLineLayout's label.
package anywheresoftware.b4a.objects;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import anywheresoftware.b4a.BA;

import java.util.ArrayList;

public class ListViewWrapper extends ViewWrapper<ListView> {
	private final ArrayList<CharSequence> items = new ArrayList<>();
	private final SingleLineLayout singleLine = new SingleLineLayout();

	public static class SingleLineLayout {
		public final LabelWrapper Label = new LabelWrapper();
		int itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

		public void setItemHeight(int height) {
			itemHeight = height;
		}
	}

	private final BaseAdapter adapter = new BaseAdapter() {
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView label = singleLine.Label.getObject(), item = new TextView(parent.getContext());
			item.setTextColor(label.getTextColors());
			Drawable background = label.getBackground();
			if (background != null)
				item.setBackground(background.getConstantState().newDrawable());
			item.setTypeface(label.getTypeface());
			item.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize());
			item.setText(items.get(position));
			item.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, singleLine.itemHeight));
			return item;
		}
	};

	/**
	 * eventName is ignored and no click listener is set, so no ItemClick or ItemLongClick events
	 * are raised the way B4A's ListView raises them.
	 */
	@Override
	public void bind(BA ba, View view, String eventName) {
		setObject((ListView) view);
		singleLine.Label.setObject(new TextView(view.getContext()));
		getObject().setAdapter(adapter);
	}

	public SingleLineLayout getSingleLineLayout() {
		return singleLine;
	}

	public void AddSingleLine(CharSequence text) {
		items.add(text);
		adapter.notifyDataSetChanged();
	}

	public int getSize() {
		return items.size();
	}

	public void RemoveAt(int index) {
		items.remove(index);
		adapter.notifyDataSetChanged();
	}

	public void Clear() {
		items.clear();
		adapter.notifyDataSetChanged();
	}

	public void SetSelection(int position) {
		getObject().setSelection(position);
	}
}
