// Replaces B4A's CheckBox and RadioButton, which raise eventName_CheckedChange(Checked).
package anywheresoftware.b4a.objects;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import anywheresoftware.b4a.BA;

public class CompoundButtonWrapper<T extends CompoundButton> extends TextViewWrapper<T> {
	@Override
	public void bind(BA ba, View view, String eventName) {
		super.bind(ba, view, eventName);
		getObject().setOnCheckedChangeListener((b, checked) -> ba.raiseEventFromUI(this, eventName + "_checkedchange", checked));
	}

	public void setChecked(boolean checked) {
		getObject().setChecked(checked);
	}

	public boolean getChecked() {
		return getObject().isChecked();
	}

	public static class CheckBoxWrapper extends CompoundButtonWrapper<CheckBox> {
	}

	public static class RadioButtonWrapper extends CompoundButtonWrapper<RadioButton> {
	}
}
