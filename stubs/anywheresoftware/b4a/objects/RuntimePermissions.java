// Replaces B4A's RuntimePermissions: a request ends in Activity_PermissionResult(Permission, Result).
package anywheresoftware.b4a.objects;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import anywheresoftware.b4a.BA;

public class RuntimePermissions {
	public void CheckAndRequest(BA ba, String permission) {
		Context context = ba.currentContext();
		if (!Check(permission) && context instanceof Activity)
			((Activity) context).requestPermissions(new String[] {permission}, 1);
		else
			ba.raiseEventFromDifferentThread(null, null, 0, "activity_permissionresult", true, new Object[] {permission, Check(permission)});
	}

	public boolean Check(String permission) {
		return BA.applicationContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
