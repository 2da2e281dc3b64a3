/*
 * Decodes camera preview frames with ZXing, limited to the formats in the config extra. The first
 * text that fully matches the pattern is rewritten by the template and returned as the result. The
 * camera is tied to the surface: surfaceCreated opens it and surfaceDestroyed releases it.
 */
package ca.caltedor.meescan;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads barcodes from the camera preview. The scanner config lists the barcode formats to look for;
 * the first code that matches the pattern is formed by the template ($1 and so on stand for the
 * pattern's groups) and returned as ca.caltedor.meescan.barcode.
 */
public class ScannerActivity extends AppCompatActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private Pattern pattern;
	private String template;
	private final MultiFormatReader reader = new MultiFormatReader();

	/**
	 * Scanning needs a camera and a scanner config from the library that names at least one format.
	 */
	static boolean isScanAvailable(String config) {

		// An empty or null config counts as unavailable, and so does a device that reports no
		// camera at all.
		return !TextUtils.isEmpty(config)
			&& MeescanApplication.getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String patternText = intent.getStringExtra("ca.caltedor.meescan.scanner.pattern");
		// Without a pattern, any non-empty text is accepted.
		pattern = Pattern.compile(TextUtils.isEmpty(patternText) ? ".+" : patternText);
		template = intent.getStringExtra("ca.caltedor.meescan.scanner.template");

		List<BarcodeFormat> formats = new ArrayList<>();
		// The config extra must be present, and each comma-separated name must spell a
		// BarcodeFormat constant such as QR_CODE, or valueOf throws; spaces around commas are
		// trimmed.
		for (String format : intent.getStringExtra("ca.caltedor.meescan.scanner.config").split(",")) {

			formats.add(BarcodeFormat.valueOf(format.trim()));
		}
		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		reader.setHints(hints);

		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		setContentView(preview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {

		camera = Camera.open();
		try {

			camera.setPreviewDisplay(holder);
		} catch (IOException e) {

			// With no preview display there is nothing to scan, so the screen closes without a
			// result.
			finish();
			return;
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

		if (camera != null) {

			// The preview callback is removed before stopping and releasing, so no frame reaches a
			// released camera; nulling the field makes a second call do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera frameCamera) {

		Camera.Size size = frameCamera.getParameters().getPreviewSize();
		try {

			// The default preview format, NV21, begins with the full-size luminance plane, which
			// is all this source reads. decodeWithState keeps the format hints from onCreate,
			// whereas ZXing's plain decode would clear them.
			String text = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
				new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
			Matcher matcher = pattern.matcher(text);
			if (matcher.matches()) {

				setResult(RESULT_OK, new Intent().putExtra("ca.caltedor.meescan.barcode",
					TextUtils.isEmpty(template) ? text : matcher.replaceFirst(template)));
				finish();
			}
		} catch (ReaderException e) {

			// No barcode in this frame: wait for the next one
		}
	}
}
