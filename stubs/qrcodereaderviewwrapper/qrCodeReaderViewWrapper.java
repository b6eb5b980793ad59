// Stand-in for the camera QR code reader view (a device): a plain view in the layout; present(text) plays the camera
// decoding a code, which raises eventName_result_found(text) while a scan runs.
package qrcodereaderviewwrapper;

import android.view.View;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.ViewWrapper;

public class qrCodeReaderViewWrapper extends ViewWrapper<View> {
	private BA ba;
	private String eventName;
	private boolean scanning;

	@Override
	public void bind(BA ba, View view, String eventName) {
		super.bind(ba, view, eventName);
		this.ba = ba;
		this.eventName = eventName;
	}

	public void startScan() {
		scanning = true;
	}

	public void stopScan() {
		scanning = false;
	}

	public void present(String text) {
		if (scanning)
			ba.raiseEventFromUI(this, eventName + "_result_found", text);
	}
}
