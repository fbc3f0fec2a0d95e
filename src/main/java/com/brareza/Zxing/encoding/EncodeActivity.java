/*
 * Reads the text and an optional format name from the starting intent and shows the text. It asks
 * ZXing's MultiFormatWriter for a bit matrix at a requested 400 by 400, paints each cell black or
 * white into an ARGB bitmap, and shows that bitmap. A bad format name or an encoding failure is
 * logged, and the screen closes.
 */
package com.brareza.Zxing.encoding;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.seltarel.cloud.R;

/**
 * Answers com.google.zxing.my.ENCODE: shows ENCODE_DATA as a code of ENCODE_FORMAT (QR_CODE when
 * none is given), with the text under it.
 */
public class EncodeActivity extends Activity {

	/**
	 * The size requested from the writer; the pixel loop below uses the matrix's own width and
	 * height, not this value.
	 */
	private static final int SIZE = 400;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.encode);
		String data = getIntent().getStringExtra("ENCODE_DATA");
		String format = getIntent().getStringExtra("ENCODE_FORMAT");
		((TextView) findViewById(R.id.contents_text_view)).setText(data);
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(data,
					format == null ? BarcodeFormat.QR_CODE : BarcodeFormat.valueOf(format), SIZE, SIZE);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Row-major packing: with width 400, cell (x=3, y=2) lands at index 2*400+3 =
					// 803.
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// The stride equals the width because the rows are packed with no gap between them.
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
			((ImageView) findViewById(R.id.image_view)).setImageBitmap(bitmap);
		} catch (WriterException | IllegalArgumentException e) {
			Log.e("EncodeActivity", "cannot encode " + data, e);
			finish();
		}
	}
}
