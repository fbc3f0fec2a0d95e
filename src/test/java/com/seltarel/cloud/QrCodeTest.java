/*
 * Tests the QR code screens. scan() drives the capture screen with synthetic camera frames, and
 * its result fills AddDP's code field or the share dialog's account field. The third test reads
 * back the code image the encode screen draws for the logged-in account and decodes it with
 * ZXing's reader.
 */
package com.seltarel.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brareza.Zxing.CaptureActivity;
import com.brareza.Zxing.encoding.EncodeActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.CloudServer;

/** Scanning a code with the camera, showing the account as a code. */
public class QrCodeTest extends AppTestBase {

	/** Scans the text: a camera frame (NV21) holding its QR code goes to the capture screen. */
	static Intent scan(Intent request, String text) throws Exception {
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// The capture screen's camera is read from its private field by reflection, so its shadow
		// can be handed preview frames.
		Field f = CaptureActivity.class.getDeclaredField("camera");
		f.setAccessible(true);
		Camera camera = (Camera) f.get(capture);
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame has width*height luminance bytes followed by half as many chroma bytes. A
		// 640 x 480 preview, for example, gives 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Flat grey with no code. The capture screen must stay open after this frame.
		java.util.Arrays.fill(frame, (byte) 128);
		// A copy is passed, so writing the code into `frame` afterwards cannot change the frame
		// already delivered.
		shadowOf(camera).invokePreviewCallback(frame.clone());
		assertEquals(false, capture.isFinishing());
		// The code is square, with its side equal to the shorter preview dimension, and is drawn
		// into the top-left corner of the luminance plane only. The chroma bytes stay at 128.
		int side = Math.min(size.width, size.height);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// A decodable frame makes the screen return RESULT_OK with the text in its result intent.
		assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
		return shadowOf(capture).getResultIntent();
	}

	@Test
	public void scannedCodeFillsAddDpAndAddsTheUnit() throws Exception {
		String me = loggedInUser();
		CloudServer.Unit u = cloud.addUnit("AB12-CD34", unique("00C0DE"), "DP104", "5", "Door", new byte[0]);
		AddDP add = Robolectric.buildActivity(AddDP.class).setup().get();
		add.findViewById(R.id.qr_code).performClick();
		Intent request = shadowOf(add).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), request.getComponent().getClassName());
		// Hands the scan result to AddDP as its activity result, as the system would.
		shadowOf(add).receiveResult(request, Activity.RESULT_OK, scan(request, "AB12-CD34"));
		assertEquals("AB12-CD34", ((EditText) add.findViewById(R.id.editText1)).getText().toString());
		add.findViewById(R.id.bt_sumit).performClick();
		// The scanned code then adds the unit like a typed one would.
		waitFor(() -> me.equals(u.owner));
	}

	@Test
	public void scannedAccountFillsTheShareDialog() throws Exception {
		loggedInUser();
		ViewList viewers = Robolectric.buildActivity(ViewList.class,
				new Intent().putExtra("mac", "x").putExtra("sip", "y")).setup().get();
		viewers.findViewById(R.id.add_view).performClick();
		// The neutral button of the add-viewer dialog opens the scanner.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		Intent request = shadowOf(viewers).getNextStartedActivity();
		shadowOf(viewers).receiveResult(request, Activity.RESULT_OK, scan(request, "friend@example.org"));
		assertEquals("friend@example.org", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.dialog_set_auth_uname_txt)).getText().toString());
	}

	@Test
	public void qrButtonShowsMyAccountAsACode() throws Exception {
		String me = loggedInUser();
		HomeList list = HomeListTest.openList(1, 0);
		list.findViewById(R.id.qr_code).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The intent is resolved through the package manager, so the check holds whether it names
		// the class or only an action.
		assertEquals(EncodeActivity.class.getName(),
				list.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		EncodeActivity screen = Robolectric.buildActivity(EncodeActivity.class, intent).setup().get();
		assertEquals(me, ((TextView) screen.findViewById(R.id.contents_text_view)).getText().toString());
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.image_view)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		// The drawn image decodes back to the account name, so the code itself is right and not
		// just the label.
		assertEquals(me, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());
	}
}
