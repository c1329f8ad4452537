// Stand-in for zxing's own com.google.zxing.client.android.CaptureActivity (the Barcode Scanner app's
// scanner screen), which no registry serves: zxing-android-embedded's CaptureActivity under that name.
package com.google.zxing.client.android;

public class CaptureActivity extends com.journeyapps.barcodescanner.CaptureActivity {
}
